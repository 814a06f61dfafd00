/*
 * Holds the string constants shared by the SQM filters, plus helpers that map a record type to its
 * root element name and subtype, pull a field name out of a backslash-separated path, and hash a
 * value. getElementNameFromXPath builds on the two mapping helpers. It checks the path's first
 * node against the root element and, for some record types, its second node against the subtype,
 * before returning the last node. Type and subtype matching ignores case.
 */
package com.sollevel.sqmfilters;

import android.util.Base64;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * This class exposes various utility methods required by the SqmFilters
 */
public class SqmFilterUtil 
{	
	private static final String TAG = "SqmFilterUtil";
	
	public static final String RECORD_TYPE_DIAG = "diag";
	public static final String RECORD_TYPE_CLIENT = "client";
	public static final String RECORD_TYPE_CONNECTION = "connection";
	public static final String RECORD_TYPE_USAGE = "usage";
	public static final String RECORD_TYPE_APPLICATION = "application";
	public static final String RECORD_TYPE_USERACCEPTANCE = "useracceptance";
	public static final String RECORD_TYPE_CONNECTIONQUALITY = "connectionQuality";
	public static final String RECORD_TYPE_DEVICE = "device";
	
	public static final String DEVICE_ETHERNET = "ethernetdevice";
	public static final String DEVICE_WIFI = "wifidevice";
	public static final String DEVICE_DIAL = "dialdevice";
	public static final String DEVICE_DSL = "dsldevice";
	public static final String DEVICE_MOBILEDATA = "mobiledevice";
	
	public static final String MEDIA_TYPE_ETHERNET = "ethernet";
	public static final String MEDIA_TYPE_WIFI = "wifi";
	public static final String MEDIA_TYPE_DIAL = "dial";
	public static final String MEDIA_TYPE_DSL = "dsl";
	public static final String MEDIA_TYPE_MOBILEDATA = "mobile";
	
	public static final String FILTER_TYPE_DISCARD = "discard";
	public static final String FILTER_TYPE_REPLACE = "replace";
	
	/**
	 * Data source types
	 */
	public static final String DATA_SOURCE_TYPE_OM = "om";
	public static final String DATA_SOURCE_TYPE_STATIC = "static";
	public static final String DATA_SOURCE_TYPE_SQMELEMENT = "sqmelement";
	
	/**
	 * Visibility types of a SQM field
	 */
	public static final String VISIBILITY_TYPE_ENCRYPTED = "encrypted";
	public static final String VISIBILITY_TYPE_HASHED = "hashed";
	public static final String VISIBILITY_TYPE_PLAIN = "plain";
	
	
	/**
	 *  Connection Record supports the following subtypes
	 */
	public static final String CONNECTIONRECORD_ETHERNET = "ethernet";
	public static final String CONNECTIONRECORD_WIFI = "wifi";
	public static final String CONNECTIONRECORD_DIAL = "dial";
	public static final String CONNECTIONRECORD_DSL = "dsl";
	public static final String CONNECTIONRECORD_MOBILEDATA = "mobile";
	
	/**
	 * Application types
	 */
	public static final String APP_TYPE_ROP = "rop";
	public static final String APP_TYPE_VPN = "vpn";
	
	/**
	 * root name of the records 
	 */
	public static final String CLIENT_RECORD_ROOT = "client";
	public static final String CONNECTION_RECORD_ROOT = "connection";
	public static final String USAGE_RECORD_ROOT = "usage";
	/**
	 * Unlike the other roots, the application record's root is sqmlist rather than its type name.
	 */
	public static final String APPLICATION_RECORD_ROOT = "sqmlist";
	public static final String USERACCPTANCE_RECORD_ROOT="useracceptance";   
	public static final String CONNECTIONQUALITY_RECORD_ROOT = "connectionQuality";
	public static final String DIAG_RECORD_ROOT = "diag";
	public static final String DEVICE_RECORD_ROOT = "devicelist";
	
	/**
	 * connection criteria
	 */
	public static final String CONNECTION_CRITERIA_CLIENT_INITIATED = "clientinitiated";
	public static final String CONNECTION_CRITERIA_INHERITED = "inherited";
	
	/**
	 * provisioner criteria
	 */
	public static final String PROVISONER_CRITERIA_PROVISIONED = "provisioned";
	public static final String PROVISONER_CRITERIA_PERSONAL = "personal";
	public static final String PROVISONER_CRITERIA_UNKNOWN = "unknown";
	
	public static final String NODE_GEOLOCATION = "geoLocation";

	/**
	 * constants for node names
	 */
	public static final String DIRECTORY_ID = "directoryId";
	
	/**
	 * Enum names double as type strings: getRecordTypeRootElement and getRecordSubType compare
	 * input against toString(), which returns the constant's name, such as userAcceptance.
	 */
	public static enum RecordType {
		application, 
		client, 
		connection, 
		device,
		usage,
		userAcceptance
		
	}
    
	public static enum RuleType {
		replace, 
		discard
	}
    
	public static enum VisibilityType {
		encrypted, 
		plain,
		OMhashed
	}	
	
