/*
 * Event holding a Demeter event type, a list of Wi-Fi networks, a frequency, a session id and a
 * no-connect reason code, all set by the single constructor and exposed through getters with no
 * setters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.demeter.EnumDemeterEventType;

import java.util.List;

/**
 * Demeter Perceptron Event carrying a network selection and session data
 *
 */
public class OMDemeterPerceptronEvent extends OMEvent {

    private EnumDemeterEventType mEventType;
    private List<WiFiNetwork> mWifiNetworkList;
    /**
     * Stored exactly as passed; the constructor parameter name says seconds and nothing here
     * converts it.
     */
    private double mFrequency; // in secs
    private String mCurrentSessionId;
    /**
     * Plain int code kept without any range check.
     */
    private int mNoConnectReason; // Reason for no connection

    public OMDemeterPerceptronEvent(EnumDemeterEventType eventType, List<WiFiNetwork> wifiNetworkList, double frequencyInSecs,
            String currentSessionId, int reasonCode) {
        mEventType = eventType;
        mFrequency = frequencyInSecs;
        mWifiNetworkList = wifiNetworkList;
        mCurrentSessionId = currentSessionId;
        mNoConnectReason = reasonCode;
    }

    public EnumDemeterEventType getEventType() {
        return mEventType;
    }

    public double getFrequency() {
        return mFrequency;
    }

    public List<WiFiNetwork> getWifiNetworkList() {
        return mWifiNetworkList;
    }

    public String getCurrentSessionId() {
        return mCurrentSessionId;
    }

    public int getNoConnectReason() {
        return mNoConnectReason;
    }
}
