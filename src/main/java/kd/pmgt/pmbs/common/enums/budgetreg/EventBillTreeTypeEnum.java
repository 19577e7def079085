/*
 * Levels of the business-bill tree kept in a directory's "billtype" column: a business cloud, an
 * application under it, and a bill (form) under the application.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

public enum EventBillTreeTypeEnum {
    CLOUD("cloud"),
    APPLICATION("app"),
    BILL("bill");

    private final String number;

    EventBillTreeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
