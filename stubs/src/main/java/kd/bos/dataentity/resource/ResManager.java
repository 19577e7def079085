/* Stand-in for the host platform's API (kd.bos): localized resource texts; here the given text itself. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
