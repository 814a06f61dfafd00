/*
 * Plain holder that the SDK fills through its setters before the object reaches the client, which
 * reads the request code and permission names through the getters.
 */
package com.sollevel.permissions;

/**
 * One runtime permission request handed to the client's ISMCPermissionRequestCallback.
 */
public class RuntimePermissionData {
    private int mRequestCode;
    private String[] mPermissions;
    private PermissionResponseCallback mResponseCallback;

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    /**
     * The array is stored as given, so later changes to it by the caller show through
     * getPermissions.
     */
    public void setPermissions(String[] permissions) {
        mPermissions = permissions;
    }

    public void setResponseCallback(PermissionResponseCallback responseCallback) {
        mResponseCallback = responseCallback;
    }
}
