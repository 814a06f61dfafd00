package com.sollevel.permissions;

/**
 * Set by the client app (SolleVel.setPermissionCallback). The SDK calls it when a runtime
 * permission is needed; the app shows the OS dialog for data.getPermissions() and reports each
 * result back, either through responseCallback or through SolleVel.onRequestPermissionsResult.
 */
public interface ISMCPermissionRequestCallback {
    void onPermissionRequest(RuntimePermissionData data, ISMCPermissionResponseCallback responseCallback);
}
