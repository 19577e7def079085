/*
 * Data statuses stored in the text field "status" (or a bill's status field): "A" is temp-saved and
 * "C" is checked (audited).
 */
package kd.pmgt.pmbs.common.enums;

public enum StatusEnum {
    TEMPSAVE("A"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
