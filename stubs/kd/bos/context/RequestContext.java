/* Stand-in for the host platform's RequestContext: the current user, org and tenant of this JVM (settable). */
package kd.bos.context;

/**
 * Holds one context for the whole JVM in a volatile static that set replaces, with fixed default
 * user, org, tenant and account values until changed.
 */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "admin";
    private long orgId = 1L;
    private String tenantId = "fpm";
    private String accountId = "fpm";
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
