package com.sollevel.events;

import java.util.List;

/**
 * Analytics event carrying the manual network list after a change.
 */
public class OMManualNetworkChangeEvent extends OMEvent {

    private final List<String> mManualNetworks;

    public OMManualNetworkChangeEvent(List<String> manualNetworks) {
        mManualNetworks = manualNetworks;
    }

    public List<String> getManualNetworks() {
        return mManualNetworks;
    }
}
