/* Stand-in for the host platform's API (kd.bos): a read-once result of rows. */
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Being its own iterator, iterator() returns this, so a second loop finds no rows.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<DynamicObject> rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
