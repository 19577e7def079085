/* Stand-in for the host platform's API (kd.bos): the list field a filter column filters on. */
package kd.bos.filter;

public class FilterField {
    private final String srcFieldKey;

    public FilterField(String srcFieldKey) {
        this.srcFieldKey = srcFieldKey;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }
}
