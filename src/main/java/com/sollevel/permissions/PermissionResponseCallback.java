package com.sollevel.permissions;

/**
 * SDK-internal listener waiting on the result of one permission (a PackageManager.PERMISSION_*
 * value).
 */
public interface PermissionResponseCallback {
    void onPermissionResponse(String permission, int result);
}
