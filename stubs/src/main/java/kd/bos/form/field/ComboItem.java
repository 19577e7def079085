/* Stand-in for the host platform's API (kd.bos): one choice (caption and value) of a combo or filter column. */
package kd.bos.form.field;

public class ComboItem {
    private final String value;

    public ComboItem(String caption, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
