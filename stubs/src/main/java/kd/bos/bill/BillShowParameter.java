/* Stand-in for the host platform's API (kd.bos): the parameters a bill form is opened with (its record's pk and bill status). */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public BillShowParameter() {
    }

    /** The primary key of the record to open; null for a new bill. */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
