/*
 * Holds one named set of connection preferences and exposes them through the ISMCPreferenceProfile
 * getters. These cover blacklist periods, RSSI thresholds and lag times, QoE and speed-test
 * settings, motion tracking, points of interest and interface monitoring. A profile is built
 * either from its id, name, description and type string, with the other settings filled in
 * afterwards through the setters, or as a field-by-field copy of another profile. Most setters
 * store their argument unchanged. The exceptions are the speed-test mode setters, which map
 * strings to EnumSpeedTestMode, and setCellularLatencyPercentage, which treats zero as the
 * default. Instances are mutable and use no synchronization.
 */
package com.sollevel.data;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.SMCAIMParams;
import com.fendatro.smartconnect.SMCQoEParams;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

/** 
 * @brief API to access the current connection preferences.
 * NOTE: Both constructors must be updated when adding new properties to the profile object.
 */
public class PreferenceProfile implements ISMCPreferenceProfile
{

    private static final String TAG = "ISMCPreferenceProfile";
    /**
     * Only this exact, case-sensitive type string selects ALWAYS_BEST_CONNECTED; any other string
     * yields WIFI_FIRST.
     */
    private static final String TYPE_ABC ="alwaysBestConnected";
    private static final String TYPE_WIFI_FIRST = "wifiFirst";
    /**
     * Strings accepted by the speed-test mode setters; the Wi-Fi and cellular setters map
     * unrecognised values to different modes.
     */
    private static final String SPEED_TEST_FULL = "full";
    private static final String SPEED_TEST_MINI = "mini";
    private static final String SPEED_TEST_LATENCY = "latency";
        
    /**
     * Identity fields are final and set once by a constructor; mType is derived from mStrType at
     * construction and is not recomputed later.
     */
    private final String mID;
    private final String mName;
    private final String mDescription;
    private final EnumPreferenceType mType;
    private final String mStrType;

    /**
     * Under the basic constructor, the settings from here down hold Java defaults (0, false or
     * null) until their setters run. The exception is the two speed-test modes, which start at
     * NONE.
     */
    private int mBlackListPeriod;
    private int mBlacklistQoETooLowPeriod;
    private int mDefaultConnectLagTime;
    private int mDefaultConnectRSSIThreshold;
    private int mMinConnectRanking;
    /**
     * Parameter objects are held by reference. The setters and the copy constructor share the
     * caller's instances rather than duplicating them, so changes to those objects show through
     * every profile holding them.
     */
    private SMCQoEParams mQoEParamsWiFi;
    private SMCQoEParams mQoEParamsCellular;
    private SMCAIMParams mAIMWiFi;
    private SMCAIMParams mAIMCellular;

    private int mDefaultDisconnectRSSIThreshold;
    private int mDefaultRSSIDisconnectLagTime;
    private int mMaxUpdateInterval;

    private boolean mIsQoECheckWiFiEnabled;
    private int mQoECheckIntervalWiFi;
    private boolean mIsPerformSpeedTestOnBearerChange;
    private int mQoECacheCellular;
    private int mReconnectionTimeout;
    private int mUpdateInterval;
    private String mUpdateMedia;
    private boolean mIsMotionTrackingEnabled;
    private int mMotionTrackingFlag;
    private boolean mIsWiFiPOIEnable;
    private int mPOIGeoFenceRadius;
    private int mPOIMaxGeoFences;
    private EnumSpeedTestMode mSpeedTestModeOnWiFi;
    private EnumSpeedTestMode mSpeedTestModeOnCellular;
    private boolean mIsActiveInterfaceMonitoring;
    //the percentage of latency for cellular speed test
    private static final int DEFAULT_CELLULAR_LATENCY_PERCENTAGE = 90;
    /**
     * Starts at 90 under both constructors until setCellularLatencyPercentage or the copy
     * constructor overwrites it.
     */
    private int mCellularLatencyPercentage = DEFAULT_CELLULAR_LATENCY_PERCENTAGE;

