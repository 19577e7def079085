/*
 * Show parameters for opening pages: a bill opens read-only in a new main tab.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public class OpenPageUtils {
    public static BillShowParameter buildBillShowParam(Object pkId, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
