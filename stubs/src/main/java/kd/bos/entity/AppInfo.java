/* Stand-in for the host platform's API (kd.bos): an application (a bos_devportal_bizapp row). */
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
