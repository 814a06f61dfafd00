package com.fendatro.smartconnect.activation;

/**
 * The Class SMCOpenId.
 */
public class SMCOpenId extends SMCActivationData {
    private final String mOpenIdToken;

    /**
     * creates the new openId data
     *
     * @param openIdToken the open id token in String format
     */
    public SMCOpenId(String openIdToken) {
        // Stored as given with no check; only code in this package can read it back.
        mOpenIdToken = openIdToken;
    }

    /**
     * Gets the openIdToken.
     *
     * @return the open id token
     */
    /* package */String getOpenIdToken() {
        return mOpenIdToken;
    }
}
