/*
 * The permission a file URL is checked against: the URL, the form's entity and app, and the
 * permission item that must be held to open it.
 */
package kd.pmgt.pmbs.common.param;

public class PermCheckParam {
    private final String url;
    private final String entityId;
    private final String appId;
    private final String permItemId;

    public PermCheckParam(String url, String entityId, String appId, String permItemId) {
        this.url = url;
        this.entityId = entityId;
        this.appId = appId;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
