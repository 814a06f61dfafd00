package com.sollevel.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a key class for profile configurations.
 * It reads the profile configuration and the server configuration from raw resources and puts the configured
 * server names into the corresponding server specific URLs of the profile configuration.
 */
class ProfileBuilder
{
    private String TAG = "OM.ProfileBuilder";

    // Placeholders in the profile configuration URLs that get replaced with server names
    private String PARAM_PROFILESTRING = "@PROFILE_SERVER/";
    private String PARAM_DATACOLLECTORSTRING = "@DATA_COLLECTOR_SERVER/";
    private String PARAM_ACTIVATIONSERVERSTRING = "@ACTIVATION_SERVER/";
    private String PARAM_ACTIVATIONLOGSTRING = "@ACTIVATION_LOG_SERVER/";
    private String PARAM_GCMREGSTRING = "@GCM_REG_SERVER/";
    private String PARAM_KRONOSSERVER = "@KRONOS_SERVER/";
    private String PARAM_LOG_ANALYSIS_SERVER = "@LOG_ANALYSIS_SERVER/";


    /**
     * Both configs are created before loading so that a failed read leaves them empty rather than
     * null. The URL getters can then still be called after a failure.
     */
    private ProfileConfig   mProfileConfig;
    private ServerConfig    mServerConfig;

    //Profile REST configurations
    private String          mCompanyID;
    private String          mProfileID;

    // SQM configuration
    private String          mSQMConnectionQualityURL;
    private String          mSQMFalsePositiveURL;
    private String          mSQMClientURL;
    private String          mISEELVerificationURL;

    /**
     * Constructor, sets up the internal variables
     */
    public ProfileBuilder(Context context) {

        mProfileConfig = new ProfileConfig();
        mServerConfig = new ServerConfig();

        // Loading never throws out of the constructor. Read and assembly failures are caught and
        // logged, and the builder is still constructed.
        loadProfile(context);
    }

    /**
     * Reads xml file from the specified resource and fill up mProfileConfig set of profiles
     */
    private void readProfileConfig(Context context)
    {
        InputStream inputStream = null;
        try
        {
            Resources res = context.getResources();
            // If openRawResource throws, inputStream stays null. close() skips a null stream.
            inputStream = res.openRawResource(R.raw.profileconfig);
            mProfileConfig.readXML(inputStream);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception: ", e.getMessage());
        } finally {
            close(inputStream);
        }
    }

    /**
     * Reads xml file from the specified resource and fill up a mServerConfig from available options
     */
    private void readServerConfig(Context context)
    {
        InputStream inputStream = null;
        try
        {
            Resources res = context.getResources();
            inputStream = res.openRawResource(R.raw.serverconfig);
            mServerConfig.readXML(inputStream);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception: ", e.getMessage());
        } finally {
            close(inputStream);
        }
    }

