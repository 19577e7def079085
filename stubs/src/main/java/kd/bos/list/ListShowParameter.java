/* Stand-in for the host platform's API (kd.bos): the parameters a list form is opened with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private int f7Style;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
    }

    /** The entity form whose rows the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /** The list's own filters and order; never null. */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
