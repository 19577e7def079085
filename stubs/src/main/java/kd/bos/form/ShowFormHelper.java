/* Stand-in for the host platform's API (kd.bos): builds the show parameter of a list opened for picking. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(formId, isMultiSelect, f7Style, false);
    }

    /** A modal list of formId (also its bill form id) with the given selection mode and F7 style (every list opened here is shown alike). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
