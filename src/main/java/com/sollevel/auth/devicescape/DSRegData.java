/*
 * Holds ten Devicescape registration values in public final fields that callers read directly.
 * DSRegistrationHelper URL-decodes every value except the email and password before sending.
 */
package com.sollevel.auth.devicescape;

/**
 * Devicescape registration values. The SDK values arrive URL-encoded (see DSHelper.retrieveRegData).
 */
public class DSRegData {
    public final String mType;
    public final String muuid;
    public final String mEnckey;
    public final String mKey;
    public final String mLocale;
    public final String mModel;
    public final String mCountryCode;
    public final String mEmail;
    public final String mPassword;
    public final String mSig;

    /**
     * Parameter order is not the JSON field order: uuid comes second and sig last, so a swapped
     * argument goes unnoticed.
     */
    public DSRegData(String type, String uuid, String enckey, String key, String locale, String model,
            String countryCode, String email, String password, String sig) {
        mType = type;
        muuid = uuid;
        mEnckey = enckey;
        mKey = key;
        mLocale = locale;
        mModel = model;
        mCountryCode = countryCode;
        mEmail = email;
        mPassword = password;
        mSig = sig;
    }
}
