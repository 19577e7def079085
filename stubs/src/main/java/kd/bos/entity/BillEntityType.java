/* Stand-in for the host platform's API (kd.bos): the type of a bill, which names its status field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billStatus;

    public BillEntityType(String name, String table, String billStatus) {
        super(name, table);
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
