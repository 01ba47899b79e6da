// Stand-in for the platform's request context: the current user and org, from the system
// properties kd.user.id and kd.org.id (default 1 and 0); a thread that runs a task for a request
// carries its context.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(
            Long.getLong("kd.user.id", 1L), Long.getLong("kd.org.id", 0L)));

    private final long currUserId;

    private final long orgId;

    private RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
