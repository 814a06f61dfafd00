/*
 * Builds Wi-Fi connection quality records from a tree of accumulator nodes and hands them to the
 * SQM data collector. createWifiStartRecord clears the shared mSqmWifiRecord, fills
 * connection-level fields and replays the stored traces into mDiagnosticsRecord. It then writes
 * one record per authentication attempt, or a single record when there is no Authentication node,
 * and empties the diagnostics after each write. The stop paths reuse formatWifiStopRecord: one
 * overwrites the shared record without clearing it and writes it, the other formats a fresh record
 * and returns its text.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.util.Base64;

import com.sollevel.R;
import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.sqm.ISQMDiagnosticsHelper;
import com.sollevel.sqm.SQMDataCollector;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Trace callbacks from the ISQMDiagnosticsHelper interface are forwarded into mDiagnosticsRecord,
 * and record building reads those traces back when attaching connectionDiagnostics.
 */
class SQMConnectionRecordWriter implements ISQMDiagnosticsHelper
{
	private static final String TAG = "SMC.SQMConnectionRecordWriter";
	private static final String CDataStart = "<![CDATA[";
	private static final String CDataEnd   = "]]>";
    /**
     * Collects traces between writes; writeWifiStartRecord clears it after every start record, so
     * each written record carries only the traces added since the previous write.
     */
    private SQMDiagnosticsRecord mDiagnosticsRecord;
	private Context mContext;
	
	/**
	 * The single record shared by the start and stop paths; only addCommonFields clears it.
	 */
	private SQMWifiConnectionRecord mSqmWifiRecord;	
	
    SQMConnectionRecordWriter(Context context)
    {   	
    	mDiagnosticsRecord = new SQMDiagnosticsRecord(); 
    	mSqmWifiRecord = new SQMWifiConnectionRecord();
    	mContext = context;
    }
    
    @Override
    public void addAuthDiscoveryAttemptTrace(String url, String resp)
    {
    	mDiagnosticsRecord.addAuthDiscoveryAttemptTrace(url, resp);
    }
    
    @Override
    public void addAuthLoginPollTrace(String url, String resp)
    {
    	mDiagnosticsRecord.addAuthLoginPollTrace(url, resp);
    }
    
    @Override
    public void addErrorTrace(String code, String detail)
    {
    	mDiagnosticsRecord.addErrorTrace(code, detail);
    }
    
