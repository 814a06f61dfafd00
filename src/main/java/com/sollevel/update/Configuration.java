package com.sollevel.update;

import com.sollevel.data.AccountsXml;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.util.Log;

/**
 * Holds provisioning parameters. A null field means that parameter was not supplied, and apply
 * then falls back to the value already stored in UserPref.
 */
public class Configuration {
    private static final String TAG = "OM.Configuration";
    
    String mParamPrefix = null;
    String mParamUsername = null;
    String mParamDomain = null;
    String mParamPassword = null;
    boolean mAutoConnectSpecified; // Was it specified?
    boolean mAutoConnect; // Was it "true" or "false"
    private final int MAX_USERNAME_LENGTH = 100;
    private final int MAX_PASSWORD_LENGTH = 64;


    public Configuration(String prefix, String username, String domain, String password, boolean autoConnectSpecified, boolean autoConnect) {
        mParamPrefix = prefix;
        mParamUsername = username;
        mParamDomain = domain;
        mParamPassword = password;
        mAutoConnectSpecified = autoConnectSpecified;
        mAutoConnect = autoConnect;
    }

    /** Returns true if any configuration parameter was supplied. */
    boolean isConfigured() {
        // Auto-connect counts only through mAutoConnectSpecified, because mAutoConnect alone
        // cannot tell "not given" from "false".
        return (mParamPrefix != null ||
                mParamUsername != null ||
                mParamDomain   != null ||
                mParamPassword != null ||
                mAutoConnectSpecified );
    }

    // parameter username provided
    private boolean isParamUsernamePresent() {
        return (mParamUsername != null);
    }

    // parameter password provided
    private boolean isParamPasswordPresent() {
        return (mParamPassword != null);
    }

    // parameter domain provided
    private boolean isParamDomainPresent() {
        return (mParamDomain != null);
    }

    // parameter prefix provided 
    private boolean isParamPrefixPresent() {
        return (mParamPrefix != null);
    }

    // username must be at most MAX_USERNAME_LENGTH characters
    private boolean isUsernameCompatible() {
        boolean compatible = false;

        // A null username passes. A length of 100 passes and 101 fails.
        if (isParamUsernamePresent() == true && mParamUsername.length() > MAX_USERNAME_LENGTH) {
            Log.e(TAG,
                    String.format("INCOMPATIBLE_USERNAME - username is >= %d characters",
                            MAX_USERNAME_LENGTH));
        } else {
            compatible = true;
        }

        return compatible;
    }

    // compatible data
    // If a non-empty password is present, and we are not permitted to remember password (cached password), ERROR.
    // AND password must be at most MAX_PASSWORD_LENGTH characters
    private boolean isPasswordCompatible(Config config) {
        boolean compatible = false;

        // An empty password skips both checks, so it passes even when the cache may not be edited,
        // and apply then stores the empty string.
        if (isParamPasswordPresent() && (mParamPassword.length() > 0)) {
            if (mParamPassword.length() > MAX_PASSWORD_LENGTH) {
                Log.e(TAG,
                        String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters",
                                MAX_PASSWORD_LENGTH));
                return compatible;
            }

            AccountsXml account = config.getAccounts();
            // Only a non-empty supplied password is refused here. The stored password is handled
            // in apply.
            if (account.allowEditCache() == false) {
                // password cannot be set
                Log.e(TAG,
                        String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
                return compatible;
            }
        }

        compatible = true;
        return compatible;
    }

