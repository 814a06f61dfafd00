/*
 * Builds the authentication credentials for one network record. getAuthCreds picks a password
 * source: a natively generated dynamic password, a username and password encrypted through the
 * iSEEL SPAP helper, or the stored password. It then composes an NAI with createNAI and an outer
 * identity with getOuterTunnelIdentity, and writes all of them into the caller's map under the
 * PASSWORD, NAI and OUTER_NAI keys. The constructors fix the format, prefix, suffix, USID and
 * iSEEL settings, and only the EAP constructor sets the inner and outer tunnel formats.
 * toString(Context) reuses createNAI with placeholder tokens, so it shows the format without real
 * credentials.
 */
package com.sollevel.auth;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.cytaren.iSEEL.ISEELHelper;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecord.EnumNwPasswordMode;
import com.sollevel.data.UserPref;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.NaiString;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * This is a wrapper class for IpassNwRecord to include other informations needed for authenticating user.
 */
public class AuthNetworkRecord
{
    /**
     * Keys under which getAuthCreds stores its results in the caller's map; whenever credentials
     * are created, OUTER_NAI is filled too, falling back to the NAI value.
     */
    public static final String PASSWORD = "PASSWORD";
    public static final String NAI = "NAI";
    public static final String OUTER_NAI = "OUTER_NAI";

    private static final String TAG = "OM.AuthRecord";
    /**
     * When false, createNAI returns an empty string; only the first constructor, and the one
     * delegating to it, set it false.
     */
    private final boolean mRequiresNAI;
    private boolean mEnabled = true;
    /**
     * Null only for the record built from flags alone; getAuthCreds then logs an empty SSID.
     */
    private final IpassNwRecord mRecord;
    private EnumAuthenticationMethod mAuthMethod;

    private final String mNwPrefix;

    private final String mNwSuffix;

    private final String mAuthFormat;
    
    private final boolean mNetworkUSIDEnabled;
    
    private final boolean mISEELEnabled;
    
    /**
     * Chooses the password branch in getAuthCreds: DynPwd takes precedence over both iSEEL
     * encryption and the stored password.
     */
    private final EnumNwPasswordMode mNwPasswordMode;

    private boolean mIsThemisProbe;

    private boolean mIsThemisUserProbe;

    /**
     * Set only by the EAP constructor; elsewhere it stays null, so the inner tunnel fallback and
     * the outer identity step do nothing.
     */
    private EAPCredentials mEapCredentials;

    /*
     * construct an instance of AuthNetworkRecord that does not require an NAI; for such records
     * createNAI returns an empty string.
     */
    public AuthNetworkRecord(IpassNwRecord rec) {
        mRequiresNAI = false;
        mRecord = rec;
        mAuthMethod = NetworkUtil.getAccessType(rec.getAuthMethod());
        mNwPrefix = "";
        mNwSuffix = "";
        mAuthFormat = "";
        mNetworkUSIDEnabled = false;
        mISEELEnabled = false;
        mNwPasswordMode = mRecord.getPasswordMode();
        mIsThemisProbe = false;
        mIsThemisUserProbe = false;
    }

    public AuthNetworkRecord(IpassNwRecord rec, String authFormat, String eapAccount,
                             InnerTunnelFormat innerTunnelFormat, OuterTunnelFormat outerTunnelFormat,
                             String nwPrefix, String nwSuffix, boolean networkUSIDEnabled)
    {
        mRequiresNAI = true;
        mRecord = rec;
        mAuthMethod = NetworkUtil.getAccessType(rec.getAuthMethod());
        // Null prefix or suffix becomes an empty string, so createNAI hands NaiString a non-null
        // provider prefix and suffix.
        mNwPrefix = (nwPrefix == null) ? "" : nwPrefix;
        mNwSuffix = (nwSuffix == null) ? "" : nwSuffix;
        // Stored as given; createNAI calls isEmpty on it, so it must be non-null whenever an NAI
        // is built.
        mAuthFormat = authFormat;
        mEapCredentials = new EAPCredentials(eapAccount, innerTunnelFormat, outerTunnelFormat);
        mNetworkUSIDEnabled = networkUSIDEnabled;
        mNwPasswordMode = mRecord.getPasswordMode();
        // iSEEL is off for EAP records whatever the record itself says, so canDoISEELAuth returns
        // false for them.
        mISEELEnabled = false;
        mIsThemisProbe = false;
        mIsThemisUserProbe = false;
    }
    
