/*
 * Turns plain context holders and OMAccumulator trees into record objects by feeding their values
 * into per-record builders and calling build(). Builders come either from the caller (device,
 * cell, identity, signal and mobile records) or from RecordFactory.createBuilder with an integer
 * id, cast to the expected builder class. The outputs chain upward: identity and signal records go
 * into GSM, LTE, WCDMA or CDMA records, those into a MobileRecord, network records into a
 * ScanListRecord and then a ScanRecord, and the pieces gathered in an ActiveRecordContext into one
 * ActiveRecord. The class holds no state beyond its log tag, but the AmIOn and auth methods write
 * their attempt lists back into the context objects they are given.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.demeter.record.ActiveRecord;
import com.sollevel.demeter.record.ActiveStartRecord;
import com.sollevel.demeter.record.ActivityRecognitionRecord;
import com.sollevel.demeter.record.AmIOnAttemptsRecord;
import com.sollevel.demeter.record.AmIOnRecord;
import com.sollevel.demeter.record.AssociationRecord;
import com.sollevel.demeter.record.AuthAttemptRecord;
import com.sollevel.demeter.record.AuthRecord;
import com.sollevel.demeter.record.CDMARecord;
import com.sollevel.demeter.record.CDMASignalRecord;
import com.sollevel.demeter.record.CdmaIdentityRecord;
import com.sollevel.demeter.record.CellUsageRecord;
import com.sollevel.demeter.record.DeviceRecord;
import com.sollevel.demeter.record.GSMIdentityRecord;
import com.sollevel.demeter.record.GSMRecord;
import com.sollevel.demeter.record.GSMSignalRecord;
import com.sollevel.demeter.record.GeoRecord;
import com.sollevel.demeter.record.IPStackRecord;
import com.sollevel.demeter.record.KronosResponseRecord;
import com.sollevel.demeter.record.LteIdentityRecord;
import com.sollevel.demeter.record.LteRecord;
import com.sollevel.demeter.record.LteSignalRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.NetworkRecord;
import com.sollevel.demeter.record.PageSourceRecord;
import com.sollevel.demeter.record.RecordFactory;
import com.sollevel.demeter.record.ScanListRecord;
import com.sollevel.demeter.record.ScanRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.demeter.record.WcdmaIdentityRecord;
import com.sollevel.demeter.record.WcdmaRecord;
import com.sollevel.demeter.record.WcdmaSignalRecord;
import com.sollevel.demeter.record.WiFiUsageRecord;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only and package-private, so its methods are called from within com.sollevel.demeter;
 * most of them log and return null when no builder is available.
 */
class RecordContextBuilder {

  	/**
  	 * Log tag used by every error log in this class.
  	 */
  	private static String TAG = "OM.RecordContextBuilder";
  	
    /**
     * Plain holder that the caller fills and buildDeviceRecord reads field by field; deviceId is
     * sent as the install id and locale as the language.
     */
    public static class DeviceRecordContext {
    	
    	public String deviceId;
        public String mManufacturerName;
        public String mModelName;
    	public String productName;
        /**
         * Passed to addOS as is unless the caller overwrites it.
         */
        public String os = "Android";
        public String productVersion;
        public String osVer;
        public String profileId;
        public String profileVersion;
        public String networkName;
        public String mobCarrierNum;
        public String sdkVersion;
        public String applicationId;
        public String locale;
        
        /**
         * The three preference profile fields are forwarded unchanged to the matching
         * addPreferenceProfile calls.
         */
        public String preferenceProfileId;
        public String preferenceProfileName;
        public String preferenceProfileType;
    }
    
    /**
     * Registration flag and timestamp shared by the four cell contexts; the class is private, but
     * its public fields are reachable through the public subclasses, and each cell build method
     * passes them to addRegValue and addTimeStamp.
     */
    private static class CellRecordContext {
    	public boolean mIsRegistered;
    	public long mTimeStamp;
    }
    
    /**
     * Pairs a built GSMIdentityRecord and GSMSignalRecord (outputs of buildGSMIdentityRecord and
     * buildGSMSignalRecord) as input for buildGSMRecord.
     */
    public static class GsmRecordContext extends CellRecordContext {
    	public GSMIdentityRecord mIdentityRecord;
    	public GSMSignalRecord mSignalRecord;
    }
    
    /**
     * Same pairing for LTE, consumed by buildLteRecord.
     */
    public static class LteRecordContext extends CellRecordContext {
    	public LteIdentityRecord mIdentityRecord;
    	public LteSignalRecord mSignalRecord;
    }
    
    /**
     * Same pairing for WCDMA, consumed by buildWcdmaRecord.
     */
    public static class WcdmaRecordcontext extends CellRecordContext {
    	public WcdmaIdentityRecord mIdentityRecord;
    	public WcdmaSignalRecord mSignalRecord;
    }
    
    /**
     * Same pairing for CDMA, consumed by buildCdmaRecord.
     */
    public static class CdmaRecordContext extends CellRecordContext {
    	public CdmaIdentityRecord mIdentityRecord;
    	public CDMASignalRecord mSignalRecord;
    }
    
    /**
     * Raw int cell identity values that buildGSMIdentityRecord copies one to one into the builder;
     * unset fields stay at the int default of 0 and pass through as 0.
     */
    public static class GsmIdentityContext {
    	public int mCellId;
    	public int mAreaCode;
    	public int mCountryCode;
    	public int mNetworkCode;
    }
    
    /**
     * Adds physical cell id and tracking area code to the GSM-style fields; all six go to
     * buildLteIdentityRecord.
     */
    public static class LteIdentityContext {
    	public int mCellId;
    	public int mAreaCode;
    	public int mCountryCode;
    	public int mNetworkCode;
    	public int mPhysicalCellId;
    	public int mTrackingAreaCode;
    }
    
    /**
     * Adds physical cell id and scrambling code to the GSM-style fields; all six go to
     * buildWcdmaIdentityRecord.
     */
    public static class WcdmaIdentityContext {
    	public int mCellId;
    	public int mAreaCode;
    	public int mCountryCode;
    	public int mNetworkCode;
    	public int mPhysicalCellId;
    	public int mScramblingCode;
    }
    
