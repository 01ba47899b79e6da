/*
 * Finds the orgs in which the current request's user holds a PermissionType's permission item,
 * taking the app, entity and item IDs from the enum.
 */
package kd.fi.gl.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 接口权限：当前用户拥有接口权限项的组织
 */
public class InterfacePermissionService {

    public static HasPermOrgResult getAllPermOrgs(PermissionType type) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), type.appId, type.entityNumber, type.permItemId);
    }

    public static String getPermName(PermissionType type) {
        return type.permName;
    }
}
