package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.sollevel.constants.EnumCredentialType;
import com.sollevel.util.Base16;
import com.sollevel.util.Log;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.TimeUtil;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The user's credentials and user-level settings, kept in the default SharedPreferences store
 * beside ApplicationPrefs (ApplicationPrefs.clearSdkPrefs removes several of these keys by name).
 * The password and the ACA secret and auth token are stored encrypted with SharedKeyCrypto; its key
 * is kept Base16-encoded and byte-swapped, as ApplicationPrefs does for the Themis key.
 */
public class UserPref {
    private static final String TAG = "OM.UserPref";

    private static final String USERNAME = "username";
    private static final String PREFIX = "prefix";
    private static final String DOMAIN = "domain";
    private static final String PASSWORD = "passwd";
    private static final String REMEMBER_PASSWORD = "savepwd";
    private static final String EMAIL = "email";
    private static final String ACTIVATION_EMAIL = "ACTIVATION_EMAIL";
    private static final String CRED_TYPE = "CRED_TYPE";
    private static final String ACA_SECRET = "aca_secret";
    private static final String ACA_USER_AUTH_TOKEN = "aca_user_auth_token";
    private static final String ENTROPY_FOR_USER = "user_entropy_string";
    private static final String AUTO_CONNECT = "auto_connect";
    private static final String CLIENT_ID_TIMESTAMP = "timestamp";
    private static final String USING_WIFI_A = "using wifi_a.db";
    private static final String MIN_RANKING_THRESHOLD = "themis_min_threshold_ps";