    /**
     * The pre- or post-auth choice uses the connection manager's state at call time, including
     * when old traces are replayed from an accumulator. If Wi-Fi is neither connected, awaiting
     * login nor logging in, the trace is dropped.
     */
    @Override
    public void addAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean ProxyUsed)
    {
    	ConnectionManagerSM connectionManagerSM = ConnectionManagerSM.getInstance(mContext);
    	
    	if(connectionManagerSM.isWifiConnected())
    		addPostAuthAmIOnTrace(url, userAgent, responseData, statusCode, ProxyUsed);
    	else if(connectionManagerSM.isWifiRequiresLogin() || connectionManagerSM.isLoggingIn())
    		addPreAuthAmIOnTrace(url, userAgent, responseData, statusCode, ProxyUsed);
    }
    
    @Override
    public void setGisReplyMessage(String gisReplyMessage) {
    	String msg = addCDataTags(gisReplyMessage);		
	
		mSqmWifiRecord.setAttribute("gisReplyMessage", msg);
    }

	private void addAcquiringIPTrace(String nic, String dns, String dhcp, String gateway)
    {
    	mDiagnosticsRecord.addAcquiringIPTrace(nic, dns, dhcp, gateway); 
    }
    
    /**
     * Wraps the text in CDATA sections, splitting at each "]]>" so the terminator never occurs
     * inside one section. For "a]]>b", index is 1, so the first section holds "a]" and the rest is
     * "]>b", giving "<![CDATA[a]]]><![CDATA[]>b]]>", which parses back to "a]]>b". Empty input
     * returns an empty string.
     */
    private String addCDataTags(String diag)
    {
    	ArrayList<String> tempList = new ArrayList<String>();
    	String res = "";
    	String temp;
    	int index;
    	
    	temp = diag;
    	// Need to add CD Tags to any string with ']]>' in it
    	
    	while (true) { 
    		index = temp.indexOf("]]>");
    		if (index < 0) { 
    			break;
    		}
    		// Split the ']]>' across two CDATA sections so it never appears inside one
    		tempList.add(CDataStart + temp.substring(0,index+1) + CDataEnd);
    		temp = temp.substring(index+1);
    	}
    	// After any split the remainder starts with "]>", so it is never empty at this point; only
    	// a string with no "]]>" at all can skip this branch, and only if it is empty.
    	if (temp.length() > 0) { 
    		tempList.add(CDataStart + temp + CDataEnd);
    	}
    	StringBuilder tmpBuilder = new StringBuilder();
    	
    	for(String s: tempList) {
    		tmpBuilder.append(s);
    	}
    	res = tmpBuilder.toString();
    	return res;
    }
    
    private void addPostAuthAmIOnTrace(String url, String userAgent, String resp, int httpStatus, boolean proxyused)
    {
    	mDiagnosticsRecord.addPostAuthAmIOnTrace(url, userAgent, resp, httpStatus, proxyused);
    }
    
    private void addPreAuthAmIOnTrace(String url, String userAgent, String resp, int httpStatus, boolean proxyused)
    {
    	mDiagnosticsRecord.addPreAuthAmIOnTrace(url, userAgent, resp, httpStatus, proxyused); 
    }
    
	/**
	 * Does nothing beyond logging when the accumulator is null. The record type only changes the
	 * status of the last authentication attempt when it is CANCEL.
	 */
	void createWifiStartRecord(OMAccumulator accumulator, WiFiNetwork network, SQMHelper.SQMRecordType recordType, String location, String source) {	
		if (accumulator == null) {
			Log.e(TAG, "Accumulator is null!");
			return;
		}
		
		// Must run first because it clears the record; every later setAttribute builds on that
		// cleared state.
		addCommonFields(mSqmWifiRecord, accumulator);
		addNetworkInfoFields(mSqmWifiRecord, accumulator, network);
		mSqmWifiRecord.setAttribute("connectReason", accumulator.getValue("connectReason"));
		
		mSqmWifiRecord.setAttribute("locClass", accumulator.getValue("locClass"));
		mSqmWifiRecord.setAttribute("baseSessionId", accumulator.getValue("baseSessionId"));
		// Start records use index 0; formatWifiStopRecord sets index 1.
		mSqmWifiRecord.setAttribute("index", "0");
		addLocationFields(mSqmWifiRecord, location, source);
		addWiFiDetailsFields(mSqmWifiRecord, accumulator);
		// These connection-level session, status and end time values are the baseline;
		// addAuthFields replaces them for each authentication attempt.
		mSqmWifiRecord.setAttribute("sessionId", accumulator.getValue("baseSessionId"));
		mSqmWifiRecord.setAttribute("connectionStatus", accumulator.getValue("connectionStatus"));
		mSqmWifiRecord.setAttribute("connectionStatusCode", accumulator.getValue("connectionStatusCode"));
		mSqmWifiRecord.setAttribute("endTime", accumulator.getValue("ConnectionEndTime"));
		// Connection-level traces are loaded before the attempts are processed. Only the first
		// written record includes them, because writeWifiStartRecord clears the diagnostics after
		// each write.
		addAcquiringIPTrace(accumulator);
		addAmIOnTrace(accumulator);
		addAuthTrace(accumulator);
		
		OMAccumulator authNode = accumulator.getAccumulator("Authentication");
		
		
		if(authNode != null)
		{
			List<AbstractAccumulator> authAttempts = authNode.getList();
			
			// Nothing is cleared between attempts. Each write reflects the fields of the current
			// attempt on top of whatever earlier attempts and the connection-level pass set.
			for(Iterator<AbstractAccumulator> iterator = authAttempts.iterator(); iterator.hasNext();)
			{
				OMAccumulator acc = (OMAccumulator)iterator.next();
				addAuthData(accumulator, mSqmWifiRecord, acc);
				// Only the final attempt of a cancelled connection is overridden. Its status
				// becomes "0", its code 23003, and its end time the connection's end time rather
				// than the attempt's.
				if(recordType == SQMHelper.SQMRecordType.CANCEL && !iterator.hasNext())
				{
					mSqmWifiRecord.setAttribute("connectionStatus", "0");
					mSqmWifiRecord.setAttribute("connectionStatusCode", String.valueOf(23003));
					mSqmWifiRecord.setAttribute("endTime", accumulator.getValue("ConnectionEndTime"));
			
				}
				
				writeWifiStartRecord(mSqmWifiRecord);
			}
		}
		else 
		{
			// Without authentication attempts, diagnostics are attached only when an error trace
			// exists. Otherwise connectionDiagnostics keeps whatever value the cleared record
			// holds.
			if (mDiagnosticsRecord.hasError())
	        {
	        	String diag = mDiagnosticsRecord.toString();
	        	if (diag.length() > 0) { 
	        		mSqmWifiRecord.setAttribute("connectionDiagnostics", diag);
	        	}
	        }			
			writeWifiStartRecord(mSqmWifiRecord);
		}
	}
	
	
	/**
	 * Clears the record before setting the shared start fields. The timestamp comes from user
	 * preferences and the company and profile IDs from Config, not from the accumulator.
	 */
	private void addCommonFields(SQMConnectionRecord record, OMAccumulator accumulator){
		record.clear();
		
		 Config config = Config.getInstance(mContext);
		 String timestamp = UserPref.getInstance(mContext).getClientIDTimestamp();
		 
		 record.setAttribute("stage", "start");
		record.setAttribute("startTime", accumulator.getValue("ConnectionStartTime"));
		record.setAttribute("clientId", accumulator.getValue("clientId"));
		record.setAttribute("sdkVersion", accumulator.getValue("sdkVersion"));
		record.setAttribute("userId", accumulator.getValue("userId"));
		record.setAttribute("timestamp", timestamp);
		record.setAttribute("companyid", config.getCompanyID());
		record.setAttribute("profileId", config.getProfileID());
	}
	
	/**
	 * If the NetworkInfo node is missing, none of these fields are set and no link trace is added,
	 * including the fields taken from the network argument.
	 */
	private void addNetworkInfoFields(SQMWifiConnectionRecord sqmWifiRecord, OMAccumulator accumulator, WiFiNetwork network){
		OMAccumulator networkInfoAccumulator = accumulator.getAccumulator("NetworkInfo");
		if (networkInfoAccumulator == null) {
			Log.e(TAG, "NetworkInfoAccumulator is null!");
			return;
		}
		sqmWifiRecord.setAttribute("clientMacAddress", networkInfoAccumulator.getValue("clientMacAddress"));
		sqmWifiRecord.setAttribute("accessPointMacAddress", network.mBssid);
    	sqmWifiRecord.setAttribute("securityMode", networkInfoAccumulator.getValue("securityMode"));
    	sqmWifiRecord.setAttribute("ssid", networkInfoAccumulator.getValue("ssid"));
    	sqmWifiRecord.setAttribute("signalStrength", Integer.toString(network.getSignalLevel()));
    	String ssid = networkInfoAccumulator.getValue("ssid");
    	// Adds the link trace to the diagnostics as well, so it goes into the first record's
    	// connectionDiagnostics whenever an error makes them attached.
    	mDiagnosticsRecord.addLinkTrace(ssid, network.getSignalLevel(),
    			networkInfoAccumulator.getValue("securityMode"), network.mBssid);
    	sqmWifiRecord.setAttribute("accessProcedure", networkInfoAccumulator.getValue("accessProcedure"));
    	sqmWifiRecord.setAttribute("authMethod", networkInfoAccumulator.getValue("authMethod"));
    	sqmWifiRecord.setAttribute("directoryId", networkInfoAccumulator.getValue("directoryId"));
		
	}
	
	private void addLocationFields(SQMWifiConnectionRecord sqmWifiRecord, String location, String source){
		sqmWifiRecord.setAttribute("latlong", location);
    	sqmWifiRecord.setAttribute("source", source);
	}


	/**
	 * Returns true only when a context is given and the production_build boolean resource is
	 * false.
	 */
	private static boolean isDebugBuild(Context context)
	{
		return context != null && !context.getResources().getBoolean(R.bool.production_build);
	}

	
	private void addWiFiDetailsFields(SQMWifiConnectionRecord sqmWifiRecord, OMAccumulator accumulator){
		sqmWifiRecord.setAttribute("linkSpeed", accumulator.getValue("linkSpeed"));
		sqmWifiRecord.setAttribute("frequency", accumulator.getValue("frequency"));
	}
	
	private void addAcquiringIPTrace(OMAccumulator accumulator){
		// Each non-null DHCPInfo child becomes one acquiring-IP trace; only DNS1 is passed as the
		// DNS value.
		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("DHCPInfo");
		if (accumulators == null)
			return;
		
		for (OMAccumulator acc: accumulators) {
			if (acc != null) {
				String nic = acc.getValue("NIC");
				String dns = acc.getValue("DNS1");
				String dhcp = acc.getValue("DHCP");
				String gateway = acc.getValue("Gateway");
				addAcquiringIPTrace(nic, dns, dhcp, gateway);	
			}
		}		
	}
	
	private void addAmIOnTrace(OMAccumulator accumulator){
		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("AmIOnTrace");
		if (accumulators == null)
			return;
		
		for (OMAccumulator acc: accumulators) {
			if (acc != null) {
				String url = acc.getValue("URL");
				String userAgent = acc.getValue("UserAgent");
				String resp = acc.getValue("ResponseData");
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// StatusCode. Nothing here catches it, so it leaves createWifiStartRecord before
				// any record is written. Boolean.parseBoolean yields true only for "true",
				// ignoring case.
				int httpStatus = Integer.parseInt(acc.getValue("StatusCode"));
				boolean proxyUsed = Boolean.parseBoolean(acc.getValue("ProxyUsed"));
				
				addAmIOnTrace(url, userAgent, resp, httpStatus, proxyUsed);
			}
		}				
	}
	
	private void addAuthTrace(OMAccumulator accumulator){
		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("AuthTrace");
		if (accumulators == null)
			return;
		
		for (OMAccumulator acc: accumulators) {
			if (acc != null) {
				String authMethod = acc.getValue("AuthMethod");
				String dirId = acc.getValue("DirID");
				String userAgent = acc.getValue("UserAgent");
				addAuthenticationTrace(authMethod, dirId, userAgent);					
			}
		}							
	}
	
	private void addAuthenticationTrace(String protocol, String dirId, String userAgent)
    {
    	mDiagnosticsRecord.addAuthenticationTrace(protocol, dirId, userAgent);
    }
	
	/**
	 * Any exception is caught and logged, so one bad attempt can leave the record partly updated;
	 * the caller still writes it.
	 */
	private void addAuthData(OMAccumulator accumulator, SQMWifiConnectionRecord sqmWifiRecord, AbstractAccumulator acc){
		try{
			// The instanceof test also rejects null.
			if (acc != null && acc instanceof OMAccumulator) {			
				OMAccumulator authAcc = (OMAccumulator) acc;
				addAuthFields(sqmWifiRecord, authAcc, accumulator);
				addAuthLoginURLTrace(authAcc);
				addAuthLoginPollTrace(authAcc);
				addAuthTrace(authAcc);
				addErrorTrace(authAcc);
				// Diagnostics are attached only when an error trace exists. Otherwise the field is
				// emptied so no earlier attempt's connectionDiagnostics remain.
				if (mDiagnosticsRecord.hasError())
		        {
		        	String diag = mDiagnosticsRecord.toString();
		        	if (diag.length() > 0) { 
		        		sqmWifiRecord.setAttribute("connectionDiagnostics", diag);
		        	}
		        }
				else
					sqmWifiRecord.setAttribute("connectionDiagnostics", "");
			} else {
				Log.e(TAG, "Invalid AuthAccumulator");
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	
	/**
	 * Optional fields are set to an empty string rather than skipped, so a value from an earlier
	 * attempt is not carried into a later attempt's record.
	 */
	private void addAuthFields(SQMWifiConnectionRecord sqmWifiRecord, OMAccumulator authAcc, OMAccumulator connAcc){		
		addNwRecordInfo(sqmWifiRecord, authAcc);    	
    	sqmWifiRecord.setAttribute("connectionStatus", authAcc.getValue("connectionStatus"));
    	
    	String connectionStatusCode = getConnectionStatusCode(authAcc, connAcc);
    	
    	sqmWifiRecord.setAttribute("connectionStatusCode", connectionStatusCode);
    	sqmWifiRecord.setAttribute("endTime", authAcc.getValue("ConnectionEndTime"));
	
    	// The login URL is stored Base64-encoded, never as plain text.
    	String loginURL = authAcc.getValue("loginUrl");  	
    	if(!StringUtil.isNullOrEmpty(loginURL))
    		sqmWifiRecord.setAttribute("loginUrl", encodeURL(loginURL));
    	else
    		sqmWifiRecord.setAttribute("loginUrl", "");
    	

    	
    	String locationID = authAcc.getValue("locationId");
    	if(!StringUtil.isNullOrEmpty(locationID))
    		sqmWifiRecord.setAttribute("locationId", locationID);
    	else
    		sqmWifiRecord.setAttribute("locationId", "");
    	
    	
    	String locationDescription = authAcc.getValue("locationDescription");
    	if(!StringUtil.isNullOrEmpty(locationDescription))
    		sqmWifiRecord.setAttribute("locationDescription", locationDescription);
    	else
    		sqmWifiRecord.setAttribute("locationDescription", "");
    	
    	
    	// The NAIString value is published under the loginString attribute.
    	String naiString = authAcc.getValue("NAIString");
    	if(!StringUtil.isNullOrEmpty(naiString))
    		sqmWifiRecord.setAttribute("loginString", naiString);
    	else
    		sqmWifiRecord.setAttribute("loginString", "");
    	
    	sqmWifiRecord.setAttribute("sessionId", authAcc.getValue("sessionId"));
	}
	
	private void addNwRecordInfo(SQMWifiConnectionRecord sqmWifiRecord, OMAccumulator accumulator){
		sqmWifiRecord.setAttribute("accessProcedure", accumulator.getValue("accessProcedure"));    	
        sqmWifiRecord.setAttribute("authMethod",accumulator.getValue("authMethod"));    	
        sqmWifiRecord.setAttribute("directoryId",accumulator.getValue("directoryId"));	    
	}
	
	/**
	 * If the connection accumulator has a non-empty PreAuthBlacklistStatusCode, every attempt
	 * reports that code. Otherwise each attempt reports its own connectionStatusCode.
	 */
	private String getConnectionStatusCode(OMAccumulator authAcc, OMAccumulator connAcc){
		// A pre-auth blacklist status code takes precedence over the auth attempt's own code
		String preAuthBlacklistStatusCode = connAcc.getValue("PreAuthBlacklistStatusCode");
		if(StringUtil.isNullOrEmpty(preAuthBlacklistStatusCode))
			preAuthBlacklistStatusCode = authAcc.getValue("connectionStatusCode");
		
		return preAuthBlacklistStatusCode;		    			
	}
		
	/**
	 * Encodes the default-charset bytes with NO_WRAP, so the result has no line breaks. A null URL
	 * is encoded as the literal text "<null>".
	 */
	private static String encodeURL(String url)
    {
		if (url == null)
			url = "<null>";

		return Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
    }
	
	private void addAuthLoginURLTrace(OMAccumulator accumulator) {
		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("AuthLoginURLTrace");
		if (accumulators == null)
			return;
		
		for (OMAccumulator acc: accumulators) {
			if (acc != null) {
				String url = acc.getValue("URL");
				addAuthLoginUrlTrace(url);
			}
		}											
	}
	
	/**
	 * The body is empty, so login URLs replayed by addAuthLoginURLTrace do not reach the
	 * diagnostics record.
	 */
	@Override
	public void addAuthLoginUrlTrace(String loginURL) {
	}
	
	private void addAuthLoginPollTrace(OMAccumulator accumulator) {
		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("AuthLoginPollTrace");
		if (accumulators == null)
			return;
		
		for (OMAccumulator acc: accumulators) {
			if (acc != null) {
				String url = acc.getValue("URL");
				String resp = acc.getValue("Resp");
				addAuthLoginPollTrace(url, resp);
			}
		}											
	}
	
	private void addErrorTrace(OMAccumulator accumulator) {
		List<OMAccumulator> accumulators = accumulator.getAllAccumulators("ErrorTrace");
		if (accumulators == null)
			return;
		
		for (OMAccumulator acc: accumulators) {
			if (acc != null) {
				String code = acc.getValue("Code");
				String detail = acc.getValue("Detail");
				addErrorTrace(code, detail);
			}
		}											
	}
	
	/**
	 * Clearing after the write ensures the next attempt's record starts with no traces from this
	 * one.
	 */
	private void writeWifiStartRecord(SQMWifiConnectionRecord sqmWifiRecord){
		writeWifiRecord(sqmWifiRecord);
		mDiagnosticsRecord.clearRecords();
	}
	
	/**
	 * The record type and subtype are set on every write, so they survive a clear of the record.
	 */
	private void writeWifiRecord(SQMWifiConnectionRecord sqmWifiRecord){
		SQMDataCollector sqmCollector = SQMDataCollector.getInstance(mContext);
		sqmWifiRecord.setRecType("connection");
    	sqmWifiRecord.setSubRecType("wifi");
    	sqmCollector.writeSQMRecord(sqmWifiRecord);
	}
	
	/**
	 * Sends an already formatted record to the collector together with the shared record, after
	 * setting the connection and Wi-Fi record types on it.
	 */
	void createWifiStopRecord(String formattedRecord)
	{
		SQMDataCollector sqmCollector = SQMDataCollector.getInstance(mContext);
		
		mSqmWifiRecord.setRecType("connection");
    	mSqmWifiRecord.setSubRecType("wifi");
    	sqmCollector.writeSQMRecord(mSqmWifiRecord, formattedRecord);		  
	}

	/**
	 * Formats into the shared record without clearing it. Attributes from the last start record
	 * that the stop formatting does not set are still present when it is written.
	 */
	void createWifiStopRecord(int disconnectReasonCode, OMAccumulator accumulator, WiFiNetwork network, double bytesTx, double bytesRx)
	{
		if (accumulator == null) {
			Log.e(TAG, "Accumulator is null!");
			return;
		}
		formatWifiStopRecord(disconnectReasonCode, accumulator, network, mSqmWifiRecord, bytesTx, bytesRx);
		writeWifiRecord(mSqmWifiRecord);
	}
	
	/**
	 * Stop records use index 1. Missing disconnect start or end times fall back to the current
	 * time. SSID is set only when the NetworkInfo node exists, while network is always
	 * dereferenced.
	 */
	private void formatWifiStopRecord(int disconnectReasonCode, OMAccumulator accumulator, WiFiNetwork network, SQMWifiConnectionRecord sqmWifiRecord, double bytesTx, double bytesRx){
		OMAccumulator wifiInfoAccumulator = accumulator.getAccumulator("NetworkInfo");
    	if(wifiInfoAccumulator != null)
    		sqmWifiRecord.setAttribute("ssid", wifiInfoAccumulator.getValue("ssid"));
    	sqmWifiRecord.setAttribute("clientId", accumulator.getValue("clientId"));
    	String timestamp = UserPref.getInstance(mContext).getClientIDTimestamp();
    	sqmWifiRecord.setAttribute("timestamp", timestamp);
    	sqmWifiRecord.setAttribute("companyid", Config.getInstance(mContext).getCompanyID());
    	sqmWifiRecord.setAttribute("stage", "stop");
    	sqmWifiRecord.setAttribute("sdkVersion", accumulator.getValue("sdkVersion"));	    	
    	String disconnectStartTime = accumulator.getValue("DisconnectStartTime");
    	if (StringUtil.isNullOrEmpty(disconnectStartTime)) {
    		disconnectStartTime = TimeUtil.getCurrentTime();
    	}
    	sqmWifiRecord.setAttribute("startTime", disconnectStartTime);
		
		// get session ID
		addSessionID(accumulator, sqmWifiRecord);
    	
    	sqmWifiRecord.setAttribute("accessPointMacAddress", network.mBssid);
    	sqmWifiRecord.setAttribute("disconnectReasonCode", String.format("%d",disconnectReasonCode));
    	sqmWifiRecord.setAttribute("signalStrength", Integer.toString(network.getSignalLevel()));
    	// The byte counts are truncated toward zero, for example 1234.9 becomes "1234". By Java's
    	// double-to-int conversion, values beyond int range become Integer.MAX_VALUE, and NaN
    	// becomes 0.
    	sqmWifiRecord.setAttribute("uploadedBytes",String.valueOf(Double.valueOf(bytesTx).intValue()));
    	sqmWifiRecord.setAttribute("downloadedBytes",String.valueOf(Double.valueOf(bytesRx).intValue()));    	
    	String disconnectEndTime = accumulator.getValue("DisconnectEndTime");
    	if (StringUtil.isNullOrEmpty(disconnectEndTime)) {
    		disconnectEndTime = TimeUtil.getCurrentTime();
    	}
		sqmWifiRecord.setAttribute("endTime", disconnectEndTime);
    	sqmWifiRecord.setAttribute("index", "1");
	}

	/**
	 * The session ID comes from the last authentication attempt, falling back to baseSessionId
	 * when there is no Authentication node. Any exception is logged, and then neither attribute is
	 * set.
	 */
	private void addSessionID(OMAccumulator accumulator, SQMWifiConnectionRecord sqmWifiRecord) {
		try {
			String baseSessionID = accumulator.getValue("baseSessionId");
			String sessionID = baseSessionID;
			OMAccumulator authNode = accumulator.getAccumulator("Authentication");
			if(authNode != null)
			{
				List<AbstractAccumulator> authAttempts = authNode.getList();
				// An empty attempt list makes this index -1; the resulting exception is caught
				// below and both session attributes are skipped.
				AbstractAccumulator acc = authAttempts.get(authNode.getList().size() - 1);
	
				if (acc != null && acc instanceof OMAccumulator) {
					OMAccumulator authAcc = (OMAccumulator) acc;
					sessionID = authAcc.getValue("sessionId");
				} else {
					Log.e(TAG, "Invalid data inside AuthAccumulator");
				}
			}
			sqmWifiRecord.setAttribute("sessionId", sessionID);
			sqmWifiRecord.setAttribute("baseSessionId", baseSessionID);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Formats into a new record so the shared one is untouched, and returns its formatted text, or
	 * null when the accumulator is null. Nothing is written to the collector here.
	 */
	String getWifiStopRecord(int disconnectReasonCode, OMAccumulator accumulator, WiFiNetwork network, double bytesTx, double bytesRx) {
		SQMWifiConnectionRecord sqmWifiRecord = new SQMWifiConnectionRecord(); // creating temporary object so we don't clear out the internal field
		String result;
		if (accumulator == null) {
			Log.e(TAG, "Accumulator is null!");
			result = null;
		} else {
			formatWifiStopRecord(disconnectReasonCode, accumulator, network, sqmWifiRecord, bytesTx, bytesRx);
			result = sqmWifiRecord.getFormattedRecord(mContext);
		}
		return result;
	}
}
