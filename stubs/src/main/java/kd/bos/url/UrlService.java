/* Stand-in for the host platform's API (kd.bos): attachment URLs; the base comes from the host.url setting. */
package kd.bos.url;

public class UrlService {
    private static String base() {
        return System.getProperty("host.url", "http://localhost:8080");
    }

    public static String getAttachmentDownloadUrl(String path) {
        return base() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return base() + "/attachment/preview.do?path=" + path;
    }
}
