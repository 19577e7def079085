/* Stand-in for the host platform's API (kd.bos): one menu of an application, opening a form. */
package kd.bos.entity;

public class AppMenuInfo {
    private final String formId;

    public AppMenuInfo(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