    /**
     * Reads the profile and server configurations and logs the resulting profile info
     */
    private void loadProfile(Context context)
    {
        try
        {
            // Both configurations must be read before profileInfo(), because it combines templates
            // from one with server names from the other.
            readProfileConfig(context);
            readServerConfig(context);
            // If a template or server name is missing, String.replace throws NullPointerException
            // inside profileInfo(). The catch below absorbs that, so only the log line is lost.
            Log.v(TAG, profileInfo());

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Set the Profile ID, overriding a default value
     */
    public void setProfileId(String profileId)
    {
        // Passing null restores the server config default in getProfileID(). An empty string is
        // kept as the ID, because only null triggers the fallback.
        mProfileID = profileId;
    }

    /**
     * Set the Company ID, overriding a default value
     */
    public void setCompanyId(String companyId)
    {
        // Passing null restores the server config default in getCompanyID(). An empty string is
        // kept, since only null is checked.
        mCompanyID = companyId;
    }

    /**
     * Get the default HSF hostname (front-end web server)
     * 
     * @return String server URL
     */
    public String getDefaultHSFHostname()
    {
        return mServerConfig.getDefaultHSFHostname();
    }

    /**
     * Set the URL for SQM client just passes it since it can be the Web Service URL
     *
     * @param url URL string
     */
    public void setSQMClientURL(String url)
    {
        // Both null and "" fall back to the config-built URL. Any other value, even if it is not a
        // URL, is stored as given.
        boolean isUrlEmpty = StringUtil.isNullOrEmpty(url);
        if (isUrlEmpty)
        {
            // Set to whatever we have in config
            mSQMClientURL = getDefaultSQMClientURL();
        }
        else
        {
            mSQMClientURL = url;
        }
    }

    /**
     * Set the URL for ConnectionQuality; just passes it since it can be Web Service URL
     *
     * @param url URL string
     */
    public void setSQMConnectionQualityURL(String url)
    {
        // Both null and "" fall back to the template with the data collector substituted.
        boolean isUrlEmpty = StringUtil.isNullOrEmpty(url);
        if (isUrlEmpty)
        {
            // Set to whatever we have in config
            mSQMConnectionQualityURL = getDefaultSQMConnectionQualityURL();
        }
        else
        {
            mSQMConnectionQualityURL = url;
        }
    }

    /**
     * Set the URL for FalsePositive; just passes it since it can be Web Service URL
     *
     * @param url URL string
     */
    public void setSQMFalsePositiveURL(String url)
    {
        // The fallback can itself be null when the profile config has no false positive template.
        boolean isUrlEmpty = StringUtil.isNullOrEmpty(url);
        if (isUrlEmpty)
        {
            //Just construct from whatever we have in config
            mSQMFalsePositiveURL = getDefaultSQMFlasePositiveURL();
        }
        else
        {
            mSQMFalsePositiveURL = url;
        }
    }

    /**
     * Set the URL for ISEEL verification; just passes it since it can be Web Service URL
     *
     * @param url URL string
     */
    public void setISEELVerificationURL(String url)
    {
        // The fallback can be null when the profile config has no ISEEL template.
        boolean isUrlEmpty = StringUtil.isNullOrEmpty(url);
        if (isUrlEmpty)
        {
            //Just construct from whatever we have in config
            mISEELVerificationURL = getDefaultISEELVerificationURL();
        }
        else
        {
            mISEELVerificationURL = url;
        }
    }

    /**
     * @return get current ConnectionQuality URL
     */
    public String getSQMConnectionQualityURL()
    {
        // This stays null until setSQMConnectionQualityURL has been called. The getter never falls
        // back to the config by itself.
        return mSQMConnectionQualityURL;
    }

    /**
     * @return get current FalsePositive URL
     */
    public String getSQMFalsePositiveURL()
    {
        // This stays null until setSQMFalsePositiveURL has been called.
        return mSQMFalsePositiveURL;
    }

    /**
     * Assemble SQM client URL using web service string value from the profile config
     */
    private String getDefaultSQMClientURL()
    {
        String mProfileText = mProfileConfig.getSQMClientURL();
        // A null template or a null data collector name throws NullPointerException here, because
        // this method has no null check.
        String URL = mProfileText.replace(PARAM_DATACOLLECTORSTRING, mServerConfig.getDataCollector());

        return URL;
    }

    /**
     * Assemble ConnectionQuality URL using web service string value from the profile config
     */
    private String getDefaultSQMConnectionQualityURL()
    {
        String mProfileText = mProfileConfig.getSQMConnectionQualityURL();
        String URL = mProfileText.replace(PARAM_DATACOLLECTORSTRING, mServerConfig.getDataCollector());

        return URL;
    }

    /**
     * Assemble FalsePositive URL using web service string value from the profile config
     *
     * @return  Default false positive url
     */
    private String getDefaultSQMFlasePositiveURL()
    {
        String URL = null;
        String mProfileText = mProfileConfig.getSQMFalsePositiveURL();
        // Unlike the client and connection quality defaults, a missing template returns null here
        // instead of throwing.
        if( mProfileText != null )
        {
            URL = mProfileText.replace(PARAM_DATACOLLECTORSTRING, mServerConfig.getDataCollector());
        }
        return URL;
    }

    /**
     * Assemble ISEELVerification URL using web service string value from the profile config
     *
     * @return  Default ISEElVerification url
     */
    private String getDefaultISEELVerificationURL()
    {
        String URL = null;
        String mProfileText = mProfileConfig.getISEELVerificationURL();
        if( mProfileText != null )
        {
            // This template is filled with the profile server, not the data collector used by the
            // other SQM defaults.
            URL = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());
        }
        return URL;
    }


    /**
     * Assemble profile finder URL with dynamic server name
     */
    public String getProfileFinderURL()
    {
        String mProfileText = mProfileConfig.getProfileFinderURL();
        // String.replace substitutes every occurrence of the token. A template without the token
        // is returned unchanged.
        String url = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());

        return url;
    }

    /**
     * Assemble login URL with dynamic server name
     */
    public String getLoginURL()
    {
        String mProfileText = mProfileConfig.getLoginURL();
        String url = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());

