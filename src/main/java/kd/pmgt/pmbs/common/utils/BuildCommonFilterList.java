/*
 * Builds the choices of a filter-panel column: one combo item per record of the entity that passes
 * the filter, captioned with its name and valued with its id.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildCommonFilterList {
    public static List<ComboItem> buildComboItem(String entityName, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject data : BusinessDataServiceHelper.load(entityName, "id,name", new QFilter[]{filter}, "number")) {
            items.add(new ComboItem(data.getString("name"), String.valueOf(data.getPkValue())));
        }
        return items;
    }
}
