/*
 * Carries seventeen string descriptors of the device, product, profiles and carrier, plus the
 * timestamp kept by Record, and converts them to and from a flat JSON object. The constructor
 * copies each builder field once. getJSONObject writes the timestamp and every string, and
 * fromJson reads them back through a RecordFactory builder. fromJson uses the private optString
 * helper so that absent keys stay null. Because null strings are left out on write and come back
 * null on read, a record written and read again has the same present and absent fields.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, product, profile and carrier description sent under "dv". Null values are left out, as
 * org.json drops a key put with null.
 */
public class DeviceRecord extends Record
{
    private static final String TAG = "OM.DeviceRecord";

    /**
     * Any of the seventeen fields may be null. There are no setters, so they keep the values
     * copied from the builder.
     */
    private String mInstallId;
    private String mManufacturerName;
    private String mModelName;
    private String mProductName;
    private String mProductVersion;
    private String mLanguage;
    private String mOS;
    private String mOSVersion;
    private String mProfileId;
    private String mProfileVersion;
    private String mNetworkName;
    private String mMobileCarrierNumber;
    private String mSdkVersion;
    private String mApplicationId;
    private String mPreferenceProfileId;
    private String mPreferenceProfileName;
    private String mPreferenceProfileType;

    public DeviceRecord(Builder builder)
    {
        // Record's constructor receives the builder first, and the inherited timestamp written by
        // getJSONObject comes from there; the string references are then copied one by one.
        super(builder);
        mInstallId = builder.mInstallId;
        mManufacturerName = builder.mManufacturerName;
        mModelName = builder.mModelName;
        mProductName = builder.mProductName;
        mProductVersion = builder.mProductVersion;
        mLanguage = builder.mLanguage;
        mOS = builder.mOS;
        mOSVersion = builder.mOSVersion;
        mProfileId = builder.mProfileId;
        mProfileVersion = builder.mProfileVersion;
        mNetworkName = builder.mNetworkName;
        mMobileCarrierNumber = builder.mMobileCarrierNumber;
        mSdkVersion = builder.mSdkVersion;
        mApplicationId = builder.mApplicationId;
        mPreferenceProfileId = builder.mPreferenceProfileId;
        mPreferenceProfileName = builder.mPreferenceProfileName;
        mPreferenceProfileType = builder.mPreferenceProfileType;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject deviceRecord = new JSONObject();
        // If a put throws, the error is only logged and the object is returned with the keys put
        // before it, so callers never see the exception.
        try
        {
            // The timestamp is a primitive inherited from Record, so this key is always present
            // even when every string is null. A record with only an install id set writes exactly
            // two keys.
            deviceRecord.put(KeyConstants.TIMESTAMP, mTimeStamp);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.INSTALLID, mInstallId);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.MANUFACTURE_NAME, mManufacturerName);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.MODEL_NAME, mModelName);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.PRODUCT_NAME, mProductName);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.PRODUCT_VERSION, mProductVersion);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.LANGUAGE, mLanguage);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.OS, mOS);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.OSVER, mOSVersion);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.PROFILEID, mProfileId);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.PROFILE_VERSION, mProfileVersion);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.NETWORK_NAME, mNetworkName);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.MOB_NETWORK_NUM, mMobileCarrierNumber);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.SDK_VERSION, mSdkVersion);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.APPLICATION_ID, mApplicationId);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.ACTIVE_PREFERENCE_PROFILEID, mPreferenceProfileId);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.ACTIVE_PREFERENCE_PROFILE_NAME, mPreferenceProfileName);
            deviceRecord.put(KeyConstants.DeviceRecordKeys.ACTIVE_PREFERENCE_PROFILE_TYPE, mPreferenceProfileType);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return deviceRecord;
    }

    /**
     * Returns null for null input. Absent keys come back as null.
     */
    public static DeviceRecord fromJson(JSONObject deviceRecordObj)
    {
        DeviceRecord record = null;
        if (deviceRecordObj != null)
        {
            // The cast assumes RecordFactory hands back this class's Builder for DEVICE; a
            // different builder type fails here with ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(RecordType.DEVICE);
            // A missing timestamp reads as 0, as does one that optLong cannot read as a number.
            builder.addTimeStamp(deviceRecordObj.optLong(KeyConstants.TIMESTAMP));
            // Each string goes through the helper below. Example: an object holding only INSTALLID
            // "abc" yields install id "abc", sixteen null strings and timestamp 0.
            builder.addInstallId(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.INSTALLID))
                   .addManufacturerName(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.MANUFACTURE_NAME))
                   .addModelName(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.MODEL_NAME))
                   .addProductName(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.PRODUCT_NAME))
                   .addProductVersion(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.PRODUCT_VERSION))
                   .addLanguage(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.LANGUAGE))
                   .addOS(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.OS))
                   .addOSVersion(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.OSVER))
                   .addProfileId(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.PROFILEID))
                   .addProfileVersion(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.PROFILE_VERSION))
                   .addNetworkName(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.NETWORK_NAME))
                   .addMobileCarrierNumber(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.MOB_NETWORK_NUM))
                   .addSdkVersion(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.SDK_VERSION))
                   .addApplicationId(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.APPLICATION_ID))
                   .addPreferenceProfileId(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.ACTIVE_PREFERENCE_PROFILEID))
                   .addPreferenceProfileName(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.ACTIVE_PREFERENCE_PROFILE_NAME))
                   .addPreferenceProfileType(optString(deviceRecordObj, KeyConstants.DeviceRecordKeys.ACTIVE_PREFERENCE_PROFILE_TYPE));
            // Any non-null object yields a record, even an empty one, which gives all-null strings
            // and timestamp 0.
            record = builder.build();
        }
        return record;
    }

    /**
     * Returns null when the key is absent, so fromJson keeps missing values missing. A plain
     * optString would turn an absent key into an empty string, and getJSONObject would then write
     * it as a present, empty value.
     */
    private static String optString(JSONObject obj, String key)
    {
        // has is true for a present key of any type, and optString then gives the value's string
        // form, so a number such as 42 comes back as "42".
        return obj.has(key) ? obj.optString(key) : null;
    }

    /**
     * Every field starts null and changes only through its setter. The setters make no checks, so
     * empty strings and nulls are stored as given, and a null later leaves its key out of the
     * JSON.
     */
    public static class Builder extends Record.Builder
    {
        private String mInstallId;
        private String mManufacturerName;
        private String mModelName;
        private String mProductName;
        private String mProductVersion;
        private String mLanguage;
        private String mOS;
        private String mOSVersion;
        private String mProfileId;
        private String mProfileVersion;
        private String mNetworkName;
        private String mMobileCarrierNumber;
        private String mSdkVersion;
        private String mApplicationId;
        private String mPreferenceProfileId;
        private String mPreferenceProfileName;
        private String mPreferenceProfileType;

        /**
         * Setters return this so calls chain; calling one twice keeps the second value.
         */
        public Builder addInstallId(String installId)
        {
            mInstallId = installId;
            return this;
        }

        public Builder addManufacturerName(String manufacturerName)
        {
            mManufacturerName = manufacturerName;
            return this;
        }

        public Builder addModelName(String modelName)
        {
            mModelName = modelName;
            return this;
        }

        public Builder addProductName(String productName)
        {
            mProductName = productName;
            return this;
        }

        public Builder addProductVersion(String productVersion)
        {
            mProductVersion = productVersion;
            return this;
        }

        public Builder addLanguage(String language)
        {
            mLanguage = language;
            return this;
        }

        public Builder addOS(String os)
        {
            mOS = os;
            return this;
        }

        public Builder addOSVersion(String osVersion)
        {
            mOSVersion = osVersion;
            return this;
        }

        public Builder addProfileId(String profileId)
        {
            mProfileId = profileId;
            return this;
        }

        public Builder addProfileVersion(String profileVersion)
        {
            mProfileVersion = profileVersion;
            return this;
        }

        public Builder addNetworkName(String networkName)
        {
            mNetworkName = networkName;
            return this;
        }

        public Builder addMobileCarrierNumber(String mobileCarrierNumber)
        {
            mMobileCarrierNumber = mobileCarrierNumber;
            return this;
        }

        public Builder addSdkVersion(String sdkVersion)
        {
            mSdkVersion = sdkVersion;
            return this;
        }

        public Builder addApplicationId(String applicationId)
        {
            mApplicationId = applicationId;
            return this;
        }

        public Builder addPreferenceProfileId(String preferenceProfileId)
        {
            mPreferenceProfileId = preferenceProfileId;
            return this;
        }

        public Builder addPreferenceProfileName(String preferenceProfileName)
        {
            mPreferenceProfileName = preferenceProfileName;
            return this;
        }

        public Builder addPreferenceProfileType(String preferenceProfileType)
        {
            mPreferenceProfileType = preferenceProfileType;
            return this;
        }

        @Override
        public DeviceRecord build()
        {
            // Builds a new record from the values set so far. The builder can be changed and built
            // again without affecting records already made.
            return new DeviceRecord(this);
        }
    }
}
