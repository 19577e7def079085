/* Stand-in for the host platform's API (kd.bos): a plain list column named by its field key. */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }
}
