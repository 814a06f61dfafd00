package com.fendatro.smartconnect.credential;

/**
 * A set of login credentials: user name, password, domain and customer prefix. Used for
 * credential activation, as the default credentials, or for one network.
 */
public class SMCCredential {

    private final String mUserName;
    private final String mPassword;
    private final String mDomain;
    private final String mPrefix;

    public SMCCredential(String userName, String password, String domain, String prefix) {
        mUserName = userName;
        mPassword = password;
        mDomain = domain;
        mPrefix = prefix;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getPrefix() {
        return mPrefix;
    }
}
