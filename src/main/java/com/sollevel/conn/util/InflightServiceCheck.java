/*
 * Defines the contract for in-flight service checks: a subclass runs the status check, supplies a
 * retry interval and logs flight information, and results go to an IInflightServiceStatus
 * callback. The base constructor builds an OkHttp client with 20-second connect and read timeouts.
 */
package com.sollevel.conn.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class InflightServiceCheck {
    public enum Status {
        UNKNOWN, AVAILABLE, UNAVAILABLE
    }

    public interface IInflightServiceStatus {
        public void onServiceStatus(boolean serviceStatus);
        public void onParseException();
    }

    OkHttpClient mHttpClient;
    IInflightServiceStatus mInflightStatusCallback;
    /**
     * Default retry interval in milliseconds, 300000 ms being five minutes.
     */
    final static int DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL = 300000; // 5 minutes

    public InflightServiceCheck() {
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public abstract void checkInFlightServiceStatus();

    public abstract int getRetryInterval();

    public abstract void logFlightInformation();

    public void setServiceStatusCallback(IInflightServiceStatus callback) {
        mInflightStatusCallback = callback;
    }
}
