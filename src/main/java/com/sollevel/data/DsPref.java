package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.DeviceInfo;

/**
 * Devicescape (DS) registration state, kept in its own preference file.
 */
public class DsPref
{
    private static final String PREF_FILE = "ds_pref";
    private static final String DS_REGISTERED = "ds_registered";
    private static final String DS_FIRST_CONNECTION = "ds_first_connection";
    private static final String DS_UUID = "ds_uuid";
    private static final String DS_DEVICE_ID = "ds_device_id";

    private static DsPref sInstance;
    private final SharedPreferences mPrefs;

    private DsPref(Context context)
    {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized DsPref getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new DsPref(context);
        }
        return sInstance;
    }

    public boolean isDsRegistered()
    {
        return mPrefs.getBoolean(DS_REGISTERED, false);
    }

    public void setDsRegistered(boolean registered)
    {
        mPrefs.edit().putBoolean(DS_REGISTERED, registered).commit();
    }

    /**
     * True until a first DS login has succeeded; that first login is allowed before registration.
     */
    public boolean isDsFirstConnection()
    {
        return mPrefs.getBoolean(DS_FIRST_CONNECTION, true);
    }

    public void setFirstConnectionDone()
    {
        mPrefs.edit().putBoolean(DS_FIRST_CONNECTION, false).commit();
    }

    /**
     * The uuid the DS library gave at registration, or null.
     */
    public String getUuid()
    {
        return mPrefs.getString(DS_UUID, null);
    }

    public void setUUID(String uuid)
    {
        mPrefs.edit().putString(DS_UUID, uuid).commit();
    }

    /**
     * The device id the DS library was set up with, or null.
     */
    public static String getPrefDeviceId(Context context)
    {
        return getInstance(context).mPrefs.getString(DS_DEVICE_ID, null);
    }

    /**
     * Stores the DS device id; null removes it.
     */
    public static void setPrefDeviceId(Context context, String deviceId)
    {
        SharedPreferences.Editor editor = getInstance(context).mPrefs.edit();
        if (deviceId == null)
        {
            editor.remove(DS_DEVICE_ID);
        }
        else
        {
            editor.putString(DS_DEVICE_ID, deviceId);
        }
        editor.commit();
    }

    /**
     * True if a DS device id is stored and is still this device's id.
     */
    public static boolean isValidDeviceId(Context context)
    {
        String deviceId = getPrefDeviceId(context);
        return deviceId != null && deviceId.equals(DeviceInfo.getSecuredDeviceId(context));
    }
}
