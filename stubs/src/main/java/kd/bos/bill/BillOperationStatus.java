/* Stand-in for the host platform's API (kd.bos): the status a bill is opened in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW
}
