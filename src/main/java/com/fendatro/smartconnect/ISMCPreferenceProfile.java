package com.fendatro.smartconnect;

/**
 * Read-only view of a preference profile. It has getters only, so its values are fixed by whoever
 * builds the profile. Units are those in the getter docs: the timeouts, lag times and intervals
 * marked as seconds are seconds, the geofence radius is in meters, and the cellular latency
 * threshold is a percentage. QoE thresholds and AIM parameters come as separate SMCQoEParams and
 * SMCAIMParams objects for WiFi and for cellular, and the speed test mode is also read separately
 * per bearer. getID and getName may differ from the creation values when a profile comes from the
 * default profile.
 */
public interface ISMCPreferenceProfile {
    /**
     * Connection scope behavior of the preference profile: WIFI_FIRST or ALWAYS_BEST_CONNECTED.
     */
    enum EnumPreferenceType {WIFI_FIRST, ALWAYS_BEST_CONNECTED}

    /**
     * This enum is used to define type of speed test to be performed for QoE.
     */
    enum EnumSpeedTestMode {
        /**
         * Speed test depth, from no test, to a latency check alone, to a mini test, to a full
         * test. Cellular and WiFi each have their own mode.
         */
        NONE, LATENCY_ONLY, MINI_TEST, FULL_TEST
    }

    /**
     * Returns ID assinged to the profile matching with what was passed during creation.
     * For default profile this might be different
     *
     * @return string value of profile ID
     */
    String getID();

    /**
     * Returns name assigned to the profile from what was passed while creation.
     * It might be different if profile is created from default profile.
     *
     * @return string value of profile name
     */
    String getName();

    /**
     * Returns default or custom profile description. Custom profiles can choose
     * to set their own value during creation. default profile as fixed description.
     *
     * @return string value of profile description
     */
    String getDescription();

    /**
     * Returns type of the preference profile created with.
     *
     * @return EnumPreferenceType enum value of preference type
     */
    EnumPreferenceType getType();

    /**
     * @return boolean Whether WiFi QoE verification is enabled or not.
     */
    boolean getIsQoECheckWiFi();

    /**
     * @return int QoE check interval
     */
    int getQoECheckIntervalWiFi();

    /**
     * @return boolean Returns whether active interface monitoring is enabled or not
     */
    boolean getIsActiveInterfaceMonitoring();

    /**
     * Returns maximum number of geofences that can be created.
     *
     * @return int count of geofences
     */
    int getPOIMaxGeoFences();

    /**
     * Returns radius of geofence in meters.
     *
     * @return int radius in meters
     */
    int getPOIGeoFenceRadius();

    /**
     * @return boolean POI value is true or false
     */
    boolean getIsWiFiPOIEnable();

    /**
     * To get the Black list period.
     *
     * @return the black list period
     */
    int getBlackListPeriod();

    /**
     * To get the last connected update interval.
     *
     * @return the update interval (in seconds)
     */
    int getUpdateInterval();

    /**
     * To get the connected update media.
     *
     * @return the update media
     */
    String getUpdateMedia();

    /**
     * To get re-connection attempt Time Out.
     *
     * @return the reconnection attempt timeout (in seconds)
     */
    int getReconnectionTimeout();

    /**
     * To get the Cellular Latency threshold percentage.
     *
     * @return the cellular latency threshold percentage
     */
    int getCellularLatencyPercentage();

    /**
     * To get the Black list QoE too low Period.
     *
     * @return the black list qoe too low period (in seconds)
     */
    int getBlacklistQoETooLowPeriod();

    /**
     * To get the Default connect RSSI threshold.
     *
     * @return the default connect rssi threshold
     */
    int getDefaultConnectRSSIThreshold();

    /**
     * To get the Default disconnect RSSI threshold.
     *
     * @return the default disconnect rssi threshold
     */
    int getDefaultDisconnectRSSIThreshold();

    /**
     * To get the Default RSSI Disconnect lag time.
     *
     * @return the default rssi disconnect lag time (in seconds)
     */
    int getDefaultRSSIDisconnectLagTime();

    /**
     * To get the Default connect lag time.
     *
     * @return the default connect lag time (in seconds)
     */
    int getDefaultConnectLagTime();

    /**
     * gets Max UpdateInterval
     *
     * @return Max UpdateInterval
     */
    int getMaxUpdateInterval();

    /**
     * gets CellularQoE cache interval
     *
     * @return cellularQoE cache interval
     */
    int getQoECacheIntervalCellular();

    /**
     * Gets WiFi AIM params
     *
     * @return WiFi AIM params
     */
    SMCAIMParams getAIMForWiFi();

    /**
     * Gets Cellular AIM params
     *
     * @return Cellular AIM params
     */
    SMCAIMParams getAIMForCellular();

    /**
     * Returns minimum connection ranking to be checked for while connecting to network.
     *
     * @return connection ranking value
     */
    int getMinConnectRanking();

    /**
     * @return boolean to get if motion tracking enabled.
     */
    boolean getIsMotionTrackingEnabled();

    /**
     * Returns the speed test mode on cellular
     *
     * @return value for EnumSpeedTestMode
     */
    EnumSpeedTestMode getSpeedTestModeOnCellular();

    /**
     * Returns the speed test mode on WiFi
     *
     * @return value for EnumSpeedTestMode
     */
    EnumSpeedTestMode getSpeedTestModeOnWiFi();

    /**
     * Returns the perform speed test on bearer change flag.
     *
     * @return true or false
     */
    boolean getPerformSpeedTestOnBearerChangeFlag();

    /**
     * get the WiFi QoE parameters
     * @return only the WiFi QoE parameters (download, upload speed threshold etc.)
     */
    SMCQoEParams getQoEWiFiParam();

    /**
     * get the Cellular QoE parameters
     * @return only the Cellular QoE parameters (download, upload speed threshold etc.)
     */
    SMCQoEParams getQoECellularParam();

    /**
     * Returns motion flag integer value.
     * @return flag
     */
    int getMotionFlag();
}