    public AuthNetworkRecord(IpassNwRecord rec, String authFormat, String nwPrefix, String nwSuffix, 
                             boolean networkUSIDEnabled, boolean themisProbe, boolean userProbe)
    {
        mRequiresNAI = true;
        mRecord = rec;
        mAuthMethod = NetworkUtil.getAccessType(rec.getAuthMethod());
        mNwPrefix = (nwPrefix == null) ? "" : nwPrefix;
        mNwSuffix = (nwSuffix == null) ? "" : nwSuffix;
        mAuthFormat = authFormat;
        mNetworkUSIDEnabled = networkUSIDEnabled;
        // Only this constructor takes the iSEEL flag from the record; canDoISEELAuth also requires
        // the app-wide iSEEL setting.
        mISEELEnabled = mRecord.isISEELEnabled();
        mNwPasswordMode = mRecord.getPasswordMode();
        mIsThemisProbe = themisProbe;
        mIsThemisUserProbe = userProbe;
    }
    
    /**
     * Builds a record with no backing IpassNwRecord from explicit flags; the auth method is
     * Unknown, so requiresCreds returns false for it.
     */
    public AuthNetworkRecord(boolean iseelEnabled, boolean usidEnabled, String authFormat, EnumNwPasswordMode   pwdMode)
    {
        mRequiresNAI = true;
        mRecord = null;
        mAuthMethod = EnumAuthenticationMethod.Unknown;
        mNwPrefix = "";
        mNwSuffix = "";
        mAuthFormat = authFormat;
        mNetworkUSIDEnabled = usidEnabled;
        mISEELEnabled = iseelEnabled;
        mNwPasswordMode = pwdMode;
        mIsThemisProbe = false;
    }

    public AuthNetworkRecord(IpassNwRecord rec, boolean userProbe)
    {
        // Delegates to the no-NAI constructor, then overrides only the user-probe flag.
        this(rec);
        mIsThemisUserProbe = userProbe;
    }

    public boolean getNetworkUSIDEnabled()
    {
        return mNetworkUSIDEnabled;
    }

    public IpassNwRecord getNwRecord() {
        return mRecord;
    }

    /**
     * NAI, outer NAI and password are returned through authCredentialMap parameter.
     *
     * @return true if credentials have been successfully created, false if there was some error encountered
     */
    public boolean getAuthCreds(Context context, String sessionId, String dialerId, String dialerCounter,  Credentials creds,
            Map<String, String> authCredentialMap, String iSeelPublicKey, String iSeelKeyVersion, String iSeelAlgorithm)
    {
        // Resolves iSEEL eligibility once here, so the password step and createNAI below see the
        // same decision.
        boolean doISEELAuth = canDoISEELAuth(context);
        return getAuthCreds(context, sessionId, dialerId, dialerCounter, creds, doISEELAuth, authCredentialMap, iSeelPublicKey, iSeelKeyVersion, iSeelAlgorithm);
    }

