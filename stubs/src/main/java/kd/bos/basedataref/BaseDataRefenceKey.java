/* Stand-in for the host platform's API (kd.bos): names the entity of a row that refers to some data. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
