/* Stand-in for the host platform's API (kd.bos): the status a form is opened or shown in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