    /**
     * This overload lets the caller force the iSEEL decision; it returns false and leaves the map
     * untouched when creds is null or SPAP encryption fails.
     */
    public boolean getAuthCreds(Context context, String sessionId, String dialerId, String dialerCounter,  Credentials creds,
            boolean canDoISEELAuth, Map<String, String> authCredentialMap, String iSeelPublicKey, String iSeelKeyVersion, String iSeelAlgorithm)
    {
        boolean bRet = false;
        if (creds != null) {
            String eccUserNameString = null;
            String ssid = (mRecord == null) ? "" : mRecord.getSsid();
            Log.i(TAG, "getAuthCreds for Network=", ssid, ", iSEELEnabled=", mISEELEnabled, ", canDoISEELAuth=", canDoISEELAuth, ", PasswordMode=", mNwPasswordMode);
            boolean canDoDynamicPwdAuth = false;
            // In dynamic password mode eccUserNameString stays null, so createNAI receives no
            // encrypted user name.
            if(mNwPasswordMode == EnumNwPasswordMode.DynPwd)
            {
                // The generated value is stored without a check, and this branch always counts as
                // success.
                String dynamicPassword = getDynamicPassword(context, dialerCounter, dialerId);
                authCredentialMap.put(PASSWORD, dynamicPassword);
                canDoDynamicPwdAuth = true;
                bRet = true;
                Log.i(TAG, "Dynamic password generated, client will do dynamic password authentication");
            }
            else {
                if(canDoISEELAuth) {
                    ArrayList<StringBuilder> iSEELReturns = new ArrayList<StringBuilder>();
                    // getISEELAuthCreds fills iSEELReturns with two builders, index 0 the
                    // encrypted user name and index 1 the encrypted password; they are read only
                    // after success.
                    bRet = getISEELAuthCreds(dialerId, dialerCounter, creds, iSEELReturns, iSeelPublicKey, iSeelKeyVersion, iSeelAlgorithm);
                    if(bRet == true) {
                        eccUserNameString = iSEELReturns.get(0).toString();
                        authCredentialMap.put(PASSWORD, iSEELReturns.get(1).toString());
                    }
                }
                else {
                    // Plain mode passes the stored password through unchanged.
                    authCredentialMap.put(PASSWORD, creds.getPassword());
                    bRet = true;
                }
            }
            if(bRet == true) {
                // Runs only after a password was stored; both mode flags are passed so NaiString
                // can choose the matching format, along with the encrypted user name in the iSEEL
                // case.
                String nai = createNAI(context, canDoISEELAuth, canDoDynamicPwdAuth, sessionId, creds.getCustomerPrefix(), 
                        creds.getUsername(), creds.getDomain(), eccUserNameString);
                authCredentialMap.put(NAI, nai);

                // An outer identity from the EAP settings takes precedence; otherwise the outer
                // NAI equals the inner one, so for a non-EAP record both keys hold the same
                // string.
                String outerTunnelIdentity = getOuterTunnelIdentity(Config.getInstance(context), creds);
                if (outerTunnelIdentity != null) {
                    authCredentialMap.put(OUTER_NAI, outerTunnelIdentity);
                }
                else {
                    authCredentialMap.put(OUTER_NAI, nai);
                }
            } else {
                Log.i(TAG, "Failed to form NAI");    
            }
        } else {
            Log.i(TAG, "No credentials to form NAI");
        }
        return bRet;
    }

    /**
     * Called only when mAuthFormat is empty; a missing or empty inner tunnel value leaves
     * NaiString's default format in place.
     */
    private void setInnerTunnelFormat(NaiString naiString) {
        if (mEapCredentials != null && mEapCredentials.mInnerTunnelFormat != null) {
            String innerIdentity = mEapCredentials.mInnerTunnelFormat.getValue();
            if (!StringUtil.isNullOrEmpty(innerIdentity)) {
                naiString.setAuthFormat(innerIdentity);
            }
        }
    }