    /**
     * Identifies a CDMA cell by base station, network and system ids plus integer latitude and
     * longitude, all forwarded unchanged by buildCdmaIdentityRecord.
     */
    public static class CdmaIdentityContext {
    	public int mBaseStationId;
    	public int mNetworkId;
    	public int mSystemId;
    	public int mLatitude;
    	public int mLongitude;
    }
    
    /**
     * Three readings that buildGSMSignalRecord sets in the order level, ASU level, strength.
     */
    public static class GsmSignalContext {
    	public int mSignalStrength;
    	public int mSignalLevel;
    	public int mAsuSignalLevel;
    }
    
    public static class LteSignalContext {
    	public int mSignalStrength;
    	public int mSignalLevel;
    	public int mAsuSignalLevel;
    }
    
    public static class WcdmaSignalContext {
    	public int mSignalStrength;
    	public int mSignalLevel;
    	public int mAsuSignalLevel;
    }
    
    /**
     * buildCdmaSignalRecord forwards strength, EV strength, level, EV level and EV dB level from
     * this holder.
     */
    public static class CdmaSignalContext {
    	public int mSignalStrength;
    	public int mSignalLevel;
    	public int mEVSignalLevel;
    	public int mEVDbSignalLevel;
    	public int mEVSignalStrength;
    	public int mSignalNoiceRatio;

    }
    
    /**
     * Input for buildMobileRecord; the four lists hold per-technology cell records from the cell
     * build methods and are handed to the builder as they are, null included.
     */
    public static class MobileRecordContext {
    	public int mRoamingValue;
    	public String mRadioTechnology;
    	public int mMobileCarrierNumber;
    	public List<GSMRecord> mGSMRecordList;
    	public List<LteRecord> mLteRecordList;
    	public List<WcdmaRecord> mWcdmaRecordList;
    	public List<CDMARecord> mCdmaRecordList;
    }
    
    /**
     * Every field is copied by buildVpnRecord; duration and byte counts are doubles and reach the
     * builder without conversion.
     */
    public static class VpnRecordContext {
    	public String mHostName;
    	public String mTunnelName;
    	public String mProvider;
    	public boolean mIsConnectionSuccess;
    	public String mFailureReason;
    	public String mConnectionSource;
    	public double mDuration;
    	public double mBytesRx;
    	public double mBytesTx;
    	
    	/**
    	 * Start and end become the VPN record's start and end timestamps.
    	 */
    	public long mStartTimStamp;
    	public long mEndTimeStamp;
    }
    
    /**
     * Collects the parts of one active session for buildActiveRecord; the two lists start empty
     * rather than null, so callers can add speed and scan records straight away.
     */
    public static class ActiveRecordContext {
    	public ActiveStartRecord startRecord;
    	public AssociationRecord associationRecord;
    	public NetworkRecord networkRecord;
    	public AmIOnRecord amionRecord;
    	public List<SpeedRecord> speedRecordList = new ArrayList<SpeedRecord>();
    	public AuthRecord authRecord;
    	public GeoRecord geoRecord;
    	public List<ScanRecord> scanRecordList = new ArrayList<ScanRecord>();
    	/**
    	 * Stays -1 unless a caller records a reason, and is passed to addWiFiDisconnectReason as
    	 * is.
    	 */
    	public int disconnectReason = -1;
    	public long endTimeStamp;
    	
    	/**
    	 * Inner rather than static nested class, so an instance needs an enclosing
    	 * ActiveRecordContext (outer.new StartContext()); read by buildActiveStartRecord.
    	 */
    	public class StartContext {
    		public long timeStamp;
    		public String baseSesionId;
    		public ScanRecord scanRecord;
    		public DeviceRecord deviceRecord;
    		public String connectionSource;
    		public String authType;
    		/**
    		 * Starts empty; records from buildKronsRecord can be added here before
    		 * buildActiveStartRecord forwards the list.
    		 */
    		public List<KronosResponseRecord> kronosResponseRecordList = new ArrayList<KronosResponseRecord>();
    		/**
    		 * Stays -1 unless the caller sets a decision source.
    		 */
    		public int decisionSource = -1;
    		public int connectReason;
    		public NetworkRecord activeNetworkRecord;
    	}
    	
    	/**
    	 * Read by buildAssociationRecord; ipStackRecord can come from buildIPStackRecord and
    	 * result is sent as the result code.
    	 */
    	public class AssociateContext {
    		public long startTimeStamp;
    		public long endTimeStamp;
    		public IPStackRecord ipStackRecord;
    		public String result;	
    	}
    	
    	/**
    	 * buildAmIOnRecord replaces attemptsRecordList once the accumulator yields at least one
    	 * non-null AmIOnTrace entry; otherwise the list the caller set is used.
    	 */
    	public class AmIOnContext {
    		public long startTimeStamp;
    		public long endTimeStamp;
    		public int result;
    		public String type;
    		public List<AmIOnAttemptsRecord> attemptsRecordList;
    	}
    	
    	/**
    	 * buildAuthRecord creates authAttemptsRecordList when null, appends to it, and overwrites
    	 * sqmStatusCode with the last attempt's code; result is read as the caller set it.
    	 */
    	public class AuthContext {
    		public long startTimeStamp;
    		public long endTimeStamp;
    		public String authMethod;
    		public String type;
    		public List<AuthAttemptRecord> authAttemptsRecordList;
    		public int result;
    		public int sqmStatusCode;
    	}
    }

