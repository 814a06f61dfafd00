/*
 * Immutable event pairing the Wi-Fi state before and after a change; both ints are stored as
 * passed, with no check that they are valid states or that they differ.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Sent when the Wi-Fi radio state changes; states are WifiManager.WIFI_STATE_* values.
 */
public class OMWiFiStateChangeEvent extends OMEvent {

    private final int mPreviousWiFiState;
    private final int mCurrentWiFiState;

    public OMWiFiStateChangeEvent(int previousWiFiState, int currentWiFiState) {
        mPreviousWiFiState = previousWiFiState;
        mCurrentWiFiState = currentWiFiState;
    }

    public int getPreviousWiFiState() {
        return mPreviousWiFiState;
    }

    public int getCurrentWiFiState() {
        return mCurrentWiFiState;
    }
}