    /** Cred type the server sends for credentials the user chose, i.e. not auto-assigned. */
    private static final String USER_SELECTED = "UserSelected";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static UserPref sInstance = null;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private UserPref(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context given on the first call is kept.
     */
    public static synchronized UserPref getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserPref(context);
        }
        return sInstance;
    }

    /*
     * Credentials
     */

    /**
     * Stores the user name, customer prefix and domain, and whether the password may be kept
     * (remember password). The password itself is set with setPassword.
     */
    public void setCredentials(String prefix, String userName, String domain, boolean rememberPwd) {
        Editor ed = mPrefs.edit();
        ed.putString(PREFIX, prefix);
        ed.putString(USERNAME, userName);
        ed.putString(DOMAIN, domain);
        ed.putBoolean(REMEMBER_PASSWORD, rememberPwd);
        ed.commit();
    }

    public String getUserName() {
        return mPrefs.getString(USERNAME, "");
    }

    public String getPrefix() {
        return mPrefs.getString(PREFIX, "");
    }

    /**
     * The domain as stored, never null.
     */
    public String getSavedDomain() {
        return mPrefs.getString(DOMAIN, "");
    }

    public String getDomain() {
        return getSavedDomain();
    }

    public void clearDomain() {
        remove(DOMAIN);
    }

    public boolean getRememberpwd() {
        return mPrefs.getBoolean(REMEMBER_PASSWORD, false);
    }

    public void setPassword(String password) {
        putSecret(PASSWORD, password);
    }

    /**
     * The password, "" when none is stored.
     */
    public String getPassword() {
        return getSecret(PASSWORD);
    }

    public void clearPassword() {
        remove(PASSWORD);
    }

    /**
     * Stores the credential data delivered by an activation: the credential type, the activation
     * e-mail and, for auto-assigned (ACA) credentials, the secret and user auth token from which
     * dynamic passwords are made.
     */
    public void setDynamicCredData(String credType, String activationEmail, String acaSecret,
                                   String acaUserAuthToken) {
        Editor ed = mPrefs.edit();
        ed.putString(CRED_TYPE, credType);
        ed.putString(ACTIVATION_EMAIL, activationEmail);
        ed.commit();
        putSecret(ACA_SECRET, acaSecret);
        putSecret(ACA_USER_AUTH_TOKEN, acaUserAuthToken);
    }

    public String getActivationEmail() {
        return mPrefs.getString(ACTIVATION_EMAIL, "");
    }

    public String getEmail() {
        return mPrefs.getString(EMAIL, "");
    }

    public String getAcaSecret() {
        return getSecret(ACA_SECRET);
    }

    public String getAcaUserAuthToken() {
        return getSecret(ACA_USER_AUTH_TOKEN);
    }

    /**
     * The stored credential type, matched against the enum constants ignoring case and '_'
     * (e.g. "ACAMigrated" gives ACA_MIGRATED); null when none is stored or it is not known.
     */
    public EnumCredentialType getCredType() {
        String stored = normalize(mPrefs.getString(CRED_TYPE, null));
        if (stored.length() > 0) {
            for (EnumCredentialType type : EnumCredentialType.values()) {
                if (stored.equals(normalize(type.name())) || stored.equals(normalize(type.toString()))) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * True when the activation assigned the credentials (a cred type was delivered and it is not
     * the user-selected one).
     */
    public boolean isAutoAssignedCredentials() {
        String credType = normalize(mPrefs.getString(CRED_TYPE, null));
        return credType.length() > 0 && !credType.equals(normalize(USER_SELECTED));
    }

    /**
     * True when the ACA secret and user auth token needed for dynamic passwords are stored.
     */
    public boolean canDoDynamicPasswordAuth() {
        return getAcaSecret().length() > 0 && getAcaUserAuthToken().length() > 0;
    }

    /**
     * Removes the stored user name, prefix, remember-password flag, e-mails and the dynamic
     * credential data. Domain and password have their own clear methods.
     */
    public void clearUserCredData() {
        Editor ed = mPrefs.edit();
        ed.remove(USERNAME);
        ed.remove(PREFIX);
        ed.remove(REMEMBER_PASSWORD);
        ed.remove(EMAIL);
        ed.remove(ACTIVATION_EMAIL);
        ed.remove(CRED_TYPE);
        ed.remove(ACA_SECRET);
        ed.remove(ACA_USER_AUTH_TOKEN);
        ed.commit();
    }

    /*
     * Settings
     */

    public void setAutoconnect(boolean autoConnect) {
        Editor ed = mPrefs.edit();
        ed.putBoolean(AUTO_CONNECT, autoConnect);
        ed.commit();
    }

    /**
     * The user's auto-connect choice; false when none was saved.
     */
    public boolean isAutoconnect() {
        return mPrefs.getBoolean(AUTO_CONNECT, false);
    }

    public boolean autoConnectPrefExists() {
        return mPrefs.contains(AUTO_CONNECT);
    }

    public void removeAutoconnectPref() {
        remove(AUTO_CONNECT);
    }

    public void setMinimumRankingThreshold(int threshold) {
        Editor ed = mPrefs.edit();
        ed.putInt(MIN_RANKING_THRESHOLD, threshold);
        ed.commit();
    }

    /**
     * The user-selected minimum Themis ranking; 0 (no threshold) when none was set.
     */
    public int getMinimumRankingThreshold() {
        return mPrefs.getInt(MIN_RANKING_THRESHOLD, 0);
    }

    /**
     * Time (GMT, TimeUtil.getCurrentTime form) the SQM client record for this client ID was last
     * renewed. Set to now on the first call when none is stored.
     */
    public String getClientIDTimestamp() {
        String timestamp = mPrefs.getString(CLIENT_ID_TIMESTAMP, null);
        if (timestamp == null) {
            resetClientIDTimestamp();
            timestamp = mPrefs.getString(CLIENT_ID_TIMESTAMP, "");
        }
        return timestamp;
    }

    public void resetClientIDTimestamp() {
        Editor ed = mPrefs.edit();
        ed.putString(CLIENT_ID_TIMESTAMP, TimeUtil.getCurrentTime());
        ed.commit();
    }

    /**
     * Which of the two directory databases (wifi_a.db / wifi_b.db) is the active one; A by
     * default.
     */
    public boolean isUsingWifiA() {
        return mPrefs.getBoolean(USING_WIFI_A, true);
    }

    public void setUsingWifiA(boolean usingWifiA) {
        Editor ed = mPrefs.edit();
        ed.putBoolean(USING_WIFI_A, usingWifiA);
        ed.commit();
    }

    /*
     * Helpers
     */

    private void remove(String key) {
        Editor ed = mPrefs.edit();
        ed.remove(key);
        ed.commit();
    }

    private static String normalize(String s) {
        return (s == null) ? "" : s.replace("_", "").trim().toUpperCase(Locale.US);
    }

    /**
     * Stores value encrypted (Base16 of the cipher text); plain when no encryption key can be made.
     * A null or empty value removes the entry.
     */
    private synchronized void putSecret(String key, String value) {
        if (value == null || value.length() == 0) {
            remove(key);
            return;
        }
        Editor ed = mPrefs.edit();
        String stored = value;
        String entropy = mPrefs.getString(ENTROPY_FOR_USER, null);
        SharedKeyCrypto crypto = (entropy == null) ? new SharedKeyCrypto()
                : new SharedKeyCrypto(swap(Base16.decode(entropy)));
        byte[] secretKey = crypto.getSecretKey();
        byte[] encrypted = (secretKey != null) ? crypto.encrypt(value.getBytes(UTF8)) : null;
        if (encrypted != null) {
            stored = Base16.encode(encrypted);
            if (entropy == null) {
                ed.putString(ENTROPY_FOR_USER, Base16.encode(swap(secretKey.clone())));
            }
        } else {
            Log.e(TAG, "failed to encrypt ", key);
        }
        ed.putString(key, stored);
        ed.commit();
    }

    /**
     * Reads a value stored by putSecret; "" when none. A value that cannot be decrypted (stored
     * plain) is returned as it is.
     */
    private synchronized String getSecret(String key) {
        String stored = mPrefs.getString(key, null);
        if (stored == null) {
            return "";
        }
        String entropy = mPrefs.getString(ENTROPY_FOR_USER, null);
        if (entropy != null) {
            try {
                SharedKeyCrypto crypto = new SharedKeyCrypto(swap(Base16.decode(entropy)));
                byte[] plain = crypto.decrypt(Base16.decode(stored));
                if (plain != null) {
                    return new String(plain, UTF8);
                }
            } catch (Exception e) {
                // not hex or not ours: stored plain
            }
        }
        return stored;
    }

    // swaps the first and sixth byte in place, as ApplicationPrefs does for the Themis key
    private static byte[] swap(byte[] key) {
        byte temp = key[5];
        key[5] = key[0];
        key[0] = temp;
        return key;
    }
}
