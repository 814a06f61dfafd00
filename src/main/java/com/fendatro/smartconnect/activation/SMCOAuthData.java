package com.fendatro.smartconnect.activation;

/**
 * represents OAuth data used for activation.
 */
public class SMCOAuthData extends SMCActivationData {

    private final String mRealm;
    private final String mToken;

    /**
     * Instantiates new OAuth data.
     *
     * @param realm the realm
     * @param token the token
     */
    public SMCOAuthData(String realm, String token) {

        // Both values are stored as given, with no null or empty check.
        this.mRealm = realm;
        this.mToken = token;
    }

    /**
     * Gets the realm.
     *
     * @return the realm
     */
    /* package */String getRealm() {

        // Package-private, so only activation code reads the realm, while the token getter is
        // public.
        return mRealm;
    }

    /**
     * Getter for the OAuth token
     *
     * @return OAuth token
     */
    public String getToken() {

        return mToken;
    }
}