    /**
     * Copy constructor.
     */
    PreferenceProfile(PreferenceProfile preferenceProfile)
    {
        // Copies every instance field through the source's getters. mType is taken as is rather
        // than re-derived from the type string, and the QoE and AIM parameter objects end up
        // shared between the two profiles.
        mID = preferenceProfile.getID();
        mName = preferenceProfile.getName();
        mDescription = preferenceProfile.getDescription();
        mType = preferenceProfile.getType();
        mStrType = preferenceProfile.getStrType();

        mBlackListPeriod = preferenceProfile.getBlackListPeriod();
        mBlacklistQoETooLowPeriod = preferenceProfile.getBlacklistQoETooLowPeriod();
        mDefaultConnectLagTime = preferenceProfile.getDefaultConnectLagTime();
        mDefaultConnectRSSIThreshold = preferenceProfile.getDefaultConnectRSSIThreshold();
        mMinConnectRanking = preferenceProfile.getMinConnectRanking();
        mQoEParamsCellular = preferenceProfile.getQoECellularParam();
        mQoEParamsWiFi = preferenceProfile.getQoEWiFiParam();
        mDefaultDisconnectRSSIThreshold = preferenceProfile.getDefaultDisconnectRSSIThreshold();
        mDefaultRSSIDisconnectLagTime = preferenceProfile.getDefaultRSSIDisconnectLagTime();
        mMaxUpdateInterval = preferenceProfile.getMaxUpdateInterval();

        mIsQoECheckWiFiEnabled = preferenceProfile.getIsQoECheckWiFi();
        mQoECheckIntervalWiFi = preferenceProfile.getQoECheckIntervalWiFi();
        mIsPerformSpeedTestOnBearerChange = preferenceProfile.getPerformSpeedTestOnBearerChangeFlag();
        mQoECacheCellular = preferenceProfile.getQoECacheIntervalCellular();
        mReconnectionTimeout = preferenceProfile.getReconnectionTimeout();
        mUpdateInterval = preferenceProfile.getUpdateInterval();
        mUpdateMedia = preferenceProfile.getUpdateMedia();
        mIsMotionTrackingEnabled = preferenceProfile.getIsMotionTrackingEnabled();
        mMotionTrackingFlag = preferenceProfile.getMotionFlag();
        mIsWiFiPOIEnable = preferenceProfile.getIsWiFiPOIEnable();
        mPOIGeoFenceRadius = preferenceProfile.getPOIGeoFenceRadius();
        mPOIMaxGeoFences = preferenceProfile.getPOIMaxGeoFences();

        mSpeedTestModeOnWiFi = preferenceProfile.getSpeedTestModeOnWiFi();
        mSpeedTestModeOnCellular = preferenceProfile.getSpeedTestModeOnCellular();

        mAIMWiFi = preferenceProfile.getAIMForWiFi();
        mAIMCellular = preferenceProfile.getAIMForCellular();
        mIsActiveInterfaceMonitoring = preferenceProfile.getIsActiveInterfaceMonitoring();
        mCellularLatencyPercentage = preferenceProfile.getCellularLatencyPercentage();

    }

    /**
     * Package-private, so profiles are built inside this package. For example, type
     * "alwaysBestConnected" gives ALWAYS_BEST_CONNECTED, while "AlwaysBestConnected" or
     * "wifiFirst" gives WIFI_FIRST. Speed-test modes start at NONE, a value the string setters
     * never produce.
     */
    PreferenceProfile(String id, String name, String description, String type)
    {        
        mID = id;
        mName = name;
        mDescription = description;
        mStrType = type;
        if (!StringUtil.isNullOrEmpty(type) && type.equals(TYPE_ABC))
        {
            mType = EnumPreferenceType.ALWAYS_BEST_CONNECTED;
        } else 
        {
            mType = EnumPreferenceType.WIFI_FIRST;
        }
        mSpeedTestModeOnWiFi = EnumSpeedTestMode.NONE;
        mSpeedTestModeOnCellular = EnumSpeedTestMode.NONE;
    }