    // Compatible Prefix
    // If prefix is not allowed to be modified AND is present AND if provided
    // prefix is different from config prefix, ERROR
    private boolean isPrefixCompatible(Config config, String effectivePrefix) {
        boolean compatible = false;

        AccountsXml account = config.getAccounts();

        // If prefix is not allowed to be modified AND is present AND if provided
        // prefix is different from config prefix, ERROR
        if (account.allowModifyPrefix() == false &&
                effectivePrefix.length() > 0 &&
                isParamPrefixPresent() == true &&
                account.getPrefix().compareToIgnoreCase(effectivePrefix) != 0) {
            Log.e(TAG, "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
        } else {
            compatible = true;
        }

        return compatible;
    }

    // Compatible Domain
    // if the domain cannot be changed && prov'd domain != config domain then ERROR
    private boolean isDomainCompatible(Config config, String effectiveDomain) {
        AccountsXml account = config.getAccounts();

        // An empty effective domain always passes, as does any domain when modification is
        // allowed.
        if (account.allowModifyDomain() == false && effectiveDomain.length() > 0) {
            // If more than one domain is configured, the provided domain must match one of them.
            if (account.getDomainList().size() > 1) {
                boolean bFound = false;
                for (String domain : account.getDomainList()) {
                    if (domain.compareToIgnoreCase(effectiveDomain)==0) {
                        // match is found
                        bFound = true;
                    }
                }
                //  The domain present, and domain is not found ERROR
                if (isParamDomainPresent() == true && !bFound) {
                    Log.e(TAG, "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                    return false;
                }
            } else if (isParamDomainPresent() == true &&
                    account.getDomainList().get(0).compareToIgnoreCase(effectiveDomain) != 0) {
                Log.e(TAG, "INCOMPATIBLE_PREFIX - domain specified is not allowed");
                return false;
            }
        }
        return true;
    }

    /**
     * Username and password are checked on the supplied values only. Domain and prefix are checked
     * after merging with UserPref, domain first. UserPref is written only on SUCCESS, so any
     * INCOMPATIBLE_* result leaves it untouched.
     */
    ProvisionManager.ProvisionResult apply(Config cfg, UserPref up) {
        ProvisionManager.ProvisionResult result;
        String effectiveUsername = "";
        String effectivePassword = "";
        String effectiveDomain = "";
        String effectivePrefix = "";

        if (isUsernameCompatible() == false) {
            result = ProvisionManager.ProvisionResult.INCOMPATIBLE_USERNAME;
        } else if (isPasswordCompatible(cfg) == false) {
            result = ProvisionManager.ProvisionResult.INCOMPATIBLE_PASSWORD;
        } else {
            AccountsXml account = cfg.getAccounts();

            if (isParamUsernamePresent() == false) {
                effectiveUsername = up.getUserName();
            } else {
                effectiveUsername = mParamUsername;
            }

            if (isParamPasswordPresent() == false) {
                // check password against config to see if it must be removed.
                if (account.allowEditCache() == true) {
                    effectivePassword = up.getPassword();
                } else {
                    // A stored password is replaced by the empty string on success when cache
                    // edits are not allowed.
                    effectivePassword = "";
                }
            } else {
                effectivePassword = mParamPassword;
            }

            if (isParamPrefixPresent() == false) {
                effectivePrefix = up.getPrefix();
            } else {
                effectivePrefix = mParamPrefix;
            }

            if (isParamDomainPresent() == false) {
                effectiveDomain = up.getDomain();
            } else {
                effectiveDomain = mParamDomain;
            }

            // Check domain compatibility
            if (isDomainCompatible(cfg, effectiveDomain) == false) {
                result = ProvisionManager.ProvisionResult.INCOMPATIBLE_DOMAIN;
            // Check prefix compatibility
            }   else if (isPrefixCompatible(cfg, effectivePrefix) == false) {
                result = ProvisionManager.ProvisionResult.INCOMPATIBLE_PREFIX;
                // all clear, save the credentials
            } else {
                // Set password only if success
                up.setPassword(effectivePassword);
                up.setCredentials(effectivePrefix, effectiveUsername,
                        effectiveDomain, account.allowEditCache());
                // Auto-connect is written only when supplied and the config shows the option.
                // Otherwise the stored setting is kept.
                if (mAutoConnectSpecified == true && cfg.showAutoConnect() == true) {
                    up.setAutoconnect(mAutoConnect);
                }
                result = ProvisionManager.ProvisionResult.SUCCESS;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The password prints as "*" whenever supplied. Autoconnect prints empty when not
        // specified.
        return String.format("username=%s domain=%s password=%s autoconnect=%s",
                mParamUsername, mParamDomain,
                mParamPassword == null ? "null" : "*",
                        mAutoConnectSpecified ? mAutoConnect:"");
    }
}
