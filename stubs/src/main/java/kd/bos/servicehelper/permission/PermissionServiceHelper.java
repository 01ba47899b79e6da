// Stand-in for the platform's permission service: the orgs where a user holds a permission item
// of an app's entity. The system property kd.perm.orgs (comma-separated org ids) lists them; when
// it is not set the user holds the item in every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        String orgs = System.getProperty("kd.perm.orgs");
        if (orgs == null) {
            return new HasPermOrgResult(true, new ArrayList<>(0));
        }
        List<Long> orgIds = new ArrayList<>();
        for (String org : orgs.split(",")) {
            if (!org.isBlank()) {
                orgIds.add(Long.valueOf(org.trim()));
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }
}
