/* Stand-in for the host platform's API (kd.bos): the parameters a bill form is opened with (its record's pk and bill status). */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public BillShowParameter() {
    }

    /** The primary key of the record to open; null for a new bill. */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The stand-in opens a bill in the status of its show parameter; this one is not kept. */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