	/**
	 * Returns the root element of the SQM record
	 */
    public static String getRecordTypeRootElement(String recordType)
    { 	
    	// Matching ignores case: CONNECTION gives connection and Application gives sqmlist. Null,
    	// empty or unmatched types such as device or usage give null.
    	String rootElement = null;
    	
    	if(!StringUtil.isNullOrEmpty(recordType))
    	{
	    	if(recordType.equalsIgnoreCase(RecordType.client.toString()))
				rootElement = CLIENT_RECORD_ROOT;
			else if(recordType.equalsIgnoreCase(RecordType.connection.toString()))
				rootElement =  CONNECTION_RECORD_ROOT;
			else if(recordType.equalsIgnoreCase(RecordType.application.toString()))
				rootElement = APPLICATION_RECORD_ROOT;
			else if(recordType.equalsIgnoreCase(RecordType.userAcceptance.toString()))
				rootElement = USERACCPTANCE_RECORD_ROOT;
			else if(recordType.equalsIgnoreCase(RECORD_TYPE_CONNECTIONQUALITY))
				rootElement = CONNECTIONQUALITY_RECORD_ROOT;
			else if(recordType.equalsIgnoreCase(RECORD_TYPE_DIAG))
				rootElement = DIAG_RECORD_ROOT;
    	}
		return rootElement;
    }
    
    /**
     * Only connection records yield a subtype here. wifi or mobile, in any case, come back in the
     * constant's lower-case spelling, so WiFi gives wifi. Every other combination gives null,
     * including the empty application and userAcceptance branches.
     */
    public static String getRecordSubType(String recordType, String subType)
	{
		String type = null;
		
		if(!StringUtil.isNullOrEmpty(recordType) && !StringUtil.isNullOrEmpty(subType))
		{
			if(recordType.equalsIgnoreCase(RecordType.connection.toString()))
			{
				if(subType.equalsIgnoreCase(CONNECTIONRECORD_WIFI))
					type = CONNECTIONRECORD_WIFI;
				else if(subType.equalsIgnoreCase(CONNECTIONRECORD_MOBILEDATA))
					type = CONNECTIONRECORD_MOBILEDATA;
			}
			else if(recordType.equalsIgnoreCase(RecordType.application.toString()))
			{
				
			}
			else if(recordType.equalsIgnoreCase(RecordType.userAcceptance.toString()))
			{
				
			}
		}
		return type;
	}
    
	/**
	 * Parse the SQMFieldName string to get an input XPath return the field name.
	 */
	public static String getElementNameFromXPath(String xPathStr, String recordType, String subType)
	{
		// Example with type connection and subtype wifi: connection\wifi\ssid gives ssid,
		// connection\mobile\ssid gives null, and connection\geoLocation\lat gives lat because the
		// geolocation node is exempt.
		String fieldName = null;
		
		try
		{
			// The pattern matches one literal backslash, so each node of the path becomes one
			// array element.
			String xmlNodeParts[] = xPathStr.split("\\\\");
			boolean isWifiOrMobileRecord = false;
			
			String rootElement = getRecordTypeRootElement(recordType);
			String subTypeValue = getRecordSubType(recordType, subType);	
			
			// An empty first node, as in an empty path or one starting with a backslash, skips the
			// root check and leaves the subtype check off.
			if(!StringUtil.isNullOrEmpty(xmlNodeParts[0]))
			{
				if(!rootElement.equalsIgnoreCase(xmlNodeParts[0]))
					return fieldName;
				
				// contains tests the given type as a case-sensitive substring of the enum names,
				// so a type written Connection passes the root check above but leaves the subtype
				// check off.
				if(RecordType.connection.toString().contains(recordType) || RecordType.device.toString().contains(recordType) || RecordType.application.toString().contains(recordType))
					isWifiOrMobileRecord = true;
			}
			
			// with a subtype, the second node must match it unless it is the geolocation node
			if(isWifiOrMobileRecord && xmlNodeParts.length > 1 && !StringUtil.isNullOrEmpty(xmlNodeParts[1]) && subTypeValue != null && !subTypeValue.equalsIgnoreCase(xmlNodeParts[1])
				&& !xmlNodeParts[1].equalsIgnoreCase(NODE_GEOLOCATION))
				return fieldName;
			
			if(!StringUtil.isNullOrEmpty(xPathStr))
			{
			// With no backslash, index is -1 and the whole string is returned, so a bare root name
			// such as connection yields itself.
			int index = xPathStr.lastIndexOf('\\');
			fieldName = xPathStr.substring(index+1);
			}
		}
		catch(NullPointerException e)
		{
			// A null path or root on the way is logged and gives a null result.
			Log.e(TAG, e.getMessage());
		}
		
		return fieldName;
	}
	
	/**
	 * Hash the value with MD5 and encode it as Base64
	 */
	public static String hashData(String plainData)
	{
	try
	{
		// MD5 gives 16 bytes, which Base64 without line wrapping turns into 24 characters.
		// getBytes uses the platform default charset, and a null input throws
		// NullPointerException, which is not caught here.
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		byte[] message = plainData.getBytes();
		messageDigest.update(message, 0, message.length);
		byte[] md5digest = messageDigest.digest();
		String encodedMessage = Base64.encodeToString(md5digest, Base64.NO_WRAP);
		return encodedMessage;
	}catch(NoSuchAlgorithmException e){
        Log.e(TAG, e.getMessage());
    }
	// Reached only when MD5 is unavailable.
	return null;
	}  
}
