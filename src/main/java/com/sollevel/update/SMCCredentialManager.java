/*
 * Implements the credential manager interface by keeping the most recently supplied credential
 * object and copying its prefix, username, domain and password into the shared UserPref store.
 * Username and activation email are read back from UserPref, not from the kept credential object.
 */
package com.sollevel.update;

import android.content.Context;

import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.data.UserPref;
import com.sollevel.util.StringUtil;

public class SMCCredentialManager implements ISMCCredentialManager {

    private final Context mContext;
    private SMCCredential mSMCCredential;
    private static SMCCredentialManager sInstance = null;

    SMCCredentialManager(Context context) {
        mContext = context;
    }


    @Override
    public void setDefaultCredentials(SMCCredential smcCredential) {

        // Locking on this keeps the stored reference and the UserPref writes of one call from
        // interleaving with another call to this method.
        synchronized (this) {

            // keep a reference to the credentials
            mSMCCredential = smcCredential;

            // setup the UserPref parameters.
            UserPref userPref = UserPref.getInstance(mContext);
            String configPrefix = smcCredential.getPrefix();
            // A null or empty prefix in the supplied credentials falls back to the prefix already
            // saved in UserPref, so it is not overwritten with an empty value.
            if (StringUtil.isNullOrEmpty(configPrefix) == true) {
                configPrefix = userPref.getPrefix();
            }
            // Unlike Configuration.apply, this passes true as the last flag regardless of the
            // account configuration.
            userPref.setCredentials(configPrefix,
                    smcCredential.getUserName(), smcCredential.getDomain(), true);
            userPref.setPassword(smcCredential.getPassword());
        }
    }

    @Override
    public String getActivationEmail() {
        UserPref userPref = UserPref.getInstance(mContext);
        return userPref.getActivationEmail();
    }

    @Override
    public String getUserName() {
        UserPref userPref = UserPref.getInstance(mContext);
        return userPref.getUserName();
    }

    public SMCCredential getSMCCredential() {
        return mSMCCredential;
    }

}
