// Stand-in of the host platform: the user, org and account of the current request; Host sets it.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId;
    private String userName = "";
    private long orgId;
    private String accountId = "";

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, String userName, long orgId) {
        current = new RequestContext();
        current.currUserId = userId;
        current.userName = userName;
        current.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }
}
