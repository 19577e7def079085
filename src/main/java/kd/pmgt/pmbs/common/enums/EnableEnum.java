/*
 * Enable states stored in the text field "enable" of base data: "1" is enabled and "0" disabled.
 */
package kd.pmgt.pmbs.common.enums;

public enum EnableEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
