/* Stand-in for the host platform's API (kd.bos): loads a list's rows; the runtime sets its entity, filters and order. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int offset, int limit) {
        MainEntityType type = Schemas.get(entityId);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        List<DynamicObject> all = Store.load(type, filters.toArray(new QFilter[0]), orderBy);
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
