package com.sollevel.events;

import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;

import java.util.ArrayList;

/**
 * Result of a Themis access point query. The response code is 200 on success, -1 on failure;
 * the response list may be null on failure and the request list may be null for answers taken
 * from the cache. Times are in milliseconds.
 */
public class OMThemisFindAPResponseEvent extends OMEvent {

    private final ArrayList<ThemisAPRequest> mNetworkRequestList;
    private final ArrayList<ThemisAPResponse> mScanListResponse;
    private final int mResponseCode;

    public final long DnsQueryTime;
    public final long HttpQueryTime;
    public final long StartTime;
    public final long EndTime;

    public OMThemisFindAPResponseEvent(ArrayList<ThemisAPRequest> networkRequestList,
            ArrayList<ThemisAPResponse> scanListResponse, int responseCode, long dnsQueryTime,
            long httpQueryTime, long startTime, long endTime) {
        mNetworkRequestList = networkRequestList;
        mScanListResponse = scanListResponse;
        mResponseCode = responseCode;
        DnsQueryTime = dnsQueryTime;
        HttpQueryTime = httpQueryTime;
        StartTime = startTime;
        EndTime = endTime;
    }

    public ArrayList<ThemisAPRequest> getNetworkRequestList() {
        return mNetworkRequestList;
    }

    public ArrayList<ThemisAPResponse> getScanListResponse() {
        return mScanListResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
