/*
 * The directory grid of the directory lists. On binding it reads the filters that
 * DocDirectoryListPlugin.setFilter cached under "<pageId>-0" … "<pageId>-<filterCnt - 1>", loads the
 * list's entity with them (a filter on a field the entity lacks, such as doclibname on the template
 * list, does not apply) ordered by long number, and fills the "outtreeentryentity" rows: id, pid (the
 * parent's id) and number (the directory itself). The replaced rows start with no selection.
 */
package kd.pmgt.pmdc.business.directory;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DocDirectoryTreeEntryGrid extends TreeEntryGrid {
    private static final String ENTRY_KEY = "outtreeentryentity";

    @Override
    public void bindData() {
        IPageCache pageCache = getView().getPageCache();
        String preCacheKey = getView().getPageId() + "-";
        String filterCnt = pageCache.get(preCacheKey + "filterCnt");
        String entityId = getView().getEntityId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; filterCnt != null && i < Integer.parseInt(filterCnt); i++) {
            QFilter filter = QFilter.fromSerializedString(pageCache.get(preCacheKey + i));
            String field = filter.getProperty().split("\\.")[0].replaceAll("_id$", "");
            if (entityType.getProperty(field) != null) {
                filters.add(filter);
            }
        }
        DynamicObject[] directories = BusinessDataServiceHelper.load(entityId, "id,number,name,parent,longnumber",
                filters.toArray(new QFilter[0]), "longnumber");
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY_KEY);
        rows.clear();
        clearEntryState();
        for (DynamicObject directory : directories) {
            DynamicObject row = rows.addNew();
            row.set("id", directory.getPkValue());
            row.set("pid", directory.getLong("parent"));
            row.set("number", directory);
        }
    }
}
