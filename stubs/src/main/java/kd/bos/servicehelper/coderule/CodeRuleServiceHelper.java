/*
 * Stand-in for the host platform's API (kd.bos): code rules from bos_coderule rows. A number is the
 * values of the rule's comma-listed paths on the object joined by "-", then "-" and a 4-digit
 * serial counted per prefix.
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {
    private static DynamicObject rule(String formId) {
        return BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter[]{new QFilter("formid", "=", formId)});
    }

    public static boolean isExist(String formId, DynamicObject data, String orgId) {
        return rule(formId) != null;
    }

    public static String getNumber(String formId, DynamicObject data, String orgId) {
        DynamicObject rule = rule(formId);
        if (rule == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String path : rule.getString("fields").split(",")) {
            if (!path.trim().isEmpty()) {
                String value = data.getString(path.trim());
                parts.add(value == null ? "" : value);
            }
        }
        String prefix = String.join("-", parts);
        return String.format("%s-%04d", prefix, Store.nextSerial(formId + ":" + prefix));
    }
}
