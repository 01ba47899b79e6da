/*
 * Each constant bundles an app ID, a business object, a permission item ID and a display name,
 * which InterfacePermissionService passes to the permission lookup.
 */
package kd.fi.gl.util;

/**
 * 总账接口权限：权限项所在的应用、业务对象、权限项及其名称
 */
public enum PermissionType {
    /** 科目取数公式 */
    ACCT("83bfebc8000017ac", "gl_balance", "47150e89000000ac", "科目余额取数");

    /**
     * The fields are package-private, so InterfacePermissionService reads them directly.
     */
    final String appId;

    final String entityNumber;

    final String permItemId;

    final String permName;

    PermissionType(String appId, String entityNumber, String permItemId, String permName) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
        this.permName = permName;
    }
}