    @Override
    public String getID()
    {
        return mID;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Derived once from the type string; getStrType returns the raw value.
     */
    @Override
    public EnumPreferenceType getType()
    {
        return mType;
    }

    @Override
    public int getBlackListPeriod()
    {
        return mBlackListPeriod;
    }

    @Override
    public int getBlacklistQoETooLowPeriod()
    {
        return mBlacklistQoETooLowPeriod;
    }

    @Override
    public int getDefaultConnectLagTime()
    {
        return mDefaultConnectLagTime;
    }

    @Override
    public int getDefaultDisconnectRSSIThreshold()
    {
        return mDefaultDisconnectRSSIThreshold;
    }

    @Override
    public int getDefaultConnectRSSIThreshold()
    {
        return mDefaultConnectRSSIThreshold;
    }

    @Override
    public int getDefaultRSSIDisconnectLagTime()
    {
        return mDefaultRSSIDisconnectLagTime;
    }

    @Override
    public int getMaxUpdateInterval()
    {
        return mMaxUpdateInterval;
    }

    @Override
    public int getMinConnectRanking()
    {
        return mMinConnectRanking;
    }

    @Override
    public boolean getIsQoECheckWiFi()
    {
        return mIsQoECheckWiFiEnabled;
    }

    @Override
    public int getQoECheckIntervalWiFi()
    {
        return mQoECheckIntervalWiFi;
    }

    @Override
    public boolean getPerformSpeedTestOnBearerChangeFlag()
    {
        return mIsPerformSpeedTestOnBearerChange;
    }

    @Override
    public int getQoECacheIntervalCellular()
    {
        return mQoECacheCellular;
    }

    @Override
    public int getReconnectionTimeout()
    {
        return mReconnectionTimeout;
    }

    @Override
    public int getUpdateInterval()
    {
        return mUpdateInterval;
    }

    @Override
    public boolean getIsMotionTrackingEnabled()
    {
        return mIsMotionTrackingEnabled;
    }

    @Override
    public int getMotionFlag()
    {
        return mMotionTrackingFlag;
    }

    @Override
    public boolean getIsWiFiPOIEnable()
    {
        return mIsWiFiPOIEnable;
    }

    @Override
    public int getPOIGeoFenceRadius()
    {
        return mPOIGeoFenceRadius;
    }

    @Override
    public int getPOIMaxGeoFences()
    {
        return mPOIMaxGeoFences;
    }

    @Override
    public String getUpdateMedia()
    {
        return mUpdateMedia;
    }

    @Override
    public EnumSpeedTestMode getSpeedTestModeOnWiFi()
    {
        // NONE until setSpeedTestModeOnWiFi is called on a profile made by the basic constructor.
        return mSpeedTestModeOnWiFi;
    }

    @Override
    public EnumSpeedTestMode getSpeedTestModeOnCellular()
    {
        // NONE until setSpeedTestModeOnCellular is called on a profile made by the basic
        // constructor.
        return mSpeedTestModeOnCellular;
    }

    @Override
    public SMCQoEParams getQoEWiFiParam()
    {
        return mQoEParamsWiFi;
    }

    @Override
    public SMCQoEParams getQoECellularParam()
    {
        return mQoEParamsCellular;
    }

    @Override
    public boolean getIsActiveInterfaceMonitoring()
    {
        return mIsActiveInterfaceMonitoring;
    }

    @Override
    public SMCAIMParams getAIMForWiFi()
    {
        return mAIMWiFi;
    }

    @Override
    public SMCAIMParams getAIMForCellular()
    {
        return mAIMCellular;
    }

    /**
     * The plain setters from here on store the argument as given, with no range or consistency
     * check.
     */
    public void setQoECacheIntervalCellular(int mQoECacheCellular)
    {
        this.mQoECacheCellular = mQoECacheCellular;
    }

    public void setPerformSpeedTestOnBearerChangeFlag(boolean isQoEPoBC)
    {
        this.mIsPerformSpeedTestOnBearerChange = isQoEPoBC;
    }

    public void setQoECheckIntervalWiFi(int mQoECheckIntervalWiFi)
    {
        Log.d(TAG, new Object[]{"setQoECheckIntervalWiFi ", Integer.toString(mQoECheckIntervalWiFi)});
        this.mQoECheckIntervalWiFi = mQoECheckIntervalWiFi;
    }

    public void setDefaultRSSIDisconnectLagTime(int mDefaultRSSIDisconnectLagTime)
    {
        this.mDefaultRSSIDisconnectLagTime = mDefaultRSSIDisconnectLagTime;
    }

    public void setIsQoECheckWiFiEnabled(boolean mIsQoECheckWiFiEnabled)
    {
        Log.d(TAG, new Object[]{"setIsQoECheckWiFiEnabled ", Boolean.toString(mIsQoECheckWiFiEnabled)});
        this.mIsQoECheckWiFiEnabled = mIsQoECheckWiFiEnabled;
    }

    public void setMaxUpdateInterval(int mMaxUpdateInterval)
    {
        this.mMaxUpdateInterval = mMaxUpdateInterval;
    }

    public void setMinConnectRanking(int mSetMinConnectRanking)
    {
        this.mMinConnectRanking = mSetMinConnectRanking;
    }

    public void setDefaultConnectRSSIThreshold(int mSetDefaultConnectRSSIThreshold)
    {
        this.mDefaultConnectRSSIThreshold = mSetDefaultConnectRSSIThreshold;
    }

    /**
     * Logs the argument's toString before storing it, so the argument must not be null.
     */
    public void setQoEWiFiParam(SMCQoEParams smcQoEParams)
    {
        Log.d(TAG, new Object[]{"setQoEWiFiParam ", smcQoEParams.toString()});
        this.mQoEParamsWiFi = smcQoEParams;
    }

    /**
     * Same precondition as setQoEWiFiParam: the argument is dereferenced for logging.
     */
    public void setQoECellularParam(SMCQoEParams smcQoEParams)
    {
        Log.d(TAG, new Object[]{"setQoECellularParam ", smcQoEParams.toString()});
        this.mQoEParamsCellular = smcQoEParams;
    }

    public void setDefaultConnectLagTime(int lagtime)
    {
        mDefaultConnectLagTime = lagtime;
    }

    public void setDefaultDisconnectRSSIThreshold(int threshold)
    {
        mDefaultDisconnectRSSIThreshold = threshold;
    }

    public void setBlacklistQoETooLowPeriod(int interval)
    {
        mBlacklistQoETooLowPeriod = interval;
    }

    public void setBlackListPeriod(int period)
    {
        mBlackListPeriod = period;
    }

    public void setReconnectionTimeout(int timeout)
    {
        mReconnectionTimeout = timeout;
    }

    public void setUpdateMedia(String media)
    {
        mUpdateMedia = media;
    }

    public void setUpdateInterval(int interval)
    {
        mUpdateInterval = interval;
    }

    public void setIsMotionTrackingEnabled(boolean motionTracking)
    {
        mIsMotionTrackingEnabled = motionTracking;
    }

    public void setMotionTrackingFlag(int trackingFlag)
    {
        mMotionTrackingFlag = trackingFlag;
    }

    public void setIsWiFiPOIEnable(boolean poiEnable)
    {
        mIsWiFiPOIEnable = poiEnable;
    }

    public void setPOIGeoFenceRadius(int geoFenceRadius)
    {
        mPOIGeoFenceRadius = geoFenceRadius;
    }

    public void setPOIMaxGeoFences(int maxGeoFences)
    {
        mPOIMaxGeoFences = maxGeoFences;
    }

    public void setIsActiveInterfaceMonitoring(boolean isActiveInterfaceMonitoring)
    {
        mIsActiveInterfaceMonitoring = isActiveInterfaceMonitoring;
    }

    public void setAIMForWiFi(SMCAIMParams smcaimParams)
    {
        mAIMWiFi = smcaimParams;
    }

    public void setAIMForCellular(SMCAIMParams smcaimParams)
    {
        mAIMCellular = smcaimParams;
    }

    /**
     * Maps "latency" to LATENCY_ONLY and "full" to FULL_TEST. Every other value, including "mini"
     * or an unknown word, falls back to MINI_TEST. Matching is case-sensitive, so "Full" also
     * gives MINI_TEST.
     */
    public void setSpeedTestModeOnWiFi(String speedTestMode)
    {
        if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_LATENCY))
        {
            mSpeedTestModeOnWiFi = EnumSpeedTestMode.LATENCY_ONLY;
        }
        else if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_FULL))
        {
            mSpeedTestModeOnWiFi = EnumSpeedTestMode.FULL_TEST;
        }
        else
        {
            mSpeedTestModeOnWiFi = EnumSpeedTestMode.MINI_TEST;
        }
    }

    /**
     * Unlike the Wi-Fi setter, the fallback here is LATENCY_ONLY. "full" gives FULL_TEST and
     * "mini" gives MINI_TEST, while "latency" or any other value gives LATENCY_ONLY.
     */
    public void setSpeedTestModeOnCellular(String speedTestMode)
    {
        if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_FULL))
        {
            mSpeedTestModeOnCellular = EnumSpeedTestMode.FULL_TEST;
        }
        else if (!StringUtil.isNullOrEmpty(speedTestMode) && speedTestMode.equals(SPEED_TEST_MINI))
        {
            mSpeedTestModeOnCellular = EnumSpeedTestMode.MINI_TEST;
        }
        else
        {
            mSpeedTestModeOnCellular = EnumSpeedTestMode.LATENCY_ONLY;
        }
    }

    /**
     * Raw type string as passed to the constructor, kept alongside the derived mType.
     */
    public String getStrType()
    {
        return mStrType;
    }

    @Override
    public int getCellularLatencyPercentage()
    {
        return mCellularLatencyPercentage;
    }
    /**
     * Zero is read as unset and replaced by the default, so 0 yields 90, while 75 is stored as 75.
     * No range check is made, so negative values or values above 100 are kept as given.
     */
    public void setCellularLatencyPercentage(int percentage)
    {
        if (percentage == 0)//default value
        {
            Log.i(TAG, new Object[]{"CellularLatencyPercentage is 0, will use the default value"});
            mCellularLatencyPercentage = DEFAULT_CELLULAR_LATENCY_PERCENTAGE;
        }
        else
        {
            mCellularLatencyPercentage = percentage;
        }
    }
}