    /*
     * Use the information in the mEapCredentials to form the outer tunnel identity.
     * For the DEFINED_SOURCE case, we will use the information contained in the creds object argument
     */
    private String getOuterTunnelIdentity(Config config, Credentials creds) {
        String outerTunnelIdentity = null;
        if (mEapCredentials != null && mEapCredentials.mOuterTunnelFormat != null) {
            OuterTunnelFormat outerTunnelFormat = mEapCredentials.mOuterTunnelFormat;
            CredentialType credentialType = outerTunnelFormat.getCredentialType();
            // USER_SPECIFIED uses the configured literal; credential types other than this and
            // DEFINED_SOURCE leave the result null, so the caller falls back to the NAI.
            if (credentialType == CredentialType.USER_SPECIFIED) {
                outerTunnelIdentity = outerTunnelFormat.getValue();
            }
            else if (credentialType == CredentialType.DEFINED_SOURCE) {
                /*
                 * In the case of DEFINED_SOURCE, an account is defined (in campus networks),
                 * and the identity is formed from the credentials.
                 */
                String eapAccount = mEapCredentials.mAccount;
                // Without an EAP account the DEFINED_SOURCE branch yields null, and the caller
                // then uses the inner NAI as the outer one.
                if (!StringUtil.isNullOrEmpty(eapAccount)) {
                    Log.i(TAG, "account defined, must be campus network");
                    outerTunnelIdentity = outerTunnelFormat.getNaiString(config, creds.getCustomerPrefix(), creds.getUsername(), creds.getDomain());
                }
            }
        }
        return outerTunnelIdentity;
    }

    private String getDynamicPassword(Context context, String dialerCounter,  String dialerId) {
        // The ACA secret and user auth token are read from user preferences on each call; the
        // native generator combines them with the Android platform identifier, the dialer counter
        // and the dialer id.
        UserPref up = UserPref.getInstance(context);
        String acaSecret = up.getAcaSecret();
        String userAuthToken = up.getAcaUserAuthToken();
        String dynamicPassword =
                AcaDynamicPasswordJni.getDynamicPassword(userAuthToken, acaSecret, AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID.getValue(), dialerCounter, dialerId);
        return dynamicPassword;
    }

    private boolean getISEELAuthCreds(String dialerId, String dialerCounter,  Credentials creds,
            ArrayList<StringBuilder> iSEELReturns, String iSeelPublicKey, String iSeelKeyVersion, String iSeelAlgorithm)
    {
        boolean bRet = false;
        // Parameters are passed by position in this order: username, password, dialer id, dialer
        // counter, public key, key version, algorithm.
        ArrayList<String> iSEELParams = new ArrayList<String>();
        iSEELParams.add(creds.getUsername());
        iSEELParams.add(creds.getPassword());
        iSEELParams.add(dialerId);
        iSEELParams.add(dialerCounter);
        iSEELParams.add(iSeelPublicKey);
        iSEELParams.add(iSeelKeyVersion);
        iSEELParams.add(iSeelAlgorithm);
        StringBuilder eccUserName = new StringBuilder();
        StringBuilder eccPassword = new StringBuilder();
        // The builders are added before the call so the results land in them; getAuthCreds reads
        // index 0 as the user name and index 1 as the password, so the order matters.
        iSEELReturns.add(eccUserName);
        iSEELReturns.add(eccPassword);
        Boolean retval=ISEELHelper.SPAPEncrypt(iSEELParams,iSEELReturns);
        if(retval==true) {
            bRet = true;
            Log.i("","SPAP encryption Success");
        }
        else {
            Log.e("", "SPAP encryption Failure");
        }
        return bRet;
    }


    private String getNaiStringRepresentation(Context context)
    {
        // Builds a display-only NAI in which placeholder tokens stand in for the session id,
        // prefix, user name, domain and encrypted user name, so the shape shows without real
        // credentials.
        return createNAI(context, canDoISEELAuth(context), mNwPasswordMode == EnumNwPasswordMode.DynPwd, "##USID##", "##CUSTPREFIX##", "##USERNAME##", 
                "##DOMAIN##", "##ISEELUNAME##");
    }

