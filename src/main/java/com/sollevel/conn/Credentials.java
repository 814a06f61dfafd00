/*
 * Immutable holder for one set of login details: customer prefix, user name, password, domain, and
 * a flag that OMAuthParamsHelper sets true when the values come from an SMCCredential.
 */
package com.sollevel.conn;

public class Credentials {

    private final String mUsername;
    private final String mCustomerPrefix;
    private final String mPassword;
    private final String mDomain;
    private final boolean mIsCredentialsFromAPI;

    /**
     * The prefix comes first, before the user name, which differs from the field order;
     * getCredentials passes its values in this order.
     */
    public Credentials(String customerPrefix, String userName, String password, String domain, boolean isCredentialsFromAPI) {
        mUsername = userName;
        mCustomerPrefix = customerPrefix;
        mPassword = password;
        mDomain = domain;
        mIsCredentialsFromAPI = isCredentialsFromAPI;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getCustomerPrefix() {
        return mCustomerPrefix;
    }

    public boolean isCredentialsFromAPI() {
        return mIsCredentialsFromAPI;
    }
}
