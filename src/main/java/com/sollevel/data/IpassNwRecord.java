/*
 * Holds one Wi-Fi network entry's settings: SSID, identity prefix and suffix, authentication and
 * security strings, origin, priority, optional EAP settings and several flags, and is Serializable
 * so it can be stored whole. Most members are plain accessors, and the logic sits in a few derived
 * checks. setISEELEnabled and requiresCredentials feed setPasswordMode, so the iSEEL flag must be
 * set before the password mode is chosen. The security mode is a string that is parsed as an
 * integer wherever a numeric check is needed, and a null or non-numeric value simply fails those
 * checks. The nested EapConfig holds EAP settings and splits its pipe-delimited server-name and CA
 * lists.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;

public class IpassNwRecord implements Serializable
{
    /**
     * Fixed stream version id; Java serialization rejects stored records whose id differs, so
     * changing it makes previously serialized records unreadable.
     */
    private static final long serialVersionUID = -9133289049976131397L;
	private static final String TAG = "OM.IpassNwRecord";

    /**
     * Origin of the record; one built with the no-argument constructor keeps a null source until
     * setSource is called.
     */
    public enum Source
    {
        UNKNOWN,
        DIRECTORY,
        THEMIS
    }

    /**
     * Mode picked by setPasswordMode; a new record starts as Static.
     */
    public enum EnumNwPasswordMode
    {
        Static,
        iSeel,
        DynPwd
    }
    
    private String  mSsid; 
    private String  mPrefix;
    private String  mSuffix;
    private String  mAuthMethod;
    private String  mAltAuthMethod;  
    private String  mSecurity;    
    private String  mSecurityKey;
    private boolean mISEELEnabled = false; // Indicates whether the device must permit iSEEL.
    private Source  mSource;
    private int     mPriority;
    private long    mLastAccessTime;
    private String  mDirectoryId;
    private boolean mGatewayReturnedFlag = false;
    private String  mLocalContentURL = "";
    private EnumNwPasswordMode mPasswordMode = EnumNwPasswordMode.Static;
    
    /**
     * Filled by splitting a comma list in setSupportedPrefixList and setSupportedSuffixList; null
     * when the given list was blank.
     */
    private String[] mSupportedPrefixes;
    private String[] mSupportedSuffixes;
    private String  mCommonRateSelector;
    private EapConfig mEapConfig;
    
    private boolean mIsEnabled = true;
    private FhisData mJsFhisData = null;
    
    private boolean mFhisDatabaseChecked = false;
    
    private boolean mBroadcast = true; // Default to hidden being false!
    
    /**
     * Only stamps the access time; every other field keeps its declared default, so the string
     * fields and mSource start null.
     */
    public IpassNwRecord() 
    {
    	updateAccessTime();
    }
     
    public IpassNwRecord(String ssid, String prefix, String suffix, 
    		String authMethod, String altAuthMethod, String secMode,
    		String secKey, Source source, int priority, String dirid, String iSEELEnabled) 
    {

    	// The access time is taken at construction. The iSEEL flag is set false here;
    	// setISEELEnabled is what sets it, subject to the profile setting.
    	updateAccessTime();
        this.mSsid = ssid; 
        this.mPrefix = prefix; 
        this.mSuffix = suffix; 
        this.mAuthMethod = authMethod;
        this.mAltAuthMethod = altAuthMethod;
        this.mSecurity = secMode;
        this.mSecurityKey = secKey;
        this.mSource = source;
        this.mPriority = priority;
        this.mDirectoryId = dirid;
        this.mSupportedPrefixes = null;
        this.mSupportedSuffixes = null;
        this.mISEELEnabled = false;
    }

    /**
     * Stamps wall-clock milliseconds; called from both constructors, and clone then overwrites the
     * stamp with the source record's value.
     */
    public void updateAccessTime()
    {
    	mLastAccessTime =  System.currentTimeMillis();
    }
    
    /**
     * A null or empty auth method means personal; any non-empty value, even whitespace, does not.
     */
    public boolean isPersonal()
    {
    	return (mAuthMethod == null || mAuthMethod.length() == 0);
    }
    
    public String getSsid()
    {
    	return mSsid;
    }
    
    public void setSsid(String ssid)
    {
    	mSsid = ssid;
    }
    
    public String getPrefix()
    {
    	return mPrefix;
    }
    
    public void setPrefix(String prefix)
    {
    	mPrefix = prefix;
    }
    
    public String getSuffix()
    {
    	return mSuffix;
    }
    
    public void setSuffix(String suffix)
    {
    	mSuffix = suffix;
    }
    
    public String getAuthMethod()
    {
    	return mAuthMethod;
    }
    
    public void setAuthMethod(String authMethod)
    {
    	mAuthMethod = authMethod;
    }
    
    /**
     * Sets whether the iSEEL is enabled for this network.
     * @param config
     * @param bIsISeeLEnable
     */
    public void setISEELEnabled(Config config, String bIsISeeLEnable)
    {
        // The profile-wide switch gates everything: when it is off, the flag is left as it was.
        // When on, the value is trimmed and must parse to 1 through NumberUtil, so " 1 " enables
        // iSEEL while "0", "" or null leave it unchanged. Nothing here ever sets the flag back to
        // false.
        boolean isEnabled = config.getProfileISEELSupported();

        if (isEnabled)
        {
            bIsISeeLEnable = (bIsISeeLEnable == null) ? null : bIsISeeLEnable.trim();
            if (!StringUtil.isNullOrEmpty(bIsISeeLEnable) && 1 == NumberUtil.getInteger(bIsISeeLEnable))
            {
                mISEELEnabled = Boolean.TRUE;
            }
        }
    }

    /**
     * Is the iSEEL enabled.
     */
    public boolean isISEELEnabled()
    {
        return mISEELEnabled;
    }

    /**
     * Sets the password mode for this session.
     *
     */
    public void setPasswordMode(UserPref uPref)
    {
        // Reset first so that a repeated call never keeps a mode chosen earlier.
        mPasswordMode = EnumNwPasswordMode.Static;

        boolean bAlwaysASkForPswd = uPref.canDoDynamicPasswordAuth();

        // With dynamic passwords allowed, a network that needs credentials gets DynPwd even when
        // iSEEL is on, and one that needs none falls back to iSeel if enabled. Without dynamic
        // passwords only the iSEEL flag matters: an auth method starting "DS" with iSEEL on gives
        // iSeel, and with iSEEL off the mode stays Static.
        if (bAlwaysASkForPswd)
        {
            if (requiresCredentials())
                mPasswordMode = EnumNwPasswordMode.DynPwd;
            else if (mISEELEnabled)
                mPasswordMode = EnumNwPasswordMode.iSeel;
        }
        else if (mISEELEnabled)
        {
            mPasswordMode = EnumNwPasswordMode.iSeel;
        }
    }


    /**
     * Retrieve this networks PasswordMode.
     * @return EnumNwPasswordMode.
     */
    public EnumNwPasswordMode getPasswordMode()
    {
        return mPasswordMode;
    }

    public String getAltAuthMethod()
    {
    	return mAltAuthMethod;
    }
    
    public void setAltAuthMethod(String authMethod)
    {
    	mAltAuthMethod = authMethod;
    }
    
    public String getSecurityKey()
    {
    	return mSecurityKey;
    }
    
    public void setSecurityKey(String securityKey)
    {
    	mSecurityKey = securityKey;
    }
    
    public String getSecurityMode()
    {
    	return mSecurity;
    }
    
    public void setSecurityMode(String secmode)
    {
    	mSecurity = secmode;
    }

	/**
	 * @return the mSource
	 */
	public Source getSource() {
		return mSource;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(Source source) {
		this.mSource = source;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.mPriority = priority;
	}
	
	/**
	 * @return the priority
	 */
	public int getPriority() {
		return mPriority;
	}

	/**
	 * @return the lastAccessTime
	 */
	public long getLastAccessTime() {
		return mLastAccessTime;
	}
	
	/**
	 * @param dirId the directoryId to set
	 */
	public void setDirectoryId(String dirId) {
		this.mDirectoryId = dirId;
	}
	
	/**
	 * @return the directoryId
	 */
	public String getDirectoryId() {
		return mDirectoryId;
	}

	public void setGatewayReturnedURLFlag(String UseGatewayReturnedURL)
	{
		Log.d(TAG, "gateway returned url bool is set to " + UseGatewayReturnedURL);
	      // The argument must be non-null, since equalsIgnoreCase is called on it; only "true" in
	      // any letter case sets the flag, and every other string clears it.
	      mGatewayReturnedFlag = UseGatewayReturnedURL.equalsIgnoreCase("TRUE");
	}
	
	public boolean getGatewayReturnedURLFlag()
	{
	    return mGatewayReturnedFlag;
	}
	
	public void setLocalContentURL(String postConnectURL)
	{
		mLocalContentURL = postConnectURL;
	}
	
	public String getLocalContentURL()
	{
		return mLocalContentURL;
	}

	@Override
	public String toString()
	{
		// Multi-line dump for logging; the supported lists are printed from sorted copies, so the
		// stored order is not changed.
		StringBuffer buf = new StringBuffer();
		
		buf.append("\nWifiNetworkRecord [");
	    buf.append("\n   Prefix               = ").append(mPrefix);
	    buf.append("\n   Suffix               = ").append(mSuffix);
	    buf.append("\n   Security             = ").append(mSecurity);
	    buf.append("\n   AuthMethod           = ").append(mAuthMethod);
	    buf.append("\n   AltAuthMethod        = ").append(mAltAuthMethod);
	    buf.append("\n   SecurityKey          = ").append(mSecurityKey);
	    buf.append("\n   IsEnabled            = ").append(mIsEnabled);
	    buf.append("\n   SupportedPrefixList  = ").append(getSortedPrefixListStrRepresentation());
	    buf.append("\n   SupportedSuffixList  = ").append(getSortedSuffixListStrRepresentation());
	    buf.append("\n   ISEELEnabled         = ").append(mISEELEnabled);
	    buf.append("\n   PasswordMode         = ").append(mPasswordMode.toString());
	    
		// 2048 is the EAP security mode
		try
		{
			// mSecurity is parsed on each call; a null or non-numeric value throws
			// NumberFormatException, which is caught so the EAP part is just left out.
			if (mEapConfig != null && Integer.valueOf(mSecurity).intValue() == 2048)
			{
			    buf.append(mEapConfig.toString());
			}
		} catch (NumberFormatException nfe) {
			// not a numeric security mode
		}
	    
	    buf.append("\n]");
				
		return buf.toString();
	}
	
    public String getSortedPrefixListStrRepresentation()
    {
        return createSortedStringRepresntation(mSupportedPrefixes);
    }

    public String getSortedSuffixListStrRepresentation()
    {
        return createSortedStringRepresntation(mSupportedSuffixes);
    }
  
    /**
     * Sorts a copy so the stored array keeps its split order; null or empty yields "[]", otherwise
     * {"b","a"} gives "[a, b]".
     */
    private String createSortedStringRepresntation(String[] items)
    {
        String res = "[]";
        
        if (items != null && items.length > 0)
        {
            String[] tempItems = Arrays.copyOf(items, items.length);
            Arrays.sort(tempItems);
            res = Arrays.toString(tempItems);
        }
        
        return res;
    }

	/**
	 * @return the authinfo details of the records
	 */
	public String getAuthInfo() {
		// Six colon-joined fields; a null field prints as "null" through %s, so prefix "p" with a
		// null suffix starts "p:null:".
		return String.format("%s:%s:%s:%s:%s:%s", mPrefix, mSuffix, mAuthMethod, mSecurity, mSecurityKey, mPasswordMode.toString());
	}

	/**
	 * @param eapConfig the EapConfig for this network.
	 */
	public void setEapConfig(EapConfig eapConfig) {
		this.mEapConfig = eapConfig;
	}
	
    /**
     * @return EapConfig assigned for this network record.
     */
    public EapConfig getEapConfig() {
        return this.mEapConfig;
    }
    
    public boolean is8021X()
    {
        boolean is8021X = false;
        
        try 
        {
            // A null or non-numeric mode throws here and the record counts as not 802.1X. Example:
            // "2048" & 0xccc = 2048, nonzero, so true; "1" & 0xccc = 0, so false.
            int security = Integer.valueOf(mSecurity);
            // Mask of the 802.1X security modes
            if ((security & 0xccc) > 0)
            {
                is8021X = true;
            }
            else
            {
                is8021X = false;
            }

        } catch (NumberFormatException nfe) {
            // do nothing
        }
        return is8021X;
    }

    public boolean getIsRecordEnabled()
    {
        return mIsEnabled;
    }

    public void setIsRecordEnabled(boolean b)
    {
        this.mIsEnabled = b;
    }
    
    /**
     * Has the FHIS database been checked?
     */
    public boolean getFhisDatabaseChecked()
    {
        return this.mFhisDatabaseChecked;
    }
    
    /**
     * Sets the bool relating to whether the FHIS database has been checked.
     */
    public void setFhisDatabaseChecked(boolean state)
    {
        this.mFhisDatabaseChecked = state;
    }
    
    /**
     * Sets the mCommonRateSelector variable.
     */
    public void setCommonRateSelector(String commonRateSelector)
    {
        this.mCommonRateSelector = commonRateSelector;
    }
    
    public String getCommonRateSelector()
    {
        return this.mCommonRateSelector;
    }
    
	public void setSupportedPrefixList(String list)
	{
		// list must be non-null because trim is called on it. Items are split on commas without
		// trimming, so "a, b" stores "a" and " b"; String.split drops trailing empty items, and
		// blank input stores null.
		if (list.trim().length() > 0)
		    mSupportedPrefixes = list.split(",");
		else
		    mSupportedPrefixes = null;
	}
	
	public String[] getSupportedPrefixList()
	{
	    return mSupportedPrefixes;
	}
	
	public void setSupportedSuffixList(String list)
	{		
		// Same rules as setSupportedPrefixList: non-null input, untrimmed comma split, blank input
		// stores null.
		if (list.trim().length() > 0)
		    mSupportedSuffixes = list.split(",");
		else
		    mSupportedSuffixes = null;
	}
	
    public String[] getSupportedSuffixList()
    {
        return mSupportedSuffixes; 
    }
	/**
	 * Can this network be authenticated without user(device) credentials.
	 * @return True if this network has no embedded credentials, else false.
	 */
	boolean requiresCredentials()
	{
		// Starts true and is cleared in two cases: no auth method at all, or one whose first two
		// letters are DS or FH in any case. Example: "fhXYZ" gives false and "PAP" gives true; a
		// one-letter method cannot match the two-character region, so it gives true.
		boolean bRequiresCredentials = true;

		if (!StringUtil.isNullOrEmpty(mAuthMethod))
		{
			if (mAuthMethod.regionMatches(true, 0, "DS", 0, 2)
					|| mAuthMethod.regionMatches(true, 0, "FH", 0, 2)) {
				bRequiresCredentials = false;
			}
		}else
		{
			bRequiresCredentials = false;
		}

		return bRequiresCredentials;
	}

	/**
	 * Return true if the protocol is supported, else false
	 * */
	public boolean isSupportedEapProtocol()
	{
		boolean isSupportedEap = false;
		EapConfig eapConfig = getEapConfig();
		if(eapConfig != null)
		{
			String eapprotocol = eapConfig.getProtocol();
			// Case-insensitive exact match against three protocol names; a missing EapConfig or
			// protocol gives false.
			if(eapprotocol != null &&
					(eapprotocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0
					 || eapprotocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0
					  || eapprotocol.compareToIgnoreCase("TTLS-PAP") == 0
					  )
					 )
			{
				isSupportedEap = true;
			}
		}
		return isSupportedEap;
	}
	
	public boolean isForcedAutoConnectEnabled(Context ctx)
	{
	    // Looks up the directory record in the shared Config by this record's directory id and
	    // returns its forced-auto-connect setting, so the answer comes from the directory rather
	    // than from this record.
	    Config cfg = Config.getInstance(ctx);
	    String dirId = this.getDirectoryId();
	    IpassDirectoryRecord dirRec = cfg.getDirectoryRecord(dirId);
	    return dirRec.getForcedAutoConnect();
	}
	
	public FhisData getJsFhisData() {
        return mJsFhisData;
    }

    public void setJsFhisData(FhisData mFhisData) {
        this.mJsFhisData = mFhisData;
    }
    
    /**
     * Set whether the SSID for this network is broadcast or a hidden SSID
     * @param broadcast 
     */
    public void setBroadcast(String broadcast)
    {
        // Null, empty or "true" in any case means broadcast; any other text, such as "false" or
        // "no", marks the SSID hidden.
        if (StringUtil.isNullOrEmpty(broadcast) || broadcast.equalsIgnoreCase("true"))
        {
            mBroadcast = true;
        } else {
            mBroadcast = false;
        }
    }
    
    public boolean getBroadcast()
    {
        return mBroadcast;
    }
	
	/**
     * Clones an instances of the IpassNwRecord.
     */
    @Override
    protected IpassNwRecord clone()
    {
        // Copies field by field into a fresh record, and the no-arg constructor's time stamp is
        // overwritten below. The prefix and suffix arrays are shared rather than copied, so
        // changing an element through either record shows in both. The FHIS data and the
        // FHIS-checked flag are not copied and keep their defaults in the clone.
        IpassNwRecord record = new IpassNwRecord();
        record.mSsid = mSsid;
        record.mPrefix = mPrefix;
        record.mSuffix =  mSuffix;
        record.mSecurity = mSecurity;    
        record.mSecurityKey = mSecurityKey;
        record.mAuthMethod = mAuthMethod;
        record.mISEELEnabled = mISEELEnabled;
        record.mAltAuthMethod = mAltAuthMethod;    
        record.mLastAccessTime = mLastAccessTime;
        record.mPriority = mPriority;
        record.mSource = mSource;
        record.mPasswordMode = mPasswordMode;
        record.mBroadcast = mBroadcast;
        record.mDirectoryId = mDirectoryId;
        if (mEapConfig != null)
        {
            // A new EapConfig is built from the raw pipe-delimited strings, so its constructor
            // rebuilds the split lists; the auth method passed in is this record's mAuthMethod.
            record.mEapConfig = new EapConfig(mEapConfig.mAccount, mEapConfig.mProtocol, mAuthMethod, mEapConfig.mInnerTunnelFormat, mEapConfig.mOuterTunnelFormat, 
                    mEapConfig.mServerNames, mEapConfig.mTrustedCAs, mEapConfig.mCaFilename, mEapConfig.mIsValidateCertificate);
        } else {
            mEapConfig = null;
        }
        record.mGatewayReturnedFlag = mGatewayReturnedFlag;
        record.mLocalContentURL = mLocalContentURL;
        record.mSupportedPrefixes = mSupportedPrefixes;
        record.mSupportedSuffixes = mSupportedSuffixes;
        record.mCommonRateSelector = mCommonRateSelector;
        record.mIsEnabled = mIsEnabled;
        return record;
    }

    /**
     * EAP settings for one network; server names and trusted CAs are kept both as the raw strings
     * and as lists split on "|".
     */
    public static class EapConfig implements Serializable
	{
    	
    	private String mAccount;
		private String mProtocol;
		private String mAuthMethod;
		private InnerTunnelFormat mInnerTunnelFormat;
		private OuterTunnelFormat mOuterTunnelFormat;
		private String[] mServerNameList;
		private String[] mTrustedCAList;
		private String mServerNames;
    	private String mTrustedCAs;
    	private String mCaFilename;
    	private boolean mIsValidateCertificate;

    	public EapConfig(String account, String protocol, String authMethod, InnerTunnelFormat innerTunnelFormat, OuterTunnelFormat outerTunnelFormat, String serverNameList, String trustedCAList, String caCertificate, boolean isValidateCertificate)
		{
    		this.mAccount = account;
			this.mProtocol = protocol;
			this.mCaFilename = caCertificate;
			this.mAuthMethod = authMethod;
			this.mServerNames = serverNameList;	
			this.mTrustedCAs = trustedCAList;
			this.mInnerTunnelFormat = innerTunnelFormat;
			this.mOuterTunnelFormat = outerTunnelFormat;
			mIsValidateCertificate = isValidateCertificate;
			// The pipe is escaped because split takes a regex, so "a.com|b.com" gives two names.
			// Null or blank input leaves the list null, while the raw string is still stored.
			if(serverNameList != null &&  serverNameList.trim().length() > 0)
				this.mServerNameList = serverNameList.split("\\|");	
			if(trustedCAList != null && trustedCAList.trim().length() > 0)					
				this.mTrustedCAList = trustedCAList.split("\\|");
		}
    	
    	public String getAuthenticationMethod()
    	{
    		return mAuthMethod;
    	}
    	
    	public String getProtocol()
    	{
    		return mProtocol;
    	}
    	
    	public InnerTunnelFormat getInnerTunnelFormat()
    	{
    		return mInnerTunnelFormat;
    	}
    	
    	public OuterTunnelFormat getOuterTunnelFormat()
    	{
    		return mOuterTunnelFormat;
    	}
    	
    	@Deprecated
    	public String getCaFileName()
    	{
    		return mCaFilename;
    	}
    	
    	public String[] getTrustedCAList()
    	{
    		return mTrustedCAList;
    	}
    	
    	public String[] getServerNameList()
    	{
    		return mServerNameList;
    	}
    	
    	public String getConcatenatedTrustedCAs()
    	{
    		return mTrustedCAs;
    	}
    	
    	public String getConcatenatedServerNames()
    	{
    		return mServerNames;
    	}
    	
    	public void setValidateServerCertificate(boolean enable)
    	{
    		mIsValidateCertificate = enable;
    	}
    	
    	public String getAccount()
    	{
    		return mAccount;
    	}
    	
    	public boolean getIsValidateServerCertificate()
    	{
    		return mIsValidateCertificate;
    	}
    	
    	@Override
    	public String toString()
		{
			// Always lists the protocol; the CA file and account appear only when non-empty, and
			// server names and trusted CAs only when certificate validation is on.
			StringBuffer buf = new StringBuffer();
		    buf.append("\n   Protocol             = ").append(mProtocol);
		    if (!StringUtil.isNullOrEmpty(mCaFilename))
		    {
		    	buf.append("\n   CA certificate       = ").append(mCaFilename);
		    }
		    if (!StringUtil.isNullOrEmpty(mAccount))
		    {
		    	buf.append("\n   Account       =").append(mAccount);
		    }
		    if (mIsValidateCertificate)
		    {
		    	if (mServerNames != null)
		    		buf.append("\n   Server Names     = ").append(mServerNames);
		    	if (mTrustedCAs != null)
		    		buf.append("\n   Trusted CA       = ").append(mTrustedCAs);
		    }
			return buf.toString();
		}
	}
}
