package com.sollevel.permissions;

/**
 * Receives the result of one requested permission (a PackageManager.PERMISSION_* value).
 */
public interface ISMCPermissionResponseCallback {
    void onPermissionResponse(String permission, int result);
}
