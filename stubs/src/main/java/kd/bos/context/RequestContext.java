/* Stand-in for the host platform's API (kd.bos): the logged-in user and org of the current request. */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0L, 0L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
