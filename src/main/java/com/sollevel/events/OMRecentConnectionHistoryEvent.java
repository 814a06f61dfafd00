package com.sollevel.events;

/**
 * Carries a record taken from the recent connection history.
 */
public class OMRecentConnectionHistoryEvent extends OMEvent {

    /**
     * One past connection: the network and the connection status code it ended with.
     */
    public static class ConnectionRecord {

        private final String mSsid;
        private final int mConnectionStatusCode;

        public ConnectionRecord(String ssid, int connectionStatusCode) {
            mSsid = ssid;
            mConnectionStatusCode = connectionStatusCode;
        }

        public String getSsid() {
            return mSsid;
        }

        public int getConnectionStatusCode() {
            return mConnectionStatusCode;
        }
    }

    private final ConnectionRecord mConnectionRecord;

    public OMRecentConnectionHistoryEvent(ConnectionRecord connectionRecord) {
        mConnectionRecord = connectionRecord;
    }

    public ConnectionRecord getConnectionRecord() {
        return mConnectionRecord;
    }
}
