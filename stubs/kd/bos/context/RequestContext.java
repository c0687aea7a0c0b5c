/* Stand-in of the host platform: the current user, set by whoever plays the host. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;
    private String userName;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUser(long currUserId, String userName) {
        this.currUserId = currUserId;
        this.userName = userName;
    }
}
