/* Stand-in for the host platform's API (kd.bos): an application (a bos_devportal_bizapp row). */
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
