/*
 * Reports facts about the running device: a colon-joined string of build fields, the SDK level and
 * release, and a stable hashed device identifier. The identifier is resolved in order from an
 * in-memory cache, then stored preferences, then derived once from the Android ID and saved. So
 * later calls and restarts return the same value even when the Android ID had to be replaced by a
 * random one.
 */
package com.sollevel.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.sollevel.data.ApplicationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceInfo {
	
	public final static int FROYO_SDK_8 = 8;
	public final static int GINGERBREAD_SDK_9 = 9;
	public final static int GINGERBREAD_SDK_10 = 10;
	public final static int HONEYCOMB_SDK_11 = 11;
	public final static int HONEYCOMB_SDK_12 = 12;
	public final static int HONEYCOMB_SDK_13 = 13;
	public final static int ICE_CREAM_SANDWICH_SDK_14 = 14;
	public final static int ICE_CREAM_SANDWICH_SDK_15 = 15;
	public final static int JELLY_BEAN_SDK_16 = 16;
	public final static int JELLY_BEAN_SDK_17 = 17;
	public final static int JELLY_BEAN_SDK_18 = 18;
	public final static int KITKAT_SDK_19 = 19;
	public final static int KITKAT_WATCH_SDK_20 = 20;
	public final static int LOLIPOP_SDK_21 = 21;
	public final static int MARSHMALLOW_SDK_23 = 23;
	public final static int NOUGAT_SDK_24 = 24;
	public final static int OREO_SDK_26 = 26;
	
	public final static String FAULTY_MARSHMALLOW_RELEASE = "6.0";

	private static String TAG = "DeviceInfo";

	/**
	 * Joins eleven Build fields in a fixed order with colons; a field can itself contain a colon,
	 * so splitting the result does not reliably recover the fields.
	 */
	@SuppressWarnings("deprecation")
	public static String getDescription() {
	    String device_info = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
	                           Build.BOARD,
	                           Build.BRAND,
	                           Build.DEVICE,
	                           Build.DISPLAY,
	                           Build.HOST,
	                           Build.ID,
	                           Build.MODEL,
	                           Build.PRODUCT,
	                           Build.TAGS,
	                           Build.TYPE,
	                           Build.USER);
	    return device_info;
	}
	
	private static String cachedSecureDeviceId = "";
	
	/**
	 * Synchronized so two first-time callers cannot each derive and save a different identifier,
	 * which matters because getAndroidID can return a fresh random value on every call.
	 */
	synchronized public static String getSecuredDeviceId(Context context) {
	    String deviceId;
	    if (!StringUtil.isNullOrEmpty(cachedSecureDeviceId)) {
	        deviceId = cachedSecureDeviceId;
	    } else {
	        deviceId = ApplicationPrefs.getInstance(context).getDeviceId();
	        if (StringUtil.isNullOrEmpty(deviceId)) {
	            String androidID = getAndroidID(context);
	            // The hash input joins the Android ID, a fixed marker and the package name, so two
	            // apps on one device get different identifiers.
	            deviceId = getSHA256Encoded(androidID + "#SCA20170315r" + context.getPackageName());
	            ApplicationPrefs.getInstance(context).setDeviceId(deviceId);
	            cachedSecureDeviceId = deviceId;
	        } else {
	            cachedSecureDeviceId = deviceId;
	        }
	    }
	    return deviceId;
	}
	
	
    public static int getAndroidSdkVersion() {
    	return android.os.Build.VERSION.SDK_INT;
    }
    
    public static boolean isFaultyMarshmallowReleaseVersion(){
    	// True only for SDK 23 with release text equal to "6.0" in any case: release "6.0" gives
    	// true, while "6.0.1" on SDK 23 gives false.
    	return (DeviceInfo.getAndroidSdkVersion() == DeviceInfo.MARSHMALLOW_SDK_23 && DeviceInfo.getAndroidRelease().equalsIgnoreCase(FAULTY_MARSHMALLOW_RELEASE));
    }
    
    public static String getAndroidRelease() {
    	return android.os.Build.VERSION.RELEASE;
    }
    private static final String BAD_ANDROID_ID = "9774d56d682e549c"; //treated as missing
    
    //Used as secure identifier of a device
    static String getAndroidID(Context context) {
	    String android_id = Settings.Secure.getString(context.getContentResolver(),
		        Settings.Secure.ANDROID_ID);
	    // A null, empty or listed ID is replaced by a random UUID with its four hyphens stripped,
	    // 32 hex characters; it is not saved here, so each such call yields a new value.
	    if (StringUtil.isNullOrEmpty(android_id) || android_id.equalsIgnoreCase(BAD_ANDROID_ID)) {
	        android_id = UUID.randomUUID().toString().replace("-", "");
	    }
	    return android_id;
	}
    
    private static String getSHA256Encoded(String message_string){
    	byte[] encoded_bytes = null;
    	String encodedString = new String();
    	try {
    		MessageDigest sha256_digest = MessageDigest.getInstance("SHA-256");
    		encoded_bytes = sha256_digest.digest(message_string.getBytes());
    	} catch (NoSuchAlgorithmException e) {
    		Log.e(TAG,"getSHA256Digest: ", e.getMessage());
    	}
    	// URL-safe Base64 with no padding or line breaks: a 32-byte digest is 256 bits, 42 full
    	// six-bit characters plus one partial, so 43 characters with no trailing '='.
    	encodedString = Base64.encodeToString(encoded_bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    	return encodedString;
    }
}
