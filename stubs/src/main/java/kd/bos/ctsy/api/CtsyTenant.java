// Stand-in for the platform's cross-tenant party: a tenant and its data center (account).
package kd.bos.ctsy.api;

public class CtsyTenant {

    private final String tenantId;

    private final String accountId;

    public CtsyTenant(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
