// Stand-in for the platform's permitted-org answer: all orgs, or the ones listed.
package kd.bos.permission.api;

import java.util.Collection;

public class HasPermOrgResult {

    private final boolean allOrgPerm;

    private final Collection<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, Collection<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public Collection<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
