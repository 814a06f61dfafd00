/*
 * Supplies authentication parameters from one of two sources chosen by the constructor: a given
 * SMCCredential, or the stored UserPref. Exactly one of mCredential and mUserPref is set, and each
 * getter checks mCredential first. getCredentials bundles prefix, user name, password and domain
 * into a Credentials object.
 */
package com.sollevel.conn;

import android.content.Context;

import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.util.StringUtil;

/*
 * Describes authentication parameters required to perform network authentication using the
 * "active" standardized credential interface.
 */
class OMAuthParamsHelper {

    private Context mContext;

    private SMCCredential mCredential;

    private UserPref mUserPref;

    OMAuthParamsHelper(Context context, SMCCredential credential) {
        mContext = context;
        mUserPref = null;
        mCredential = credential;
    }

    OMAuthParamsHelper(Context context) {
        mContext = context;
        mUserPref = UserPref.getInstance(context);
        mCredential = null;
    }

    String getPrefix() {
        String custprefix;
        if (mCredential != null) {
            custprefix = mCredential.getPrefix();
        } else {
            custprefix = mUserPref.getPrefix();
            // If customer prefix is not available in userpref, use the
            // customer auth prefix from the config
            if (StringUtil.isNullOrEmpty(custprefix)) {
                // This Config fallback applies only to the UserPref source; a credential's prefix
                // is returned as is, even if empty.
                custprefix = Config.getInstance(mContext).getCustomerAuthPrefix();
            }

        }
        return custprefix;
    }

    String getUsername() {
        return (mCredential != null) ? mCredential.getUserName() : mUserPref.getUserName();

    }

    String getPassword(boolean isReset) {
        String password;
        if (mCredential != null) {
            password = mCredential.getPassword();
        } else {
            password = mUserPref.getPassword();
            // The password is read before it is cleared, so this call still returns it. It is
            // cleared only when a reset is asked for and remember-password is off.
            if (isReset && !mUserPref.getRememberpwd()) {
                mUserPref.clearPassword();
            }
        }
        return password;
    }

    String getDomain() {
        return (mCredential != null) ? mCredential.getDomain() : mUserPref.getDomain();
    }

    public boolean isAutoConnectEnabled() {
        Config config = Config.getInstance(mContext);
        return config.isAutoConnect();
    }

    public Credentials getCredentials(boolean isReset) {

        // Arguments are evaluated left to right, so getPassword may clear the stored password as a
        // side effect.
        return (mCredential != null) ? new Credentials(getPrefix(), getUsername(), getPassword(isReset), getDomain(), true) :
                new Credentials(getPrefix(), getUsername(), getPassword(isReset), getDomain(), false);
    }

}