    private String createNAI(Context context, boolean iseelEnabled, boolean dynPwdAuthEnabled, String sessionId, String customerPrefix, String userName, String domain, String eccUserName)
    {
        String res = "";
        // Records from the no-NAI constructor skip all formatting and return the empty string.
        if(mRequiresNAI)
        {
            NaiString nai = new NaiString();
            // An explicit auth format wins; the inner tunnel format is used only when it is empty.
            if (!mAuthFormat.isEmpty()) {
                nai.setAuthFormat(mAuthFormat);
            }
            else {
                setInnerTunnelFormat(nai);
            }

            nai.setNetworkUSIDEnabled(mNetworkUSIDEnabled);
            nai.setUniqueSID(sessionId);
            nai.setCustomerPrefix(customerPrefix);
            nai.setUserName(userName);
            nai.setEccUserName(eccUserName);
            nai.setDomain(domain);
            nai.setProviderPrefix(mNwPrefix);
            nai.setProviderSuffix(mNwSuffix);
            nai.setiSEELEnabled(iseelEnabled);
            nai.setDynPasswordAuthEnabled(dynPwdAuthEnabled);
            // NaiString builds the final string from the fields set above together with the app
            // Config.
            res = nai.naiString(com.sollevel.data.Config.getInstance(context));

        }
        return res;
    }

    public boolean canDoISEELAuth(Context context) {
        // Both the record-level flag and the app-wide ISEELAccessHelper setting must be on.
        return (mISEELEnabled && ISEELAccessHelper.getInstance(context).isISEELEnabled());
    }

    public EnumNwPasswordMode getNwPasswordMode() {
        return mNwPasswordMode;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return mAuthMethod;
    }
    
    public String getDirId() {
		return mRecord.getDirectoryId();
	}
    
    public String toString(Context context)
    {
        // For a GIS record this yields the method name, a hyphen, then the placeholder NAI in
        // double quotes.
        return mAuthMethod.name() + "-\"" + getNaiStringRepresentation(context) + "\"";
    }

    /**
     * Sets the 'enabled' status of the local record.
     */
    public void setEnabled(boolean val)
    {
        mEnabled = val;
    }
    
    /**
     * @return the 'enabled' status of the local record.
     */
    public boolean isEnabled()
    {
        return mEnabled;
    }


    /**
     * @return true for the GIS, GC, CG, X8021 and FLT1 authentication methods, false for all other types.
     */
    public boolean requiresCreds() {
        boolean res;
        switch (mAuthMethod) {
        case GIS:
        case GC:
        case CG:
        case X8021:
        case FLT1:
            res = true;
            break;
        default:
            res = false;
            break;
        }
        return res;
    }

    public boolean isThemisProbe() {
        return mIsThemisProbe;
    }

    public void setThemisProbe(boolean mIsThemisProbe) {
        this.mIsThemisProbe = mIsThemisProbe;
    }

    public boolean isThemisUserProbe() {
        return mIsThemisUserProbe;
    }

    public void setThemisUserProbe(boolean mIsThemisTestUserProbe) {
        this.mIsThemisUserProbe = mIsThemisTestUserProbe;
    }

    /**
     * Returns null for records not built with the EAP constructor.
     */
    public EAPCredentials getEapCredentials() {
        return mEapCredentials;
    }

    /**
     * Holds the EAP account and the tunnel formats passed to the EAP constructor; the outer class
     * reads these fields directly.
     */
    private static class EAPCredentials {
        private String mAccount;
        private InnerTunnelFormat mInnerTunnelFormat;
        private OuterTunnelFormat mOuterTunnelFormat;

        EAPCredentials(String eapAccount, InnerTunnelFormat innerTunnelFormat, OuterTunnelFormat outerTunnelFormat) {
            mAccount = eapAccount;
            mInnerTunnelFormat = innerTunnelFormat;
            mOuterTunnelFormat = outerTunnelFormat;
        }
    }
}
