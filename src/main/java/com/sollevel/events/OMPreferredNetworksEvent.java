package com.sollevel.events;

import java.util.List;

/**
 * Analytics event carrying the favorite network list after a change.
 */
public class OMPreferredNetworksEvent extends OMEvent {

    private final List<String> mPreferredList;

    public OMPreferredNetworksEvent(List<String> preferredList) {
        mPreferredList = preferredList;
    }

    public List<String> getPreferredList() {
        return mPreferredList;
    }
}