    /**
     * Copies every DeviceRecordContext field into the supplied builder and builds. With a null
     * builder it logs and returns null; otherwise deviceRecordContext must be non-null.
     */
    public static DeviceRecord buildDeviceRecord(DeviceRecord.Builder builder, DeviceRecordContext deviceRecordContext) {
    	DeviceRecord deviceRecord = null;
    	if ( builder != null ) {
        	// The device timestamp is the clock time of this call, not a context value.
        	builder.addTimeStamp(System.currentTimeMillis());
        	deviceRecord = builder.addInstallId(deviceRecordContext.deviceId)
    		   .addManufacturerName(deviceRecordContext.mManufacturerName)
    		   .addModelName(deviceRecordContext.mModelName)
    		   .addProductName(deviceRecordContext.productName)
    		   .addProductVersion(deviceRecordContext.productVersion)
    		   .addLanguage(deviceRecordContext.locale)
    		   .addOS(deviceRecordContext.os)
    		   .addOSVersion(deviceRecordContext.osVer)
    		   .addProfileId(deviceRecordContext.profileId)
    		   .addProfileVersion(deviceRecordContext.profileVersion)
    		   .addNetworkName(deviceRecordContext.networkName)
    		   .addMobileCarrierNumber(deviceRecordContext.mobCarrierNum)
    		   .addSdkVersion(deviceRecordContext.sdkVersion)
    		   .addApplicationId(deviceRecordContext.applicationId)
    		   .addPreferenceProfileId(deviceRecordContext.preferenceProfileId)
    		   .addPreferenceProfileName(deviceRecordContext.preferenceProfileName)
    		   .addPreferenceProfileType(deviceRecordContext.preferenceProfileType)
    		   .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return deviceRecord;
    }

	/**
	 * Sets registration flag and timestamp from the context, then the identity and signal records,
	 * and builds; the timestamp comes from the context rather than the clock. The LTE, WCDMA and
	 * CDMA methods below follow the same steps with their own builder types.
	 */
	public static GSMRecord buildGSMRecord(GSMRecord.Builder builder, RecordContextBuilder.GsmRecordContext gsmContext) {
		GSMRecord gsmRecord = null;
    	if ( builder != null) {
        	builder.addRegValue(gsmContext.mIsRegistered);
        	builder.addTimeStamp(gsmContext.mTimeStamp);
        	gsmRecord = builder.addIdentityRecord(gsmContext.mIdentityRecord)
        	  .addSignalRecord(gsmContext.mSignalRecord)
        	  .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return gsmRecord;
	}
	
	public static LteRecord buildLteRecord(LteRecord.Builder builder, LteRecordContext lteContext) {
		LteRecord lteRecord = null;
    	if ( builder != null) {
        	builder.addRegValue(lteContext.mIsRegistered);
        	builder.addTimeStamp(lteContext.mTimeStamp);
        	lteRecord = builder.addIdentityRecord(lteContext.mIdentityRecord)
        	  .addSignalRecord(lteContext.mSignalRecord)
        	  .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return lteRecord;
	}
	
	public static WcdmaRecord buildWcdmaRecord(WcdmaRecord.Builder builder, WcdmaRecordcontext wcdmaContext) {
		WcdmaRecord wcdmaRecord = null;
    	if ( builder != null) {
        	builder.addRegValue(wcdmaContext.mIsRegistered);
        	builder.addTimeStamp(wcdmaContext.mTimeStamp);
        	wcdmaRecord = builder.addIdentityRecord(wcdmaContext.mIdentityRecord)
        	  .addSignalRecord(wcdmaContext.mSignalRecord)
        	  .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return wcdmaRecord;
	}
	
	public static CDMARecord buildCdmaRecord(CDMARecord.Builder builder, CdmaRecordContext cdmaRecordContext) {
		CDMARecord cdmaRecord = null; 
    	if ( builder != null) {
        	builder.addRegValue(cdmaRecordContext.mIsRegistered);
        	builder.addTimeStamp(cdmaRecordContext.mTimeStamp);
        	cdmaRecord = builder.addIdentityRecord(cdmaRecordContext.mIdentityRecord)
        	  .addSignalRecord(cdmaRecordContext.mSignalRecord)
        	  .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return cdmaRecord;
	}
	
	/**
	 * Wraps roaming value, radio technology string, carrier number and the four cell-record lists;
	 * no timestamp is set here.
	 */
	public static MobileRecord buildMobileRecord(MobileRecord.Builder builder, MobileRecordContext mobileRecordContext) {
		MobileRecord mobileRecord = null;
    	if ( builder != null) {
    		mobileRecord = builder.addRoamingValue(mobileRecordContext.mRoamingValue)
    		.addRadioTechnology(mobileRecordContext.mRadioTechnology)
        	.addMobileCarrierNumber(mobileRecordContext.mMobileCarrierNumber)
        	.addGsmRecords(mobileRecordContext.mGSMRecordList)
        	.addLteRecords(mobileRecordContext.mLteRecordList)
        	.addWcdmaRecords(mobileRecordContext.mWcdmaRecordList)
        	.addCdmaRecords(mobileRecordContext.mCdmaRecordList)
        	.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return mobileRecord;
	}
	
    /**
     * Copies the four ints into the builder unchanged with no range checks, so whatever the caller
     * stored reaches the record.
     */
    public static GSMIdentityRecord buildGSMIdentityRecord(GSMIdentityRecord.Builder builder, GsmIdentityContext gsmContext) {
    	GSMIdentityRecord gsmIdentityRecord = null;
    	if ( builder != null) {
    		gsmIdentityRecord = builder.addCellId(gsmContext.mCellId)
    		.addAreaCode(gsmContext.mAreaCode)
    		.addCountryCode(gsmContext.mCountryCode)
    		.addNetworkCode(gsmContext.mNetworkCode)
    		.build();  	
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return gsmIdentityRecord;
    }
    
    /**
     * Same pattern as the GSM identity record, plus physical cell id and tracking area code.
     */
    public static LteIdentityRecord buildLteIdentityRecord(LteIdentityRecord.Builder builder, LteIdentityContext lteContext) {
    	LteIdentityRecord lteIdentityRecord = null;
    	if ( builder != null) {
    		lteIdentityRecord = builder.addCellId(lteContext.mCellId)
    		.addAreaCode(lteContext.mAreaCode)
    		.addCountryCode(lteContext.mCountryCode)
    		.addNetworkCode(lteContext.mNetworkCode)
    		.addPhysicalCellId(lteContext.mPhysicalCellId)
    		.addTrackingAreaCode(lteContext.mTrackingAreaCode)
    		.build();  	
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return lteIdentityRecord;
    }
    
    /**
     * Same pattern as the GSM identity record, plus physical cell id and scrambling code.
     */
    public static WcdmaIdentityRecord buildWcdmaIdentityRecord(WcdmaIdentityRecord.Builder builder, WcdmaIdentityContext wcdmaContext) {
    	WcdmaIdentityRecord wcdmaIdentityRecord = null;
    	if ( builder != null) {
    		wcdmaIdentityRecord = builder.addCellId(wcdmaContext.mCellId)
    		.addAreaCode(wcdmaContext.mAreaCode)
    		.addCountryCode(wcdmaContext.mCountryCode)
    		.addNetworkCode(wcdmaContext.mNetworkCode)
    		.addPhysicalCellId(wcdmaContext.mPhysicalCellId)
    		.addScramblingCode(wcdmaContext.mScramblingCode)
    		.build();  	
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return wcdmaIdentityRecord;
    }
    
    /**
     * Forwards base station, network and system ids and the integer coordinates unchanged.
     */
    public static CdmaIdentityRecord buildCdmaIdentityRecord(CdmaIdentityRecord.Builder builder, CdmaIdentityContext cdmaContext) {
    	CdmaIdentityRecord cdmaIdentityRecord = null;
    	if ( builder != null) {
    		cdmaIdentityRecord = builder.addBaseStationId(cdmaContext.mBaseStationId)
    		.addNetworkId(cdmaContext.mNetworkId)
    		.addSystemId(cdmaContext.mSystemId)
    		.addLatitude(cdmaContext.mLatitude)
    		.addLongitude(cdmaContext.mLongitude)
    		.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    
    	return cdmaIdentityRecord;
    	
    }
    
    /**
     * Forwards level, ASU level and strength; a null builder is logged and gives null.
     */
    public static GSMSignalRecord buildGSMSignalRecord(GSMSignalRecord.Builder builder, GsmSignalContext gsmContext) {
    	GSMSignalRecord gsmSignalRecord = null;
    	if ( builder != null) {
    		gsmSignalRecord = builder.addSignalLevel(gsmContext.mSignalLevel)
    		.addAsuSignalLevel(gsmContext.mAsuSignalLevel)
    		.addSignalStrength(gsmContext.mSignalStrength)
    		.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return gsmSignalRecord;
    }
    
    /**
     * Same steps as the GSM signal record; the parameter named gsmContext holds an
     * LteSignalContext.
     */
    public static LteSignalRecord buildLteSignalRecord(LteSignalRecord.Builder builder, LteSignalContext gsmContext) {
    	LteSignalRecord lteSignalRecord = null;
    	if ( builder != null) {
    		lteSignalRecord = builder.addSignalLevel(gsmContext.mSignalLevel)
    		.addAsuSignalLevel(gsmContext.mAsuSignalLevel)
    		.addSignalStrength(gsmContext.mSignalStrength)
    		.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return lteSignalRecord;
    }
    
    /**
     * Same steps as the GSM signal record for WCDMA readings.
     */
    public static WcdmaSignalRecord buildWcdmaSignalRecord(WcdmaSignalRecord.Builder builder, WcdmaSignalContext gsmContext) {
    	WcdmaSignalRecord wcdmaSignalRecord = null;
    	if ( builder != null) {
    		wcdmaSignalRecord = builder.addSignalLevel(gsmContext.mSignalLevel)
    		.addAsuSignalLevel(gsmContext.mAsuSignalLevel)
    		.addSignalStrength(gsmContext.mSignalStrength)
    		.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return wcdmaSignalRecord;
    }
    
    /**
     * Forwards the five CDMA and EV readings; a null builder is logged and gives null.
     */
    public static CDMASignalRecord buildCdmaSignalRecord(CDMASignalRecord.Builder builder, CdmaSignalContext cdmaContext) {
    	CDMASignalRecord cdmaSignalRecord = null;
    	if ( builder != null) {
    		cdmaSignalRecord = builder.addSignalStrength(cdmaContext.mSignalStrength)
    		.addEVSignalStrength(cdmaContext.mEVSignalStrength)
    		.addSignalLevel(cdmaContext.mSignalLevel)
    		.addEvSignalLevel(cdmaContext.mEVSignalLevel)
    		.addEvDBSignalLevel(cdmaContext.mEVDbSignalLevel)
    		.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return cdmaSignalRecord;
    }
    
    /**
     * Describes the network as a whole, using its own BSSID and signal level; link speed and
     * frequency strings come from the accumulator when it has them. Only frequency has a fallback:
     * when the accumulator gives none, DemeterUtil.getFrequency formats the network's own
     * frequency, while link speed stays null.
     */
    public static NetworkRecord buildNetworkRecord(WiFiNetwork wifiNetwork, OMAccumulator accumulator) {
    	
    	// The factory result is cast to NetworkRecord.Builder; a builder of another class would
    	// throw ClassCastException, while null reaches the else branch.
    	NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordFactory.createBuilder(7);
    	NetworkRecord networkRecord = null;
    	if ( builder != null ) {
    		String strLinkSpeed = getLinkSpeed(accumulator);
    		String strFrequency = getFrequency(accumulator);
    		
    		if(strFrequency == null) {
    			strFrequency = DemeterUtil.getFrequency(wifiNetwork.getFrequency());
    		}
    		
    		EnumAuthenticationMethod authMethod = wifiNetwork.getBestAuthMethod();
    		String autMethodStr =  DemeterUtil.getAuthTypeFromEnum(authMethod);
    		// An auth method that maps to null or an empty string is reported as "other", so this
    		// record does not carry a blank auth type.
    		if(StringUtil.isNullOrEmpty(autMethodStr)) {
    			autMethodStr = "other";
    		}
    		
    		networkRecord = builder.addSSID(wifiNetwork.mSsid)
      	   .addBSSID(wifiNetwork.mBssid)
		   .addSecurity(wifiNetwork.mCapabilities)
      	   .addFrequency(strFrequency)
      	   .addSignalStrength(wifiNetwork.mSignalLevel)
      	   .addHidden(wifiNetwork.mHiddenSsid)
      	   .addLinkSpeed(strLinkSpeed)
      	   .addNoConnectReason(wifiNetwork.getNoConnectReason())
      	   .addAuthType(autMethodStr)
      	   .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return networkRecord;
    }
    
    /**
     * Per-access-point variant: BSSID, signal level and frequency come from the arguments instead
     * of wifiNetwork, and frequency is formatted from the numeric argument without consulting the
     * accumulator, which is used only for link speed.
     */
    public static NetworkRecord buildNetworkRecord(WiFiNetwork wifiNetwork, String bssid, int signalLevel, double frequency, OMAccumulator accumulator) {
    	
    	NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordFactory.createBuilder(7);
    	NetworkRecord networkRecord = null;
    	if ( builder != null ) {
    		String strLinkSpeed = getLinkSpeed(accumulator);
    		String strFrequency = DemeterUtil.getFrequency(frequency);
    		
    		EnumAuthenticationMethod authMethod = wifiNetwork.getBestAuthMethod();
    		String autMethodStr = DemeterUtil.getAuthTypeFromEnum(authMethod);
    		if(StringUtil.isNullOrEmpty(autMethodStr)) {
    			autMethodStr = "other";
    		}
    		
    		networkRecord = builder.addSSID(wifiNetwork.mSsid)
      	   .addBSSID(bssid)
		   .addSecurity(wifiNetwork.mCapabilities)
      	   .addFrequency(strFrequency)
      	   .addSignalStrength(signalLevel)
      	   .addHidden(wifiNetwork.mHiddenSsid)
      	   .addLinkSpeed(strLinkSpeed)
      	   .addNoConnectReason(wifiNetwork.getNoConnectReason())
      	   .addAuthType(autMethodStr)
      	   .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return networkRecord;
    }
    
    /**
     * Reads "linkSpeed" and rewrites the unit: for "72Mbps", indexOf gives 2, so the result is
     * "72" + ":Mbps" = "72:Mbps", and any text after the unit is dropped. A value without "Mbps"
     * is returned unchanged; a null accumulator or missing key yields null.
     */
    private static String getLinkSpeed(OMAccumulator accumulator) {
    	String strLinkSpeed = null;
		if(accumulator != null) {
			strLinkSpeed = accumulator.getValue("linkSpeed");
			if(strLinkSpeed != null) {
				int unitIndex = strLinkSpeed.indexOf("Mbps");
				if(unitIndex != -1) {
					strLinkSpeed = strLinkSpeed.substring(0, unitIndex) + ":Mbps";
				}
			}
		}
		return strLinkSpeed;
    }
    
    /**
     * Same rewrite for "frequency": "2437MHz" gives index 4 and becomes "2437:MHz", while "2437
     * MHz" keeps its space and becomes "2437 :MHz". A null result makes the first
     * buildNetworkRecord fall back to the network's own frequency.
     */
    private static String getFrequency(OMAccumulator accumulator) {
    	String strFrequency = null;
    	if(accumulator != null) {
			strFrequency = accumulator.getValue("frequency");
			if(strFrequency != null) {
				int unitIndex = strFrequency.indexOf("MHz");
				if(unitIndex != -1) {
					strFrequency = strFrequency.substring(0, unitIndex) + ":MHz";
				}
			}
		}
    	return strFrequency;
    }
    
    /**
     * Emits one NetworkRecord per access point, not per network, so a network with three access
     * points contributes three records that share SSID, security and auth type. wifiNetworks must
     * be non-null; the private getNetworkRecordList guards that.
     */
    public static List<NetworkRecord> buildNetworkRecordList(List<WiFiNetwork> wifiNetworks) {
    	List<NetworkRecord> networkRecordList = new ArrayList<NetworkRecord>();
    	for(WiFiNetwork wifiNet : wifiNetworks) {
    		for(WiFiNetwork.AccessPoint accessPoint : wifiNet.getAccessPointList()) {
    			// A null accumulator is passed, so getLinkSpeed returns null and every record in
    			// this list has no link speed.
    			NetworkRecord networkRecord = buildNetworkRecord(wifiNet, accessPoint.getBssid(), accessPoint.getSignalLevel(), accessPoint.getFrequency(), null);
    			networkRecordList.add(networkRecord);
    		}
    	}
    	return networkRecordList;
    }
    
    
    /**
     * Hands the network list to the builder as given; a null builder is logged and gives null.
     */
    public static ScanListRecord buildScanListRecord(List<NetworkRecord> networkRecordList) {
    	
    	ScanListRecord.Builder builder = (ScanListRecord.Builder) RecordFactory.createBuilder(13);
    	ScanListRecord scanListRecord = null;
    	if ( builder != null) {
    		scanListRecord = builder.addNetworkList(networkRecordList).build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return scanListRecord;
    }
    
    /**
     * Stamped with the current clock time; the four parts are forwarded without checks, so any of
     * them may be null as far as this method is concerned.
     */
    public static ScanRecord buildScanRecord(ScanListRecord scanListRecord, GeoRecord geoRecord, MobileRecord mobileRecord, ActivityRecognitionRecord activityRecognitionRecord) {
    	ScanRecord scanRecord = null;
    	ScanRecord.Builder builder =  (ScanRecord.Builder) RecordFactory.createBuilder(12);
    	if ( builder != null) {
    		builder.addTimeStamp(System.currentTimeMillis());
        	scanRecord = builder
        	  .addScanListRecord(scanListRecord)
        	  .addGeoRecord(geoRecord)
        	  .addMobileRecord(mobileRecord)
        	  .addActivityRecognitionRecord(activityRecognitionRecord)
        	  .build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return scanRecord;
    }
    
    /**
     * Start and end timestamps, IP stack and result code come straight from the AssociateContext,
     * which must be non-null.
     */
    public static AssociationRecord buildAssociationRecord(ActiveRecordContext.AssociateContext associateContext) {
    	AssociationRecord assocRecord = null;
    	AssociationRecord.Builder builder = (AssociationRecord.Builder) RecordFactory.createBuilder(5);
    	if ( builder != null) {
    		builder.addStartTimeStamp(associateContext.startTimeStamp)
    		       .addEndTimeStamp(associateContext.endTimeStamp);
        	assocRecord = builder.addIPStack(associateContext.ipStackRecord).addResultCode(associateContext.result).build();
    	}
    	else {
    		Log.e(TAG, "assoc builder cannot be null");
    	}
    	return assocRecord;
    }
      
    /**
     * Every non-null "DHCPInfo" child is written into the same builder and build() is called after
     * each one, so the returned record is the one built after the last non-null child. A null or
     * empty child list, or a null builder, gives null.
     */
    static IPStackRecord buildIPStackRecord(OMAccumulator accumulator, boolean reportWiFiIP) {
    	IPStackRecord ipStackRecord = null;
    	IPStackRecord.Builder builder = (IPStackRecord.Builder) RecordFactory.createBuilder(6);
    	if ( builder != null) {
    		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("DHCPInfo");
    		if(accumulators != null) {
    			for(OMAccumulator acc: accumulators) {
    				if(acc != null) {
    					String dns1 = acc.getValue("DNS1");
        				builder.addDNS1(dns1);
        				String dns2 = acc.getValue("DNS2");
        				builder.addDNS2(dns2);
        				// The "NIC" value is added as the IP address only when reportWiFiIP is
        				// true; otherwise this method sets no IP address.
        				if(reportWiFiIP) {
        					String nic = acc.getValue("NIC");
        					builder.addIPAddress(nic);
        				}
        				String gateway = acc.getValue("Gateway");
        				builder.addGateway(gateway);
        				
        	    		ipStackRecord = builder.build();
    				}
    			}
    		}
    	}
    	return ipStackRecord;
    }
    
    /**
     * Forwards every ActiveRecordContext field in one chain; lists never added to go in as empty
     * lists, and the record is built even when parts such as authRecord are still null.
     */
    public static ActiveRecord buildActiveRecord(ActiveRecordContext context) {
    	ActiveRecord activeRecord = null;
    	ActiveRecord.Builder builder = (ActiveRecord.Builder) RecordFactory.createBuilder(2);
    	if ( builder != null ) {
    		builder.addActiveStartRecord(context.startRecord)
    		     .addAssociationRecord(context.associationRecord)
    		     .addNetworkRecord(context.networkRecord)
    		     .addAmIOnRecord(context.amionRecord)
    		     .addSpeedTestRecord(context.speedRecordList)
    		     .addAuthRecord(context.authRecord)
    		     .addGeoPointRecord(context.geoRecord)
    		     .addScanRecords(context.scanRecordList)
    		     .addWiFiDisconnectReason(context.disconnectReason)
    		     .addEndTimeStamp(context.endTimeStamp);
    		activeRecord = builder.build();
		}
    	else {
    		Log.e(TAG, "active rec builder cannot be null");
    	}
    	return activeRecord;
    }
    
    /**
     * Copies the StartContext, sending baseSesionId as the base session id and connectReason as
     * the Wi-Fi connect reason; decisionSource reaches the record as -1 unless set.
     */
    public static ActiveStartRecord buildActiveStartRecord(ActiveRecordContext.StartContext startRecordContext) {
    	
    	ActiveStartRecord.Builder builder = (ActiveStartRecord.Builder) RecordFactory.createBuilder(11);
    	ActiveStartRecord activeStartRecord = null;
    	if ( builder != null) {
    		builder.addTimeStamp(startRecordContext.timeStamp);
    		activeStartRecord = builder.addActiveNetworkRecord(startRecordContext.activeNetworkRecord)
    		.addBaseSessionId(startRecordContext.baseSesionId)
    	    .addScanRecord(startRecordContext.scanRecord)
    	    .addDeviceRecord(startRecordContext.deviceRecord)
    	    .addConnectionSource(startRecordContext.connectionSource)
    	    .addAuthType(startRecordContext.authType)
    	    .addDecisionSource(startRecordContext.decisionSource)
    	    .addKronosResponseList(startRecordContext.kronosResponseRecordList)
    	    .addWiFiConnectReason(startRecordContext.connectReason)
    		.build();
    	}
    	else {
    		Log.e(TAG, "builder cannot be null");
    	}
    	return activeStartRecord;
    }
	
	/**
	 * Turns each non-null "AmIOnTrace" child accumulator into an AmIOnAttemptsRecord holding a
	 * PageSourceRecord, then wraps the attempts with the context's timestamps, result and type.
	 * The accumulator must be non-null once a builder exists; a null builder gives null without
	 * logging.
	 */
	public static AmIOnRecord buildAmIOnRecord(ActiveRecordContext.AmIOnContext amIOnContext, boolean isRedirect, OMAccumulator accumulator) {
		AmIOnRecord amIOnRecord = null;
		AmIOnRecord.Builder builder = (AmIOnRecord.Builder) RecordFactory.createBuilder(3);
		// A fresh list on each call; it replaces amIOnContext.attemptsRecordList only after the
		// first attempt is added.
		List<AmIOnAttemptsRecord> amIOnAttemptsRecordList = new ArrayList<AmIOnAttemptsRecord>();
		
		if(builder != null) {
			List<OMAccumulator> accumulators = accumulator.getAllAccumulators("AmIOnTrace");  
			if(accumulators != null) {
				 for(OMAccumulator acc : accumulators) {
					if(acc != null) {
						AmIOnAttemptsRecord.Builder attemptsRecBuilder = (AmIOnAttemptsRecord.Builder) RecordFactory.createBuilder(4);
						PageSourceRecord.Builder pageSourceRecBuilder = (PageSourceRecord.Builder) RecordFactory.createBuilder(8);
						
						String url = acc.getValue("URL");
						String userAgent = acc.getValue("UserAgent");
						String pgResponse = acc.getValue("ResponseData");
						// "StatusCode" is parsed like the other numeric fields, so null or
						// non-numeric text does not abort the whole record.
						int httpStatus = NumberUtil.getInteger(acc.getValue("StatusCode"));
						// Boolean.parseBoolean is true only for "true" in any letter case, so a
						// missing or other value counts as not manual.
						boolean manualRedirect = Boolean.parseBoolean(acc.getValue("manualRedirect"));
						String strStartTime = acc.getValue("traceStartMillis");
						String strEndTme = acc.getValue("traceEndMillis");
						
						// Example: manualRedirect "true" gives redirectType 0, while "false", null
						// or "yes" give 1.
						int redirectType = manualRedirect ? 0 : 1;  
						String captivePage = pgResponse;  
						// With isRedirect the page body is compressed by ZipUtil and
						// Base64-encoded without line breaks, so the page content holds that text
						// instead of the raw response.
						if(isRedirect) {  
					    	byte[] compressedData = ZipUtil.compress(pgResponse);
                            captivePage = Base64.encodeToString(compressedData, Base64.NO_WRAP);  
						}  
						
						PageSourceRecord pageSrcRecord = pageSourceRecBuilder.addUserAgent(userAgent).addRedirectType(redirectType).addPageContent(captivePage)
						                                                     .build();
						
						long nStartTime = NumberUtil.getLong(strStartTime);
						long nEndTime = NumberUtil.getLong(strEndTme);
						
						attemptsRecBuilder.addStartTimeStamp(nStartTime);
						attemptsRecBuilder.addEndTimeStamp(nEndTime);
						
						AmIOnAttemptsRecord attemptsRecord = attemptsRecBuilder.addUrl(url)
						                                    .addPageSourceRecord(pageSrcRecord)
						                                    .addHttpStatusCode(httpStatus).build();
						
						amIOnAttemptsRecordList.add(attemptsRecord);
						// Assigned on each iteration with the same list object, so after the loop
						// the context holds every attempt in accumulator order.
						amIOnContext.attemptsRecordList  = amIOnAttemptsRecordList;
					}
				}
			 }
			 // Timestamps, result and type come from the caller's context, not from the traces.
			 builder.addStartTimeStamp(amIOnContext.startTimeStamp).addEndTimeStamp(amIOnContext.endTimeStamp);
			 amIOnRecord = builder.addAmIOnAttempts(amIOnContext.attemptsRecordList)
			            .addResult(amIOnContext.result)
			            .addConnectionType(amIOnContext.type).build();
		}
		return amIOnRecord;
	}
	
	/**
	 * Builds one AuthAttemptRecord per child of the "Authentication" accumulator, appends them to
	 * authContext.authAttemptsRecordList, then wraps the list in an AuthRecord. The record starts
	 * at the first child's loginStartTimeMillis and ends at the last child's
	 * ConnectionEndTimeMillis; with no children both stay 0. Example: three children with starts
	 * 100, 200, 300 and ends 150, 250, 350 give start 100 and end 350.
	 */
	public static AuthRecord buildAuthRecord(ActiveRecordContext.AuthContext authContext, OMAccumulator accumulator) {
		
		AuthRecord.Builder builder = (AuthRecord.Builder) RecordFactory.createBuilder(9);
		AuthRecord authRecord = null;
		long authStartTimeStamp = 0l;
		long authEndTimeStamp = 0l;
		
		// Attempts are appended, so reusing a context whose list already holds entries adds to
		// them rather than replacing them.
		if(authContext.authAttemptsRecordList == null) {
			authContext.authAttemptsRecordList = new ArrayList<AuthAttemptRecord>();
		}
		
		if(accumulator != null) {
			OMAccumulator authNode = accumulator.getAccumulator("Authentication");
			if(authNode != null) {
				List<AbstractAccumulator> authNodeList = authNode.getList();
				
				for(int i=0; i < authNodeList.size(); i++) {
					// Each child is cast to OMAccumulator, so every child of the Authentication
					// node must be of that class.
					OMAccumulator nextAccumulator = (OMAccumulator) authNodeList.get(i);
					AuthAttemptRecord.Builder authAttemptBuilder = (AuthAttemptRecord.Builder) RecordFactory.createBuilder(10);
					
					String loginStartTime = nextAccumulator.getValue("loginStartTimeMillis");
					long nStartTime = NumberUtil.getLong(loginStartTime);
					if(i == 0) {
						authStartTimeStamp = nStartTime;
					}
					
					String authMethod = DemeterUtil.getAuthType(nextAccumulator.getValue("authMethod"));
					
					String connectionStatus = nextAccumulator.getValue("connectionStatus");
					// connectionStatus becomes the attempt's result, and connectionStatusCode
					// below becomes its SQM status code.
					int nConnectionStatus = NumberUtil.getInteger(connectionStatus);
					
					String connectionStatusCode = nextAccumulator.getValue("connectionStatusCode");
					int nConnectionStatusCode = NumberUtil.getInteger(connectionStatusCode);
					
					String sessionId = nextAccumulator.getValue("sessionId");
					
					String loginEndTime = nextAccumulator.getValue("ConnectionEndTimeMillis");
					long nLoginEndTime = NumberUtil.getLong(loginEndTime);
					
					String sequence = nextAccumulator.getValue("dsLoginSequence");
					
					if(i == authNodeList.size() - 1) {
						authEndTimeStamp = nLoginEndTime;
					}
					
				    authAttemptBuilder.addStartTimeStamp(nStartTime)
				    .addEndTimeStamp(nLoginEndTime);
				    
				    authAttemptBuilder.addAuth(authMethod)
				                         .addSQMStatusCode(nConnectionStatusCode)
				                         .addSessionId(sessionId)
				                         .addResult(nConnectionStatus)
				                         .addDSLoginSequence(sequence);
					
					AuthAttemptRecord authAttemptRecord = authAttemptBuilder.build();
					authContext.authAttemptsRecordList.add(authAttemptRecord);
					// Overwritten on each iteration, so the context ends with the last attempt's
					// code, which then becomes the record's SQM code; codes 5 then 7 leave 7.
					authContext.sqmStatusCode = nConnectionStatusCode;
						
				}
			}
			
		}
		// Attempts are gathered into the context even when the builder is null; in that case null
		// is returned without logging.
		if(builder != null) {
			builder.addStartTimeStamp(authStartTimeStamp);
			builder.addEndTimeStamp(authEndTimeStamp);
			authRecord = builder.addAuthAttemptsRecord(authContext.authAttemptsRecordList)
			                                        .addResult(authContext.result)
			                                        .addSQMStatusCode(authContext.sqmStatusCode)
			                                        .build();
		}
		return authRecord;
	}
	
	/**
	 * Combines carrier name and radio technology from the platform TelephonyManager with byte and
	 * packet counters and the time window from demeterUsageHelper. The carrier is set only for a
	 * non-empty operator name, and carrier and radio tech are both skipped when the telephony
	 * service is unavailable, while the counters and timestamps are set in every case.
	 */
	static CellUsageRecord buildCellUsageRecord(Context context, DemeterUsageHelper demeterUsageHelper) {
		CellUsageRecord.Builder builder = (CellUsageRecord.Builder) RecordFactory.createBuilder(32);
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			String operatorName = manager.getNetworkOperatorName();
			if(!StringUtil.isNullOrEmpty(operatorName)) {
				builder.setCarrier(operatorName);
			}
			builder.setRadioTech(MdsUtil.getDetailedNetworkClass(context));
		}
		builder.setReceivedBytes(demeterUsageHelper.getCellBytesRx())
		       .setTransferredBytes(demeterUsageHelper.getCellBytesTx())
		       .setRxCounter(demeterUsageHelper.getCellRxCounter())
		       .setTxCounter(demeterUsageHelper.getCellTxCounter())
		       .addStartTimeStamp(demeterUsageHelper.getCellStartTimeStamp())
		       .addEndTimeStamp(demeterUsageHelper.getCellEndTimeStamp());
		return builder.build();
	}
	
	/**
	 * Sets only the received and transferred byte counts of the Wi-Fi session; no timestamps are
	 * added.
	 */
	static WiFiUsageRecord buildWifiUsageRecord(DemeterUsageHelper demeterUsageHelper) {
		
		WiFiUsageRecord.Builder builder = (WiFiUsageRecord.Builder) RecordFactory.createBuilder(33);
		builder.setReceivedBytes(demeterUsageHelper.getWifiSessionRx())
		       .setTransferredBytes(demeterUsageHelper.getWifiSessionTx());
		
		return builder.build();
	}
	
	/**
	 * Copies every VpnRecordContext field, with mStartTimStamp and mEndTimeStamp as the record's
	 * timestamps.
	 */
	static VpnRecord buildVpnRecord(VpnRecordContext vpnRecordContext) {
		
		VpnRecord.Builder builder = (VpnRecord.Builder) RecordFactory.createBuilder(34);
		builder.setHostName(vpnRecordContext.mHostName)
		       .setTunnelName(vpnRecordContext.mTunnelName)
		       .setProvider(vpnRecordContext.mProvider)
		       .setConnectionSuccess(vpnRecordContext.mIsConnectionSuccess)
		       .setFailureReason(vpnRecordContext.mFailureReason)
		       .setConnectionSource(vpnRecordContext.mConnectionSource)
		       .setDuration(vpnRecordContext.mDuration)
		       .setBytesRx(vpnRecordContext.mBytesRx)
		       .setBytesTx(vpnRecordContext.mBytesTx)
		       .addStartTimeStamp(vpnRecordContext.mStartTimStamp)
		       .addEndTimeStamp(vpnRecordContext.mEndTimeStamp);
		
		return builder.build();
	}
	
	/**
	 * Null in gives null out; a non-null list, even an empty one, gives the possibly empty result
	 * of buildNetworkRecordList.
	 */
	private static List<NetworkRecord> getNetworkRecordList(List<WiFiNetwork> networkList) {
		List<NetworkRecord> networkRecordList = null;
		if(networkList != null) {
			networkRecordList = buildNetworkRecordList(networkList);
		}
		return networkRecordList;
	}
	
	/**
	 * Reads the networks held by the NetworkService instance for this context; returns null when
	 * there is no collection or it yields a null network list.
	 */
	public static List<NetworkRecord> getNetworkRecordList(Context context) {
		
		List<NetworkRecord> networkRecordList = null;
		NetworkCollection networkColl = NetworkService.getInstance(context).getNetworkCollection();
		
		if(networkColl != null) {
			List<WiFiNetwork> networkList = networkColl.getAllNetworks();
			networkRecordList = getNetworkRecordList(networkList);
		}
		return networkRecordList;
	}
	
	/**
	 * Returns "" only when the accumulator is null; otherwise whatever getValue returns for
	 * "connectionStatusCode".
	 */
	public static String getConnStatusCode(OMAccumulator accumulator) {
		
		String connStatusCode = "";
		if(accumulator != null) {
			connStatusCode = accumulator.getValue("connectionStatusCode");
		}
		return connStatusCode;
	}
	
	/**
	 * Produces a record only when getThemisResponse leaves at least one response; the JSON goes in
	 * as a string with the given start and end times. A missing builder is logged, while having no
	 * remaining responses gives null silently.
	 */
	public static KronosResponseRecord buildKronsRecord(List<ThemisAPResponse> themisAPResponseList, long startTime, long endTime) {
		KronosResponseRecord record = null;
		KronosResponseRecord.Builder builder = (KronosResponseRecord.Builder) RecordFactory.createBuilder(28);
		// Computed before the builder check, so the response list is walked even when no builder
		// is available.
		JSONObject themisResponse = getThemisResponse(themisAPResponseList);
		if (builder != null) {
            if (themisResponse != null) {
                builder.addStartTimeStamp(startTime).addEndTimeStamp(endTime);
                record = builder.addResponse(themisResponse.toString())
                        .build();
            }
        }
		else {
			Log.e(TAG, "builder cannot be null");
		}
		return record;
	}
	
	/**
	 * Collects each non-null response whose source is not CACHE into a JSON array and wraps it as
	 * {"aps": [...]}. Example: three responses of which one is null and one is from CACHE give a
	 * one-element array; when none remain it returns null. The list must be non-null, and a
	 * JSONException is logged rather than thrown.
	 */
	private static JSONObject getThemisResponse(List<ThemisAPResponse> themisAPResponseList) {
		JSONObject obj = null;
		try {
			JSONArray themisResponse = new JSONArray();
			for(ThemisAPResponse response : themisAPResponseList) {
				if (response != null && response.getSource() != ThemisAPResponse.Source.CACHE) {
					themisResponse.put(response.getJsonObject());
				}
			}
			if(themisResponse.length() > 0) {
				obj = new JSONObject();
				obj.put("aps", themisResponse);
			}
		}
		catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return obj;
	}
}