        return url;
    }

    /**
     * Assemble update URL with dynamic server name
     */
    public String getUpdateURL()
    {
        String mProfileText = mProfileConfig.getUpdateURL();
        String url = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());

        return url;
    }

    /**
     * Assemble activation server URL from the profile config
     *
     * @return String ACA URL
     */
    public String getActivationServerURL()
    {
        String mProfileText = mProfileConfig.getmActivationServerURL();
        // All activation and ACA URLs share the same activation server token and server name.
        String URL = mProfileText.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return URL;
    }

    /**
     * Assemble activation server URL from the profile config to check if the user already exist on ACA
     * side already. ACA call it Credentials Check Service
     *
     * @return String ACA URL
     */
    public String getCredentialsCheckURL()
    {
        String mProfileText = mProfileConfig.getCredentialsCheckURL();
        String URL = mProfileText.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return URL;
    }

    /**
     * Assemble Dynamic code validation URL from the profile config
     *
     * @return String ACA URL
     */
    public String getDynamicCodeActivationURL()
    {
        String activationCodeUrl = mProfileConfig.getDynamicCodeValidationURL();
        String URL = activationCodeUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return URL;
    }

    /**
     * Assemble CFC Check Registration URL
     * 
     * @return String CFC URL
     */
    public String getCfcRegistrationCheckURL()
    {
        String  cfcRegCheckUrl = mProfileConfig.getCFCRegistrationChekURL();
        String URL = cfcRegCheckUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return URL;
    }

    /**
     * Assemble ACA Migration URL
     *
     * @return String ACA URL
     */
    public String getACAMigrationURL()
    {
        String acaMigrationUrl = mProfileConfig.getACAMigrationURL();
        String URL = acaMigrationUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return URL;
    }

    /**
     * Assemble ACA credential reissue URL
     *
     * @return String ACA URL
     */
    public String getACACredReissueURL()
    {
        String acaCredsReissueUrl = mProfileConfig.getACACredReissueURL();
        String URL = acaCredsReissueUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return URL;
    }

    /**
     * Get activation POST URL contructed from profile specific activation URL
     */
    public String getActivationRecordPostURL()
    {
        String mProfileText = mProfileConfig.getActivationRecordURL();
        String url = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());

        return url;
    }

    /**
     * Get GCM registration POST URL constructed from profile specific gcm registartion URL
     *
     * @return  String GCM Registration ACA URL
     */
    public String getGcmRegistrationPostURL()
    {
        String mProfileText = mProfileConfig.getGcmRegistrationURL();
        // The registration and acknowledgment URLs both resolve against the same registration
        // server.
        String url = mProfileText.replace(PARAM_GCMREGSTRING, mServerConfig.getGcmRegistrationServer());

        return url;
    }

    /**
     * Get GCM acknowledgment POST URL constructed from profile specific gcm acknowledgment URL
     */
    public String getGcmAcknowledgmentPostURL()
    {
        String mProfileText = mProfileConfig.getGcmAcknowledgmentURL();
        String url = mProfileText.replace(PARAM_GCMREGSTRING, mServerConfig.getGcmRegistrationServer());

        return url;
    }

    /**
     * Assemble blacklist URL with dynamic server name
     *
     * @return  String blacklist url
     */
    public String getBlackListURL()
    {
        String mProfileText = mProfileConfig.getBlackListURL();
        String url = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());

        return url;
    }

    /**
     * Assemble whitelist URL with dynamic server name
     *
     * @return  String whitelist url
     */
    public String getwhiteListURL()
    {
        String mProfileText = mProfileConfig.getWhiteListURL();
        String url = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());

        return url;
    }

    /**
     * Assemble user authorization URL with dynamic server name
     * @return  String Authorization url
     */
    public String getAuthorizationURL()
    {
        String mProfileText = mProfileConfig.getUserAuthorizationURL();
        String URL = mProfileText.replace(PARAM_PROFILESTRING, mServerConfig.getProfileServer());
        return URL;
    }

    /**
     * Returns the SQM client URL for various errors reported to server
     * @return SQM client URL
     */
    public String getSQMClientURL()
    {
        // This returns null until setSQMClientURL has been called.
        return mSQMClientURL;
    }

    /**
     * Return Profile ID
     * @return current Profile ID
     */
    public String getProfileID()
    {
        // An override set through setProfileId wins over the default from the server config.
        return (mProfileID == null) ? mServerConfig.getDefaultProfileID() : mProfileID;
    }

    /**
     * Return Company ID
     */
    public String getCompanyID()
    {
        return (mCompanyID == null) ? mServerConfig.getDefaultCompanyID() : mCompanyID;
    }

    /**
     * Returns ISEEL verification URL
     * @return     ISEEL verification URL
     */
    public String getISEELVerificationURL()
    {
        // This returns null until setISEELVerificationURL has been called.
        return mISEELVerificationURL;
    }

    /**
     * Assemble token validation URL with dynamic server name
     *
     * @return  String ACA URL
     */
    public String getTokenValidationURL() 
    {
    	String formatValidationUrl = mProfileConfig.getTokenValidationURL();
    	return formatValidationUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());
    }
    
    /**
     * Assemble dialer id request URL with dynamic server name.
     *
     * @return  String ACA URL
     */
    public String getDialerIdURL()
    {
        String formatValidationUrl = mProfileConfig.getDialerIdURL();
        return formatValidationUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());
    }

    /**
     * Assemble URL(REST) for querying information with dynamic server name
     */
    public String getKronosRestAPQueryApi()
    {
        String mProfileText = mProfileConfig.getKronosRestAPQueryAPI();
        String URL = mProfileText.replace(PARAM_KRONOSSERVER, mServerConfig.getKronosRestServer());

        return URL;
    }

    /**
     * Assemble URL(REST) for exchanging keys with dynamic server name
     */
    public String getKronosKeyExchangeUrl()
    {
        String mProfileText = mProfileConfig.getKronosRestKeyExchangeAPI();
        String URL = mProfileText.replace(PARAM_KRONOSSERVER, mServerConfig.getKronosRestServer());

        return URL;
    }

    /**
     * Assemble DS registration URL from the profile config
     * It returns null if the profile config has no DS registration entry
     *
     * @return  String ACA URL
     */
    public String getDSRegistrationURL()
    {
        String dsRegUrl = null;
        String formatValidationUrl = mProfileConfig.getDSRegistrationURL();
        // An empty template also yields null, so callers only ever see null or a substituted URL.
        if(!StringUtil.isNullOrEmpty(formatValidationUrl))
        {
            dsRegUrl = formatValidationUrl.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());
        }

        return dsRegUrl;
    }

    /**
     * The SDK activation template is filled with the activation server name. A null template
     * throws NullPointerException.
     */
    public String getSdkActivationServerUrl()
    {
        String mProfileText = mProfileConfig.getSdkActivationServerUrl();
        String url = mProfileText.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return url;
    }

    /**
     * The voucher template uses the same activation server token as the other activation URLs.
     */
    public String getSdkVoucherActivationUrl()
    {
        String mProfileText = mProfileConfig.getSdkVoucherActivationUrl();
        String url = mProfileText.replace(PARAM_ACTIVATIONSERVERSTRING, mServerConfig.getActivationServer());

        return url;
    }

    /**
     * Returns profile info string
     */
    private String profileInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ProfileFinderURL = ");
        sb.append(getProfileFinderURL());

        sb.append(" LoginURL = ");
        sb.append(getLoginURL());

        sb.append(" UpdateURL = ");
        sb.append(getUpdateURL());

        sb.append(" ActivationConfirmationURL = ");
        sb.append(getActivationRecordPostURL());

        sb.append(" SQMClientURL = ");
        // This logs the config-built default, not mSQMClientURL, because no setter has run yet
        // during construction.
        sb.append(getDefaultSQMClientURL());

        sb.append(" ActivationServerURL = ");
        sb.append(getActivationServerURL());

        sb.append(" ProfileID = ");
        // The server config defaults are logged, since the overrides can only be set after
        // construction.
        sb.append(mServerConfig.getDefaultProfileID());

        sb.append(" CompanyID = ");
        sb.append(mServerConfig.getDefaultCompanyID());

        return sb.toString();
    }

    /**
     * Helper function to close streams
     */
    private void close(InputStream fis){
        // A null stream means the resource was never opened. A close failure is logged and not
        // rethrown.
        if (fis !=  null) {
            try{
                fis.close();
            }catch (IOException io){
                Log.e(TAG, "IOException: ", io.getMessage());
            }
        }
    }

    /**
     * This returns the server config value directly, with no token substitution.
     */
    public String getKronosDnsHostNameSuffix()
    {
        return mServerConfig.getKronosDnsServer();
    }

    public String getLogServiceUrl()
    {
        String mProfileText = mProfileConfig.getLogServiceUrl();
        // The log service URL uses its own token and server, separate from the profile and
        // activation servers.
        String url = mProfileText.replace(PARAM_LOG_ANALYSIS_SERVER, mServerConfig.getLogServiceServer());

        return url;
    }
}
