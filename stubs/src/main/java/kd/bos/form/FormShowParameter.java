/* Stand-in for the host platform's API (kd.bos): the parameters a form is opened with. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String caption;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final LinkedHashMap<String, Object> customParams = new LinkedHashMap<String, Object>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public FormShowParameter() {
    }

    /** A parameter for map's "formId"; every other entry becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if ("formId".equals(entry.getKey())) {
                    Object formId = entry.getValue();
                    parameter.setFormId(formId == null ? null : formId.toString());
                } else {
                    parameter.setCustomParam(entry.getKey(), entry.getValue());
                }
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The live map of custom parameters, in insertion order. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Adds every entry of params to the custom parameters (existing keys are overwritten). */
    public void setCustomParams(Map<String, Object> params) {
        if (params != null && params != customParams) {
            customParams.putAll(params);
        }
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
