/* Stand-in for the host platform's runtime (kd.bos): form layouts, read from every metadata/forms.json on the classpath. */
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

final class Forms {
    private static JSONObject forms;

    private Forms() {
    }

    static synchronized JSONObject form(String formId) {
        if (forms == null) {
            forms = new JSONObject();
            for (JSONObject json : Resources.readAll("metadata/forms.json")) {
                forms.putAll(json);
            }
        }
        return formId == null ? null : forms.getJSONObject(formId);
    }

    private static JSONObject part(String formId, String partName) {
        JSONObject form = form(formId);
        return form == null ? null : form.getJSONObject(partName);
    }

    /** {part name, part} for a parameter, or null when no part is found. */
    static Object[] resolve(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        if (parameter instanceof BillShowParameter) {
            JSONObject bill = part(formId, "bill");
            return bill == null ? null : new Object[]{"bill", bill};
        }
        if (parameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            JSONObject list = part(formId, "list") != null ? part(formId, "list") : part(billFormId, "list");
            if (list == null) {
                String entity = Schemas.has(formId) ? formId : billFormId != null && Schemas.has(billFormId) ? billFormId : null;
                if (entity == null) {
                    return null;
                }
                list = new JSONObject();
                list.put("entity", entity);
            }
            return new Object[]{"list", list};
        }
        if (part(formId, "form") != null) {
            return new Object[]{"form", part(formId, "form")};
        }
        JSONObject bill = part(formId, "bill");
        return bill == null ? null : new Object[]{"bill", bill};
    }

    static String app(String formId) {
        JSONObject form = form(formId);
        return form == null ? null : form.getString("app");
    }
}
