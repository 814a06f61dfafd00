/*
 * Holds the mutable state of one network query round: pending access-point and cellular requests,
 * the requests and responses that succeeded, timing values, a Location and a Kronos state. Callers
 * fill the pending lists through the setters or appendToPendingList. They then move results in
 * through appendToSucceededList and poll isAnyPending and the hasSuccessful methods. Every list
 * getter hands back the stored list itself, so changes made through it change this payload.
 */
package com.sollevel.themis;

import android.location.Location;

import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;

import java.util.ArrayList;
import java.util.List;

public class ThemisNetworksPayload {

    /**
     * Timing values start at 0 and are only stored and returned; no method here works out a
     * duration from them.
     */
    private long mDnsQueryTime = 0;
    private long mQueryStartTime = 0;
    private long mQueryEndTime = 0;

    private Location mLocation;
    /**
     * Both pending lists start empty, but the setters replace them by reference, so after
     * setPendingAPRequestList the payload shares the caller's list.
     */
    private ArrayList<ThemisAPRequest> mPendingAPRequestList = new ArrayList<ThemisAPRequest>();
    private ArrayList<ThemisCNRequest> mPendingCNRequestList = new ArrayList<ThemisCNRequest>();
    private SucceededList mSucceededList = new SucceededList();
    /**
     * Stays use until setKronosState is called.
     */
    private EnumKronosState mKronosState = EnumKronosState.use;

    public void setPendingAPRequestList(ArrayList<ThemisAPRequest> networkList) {
        mPendingAPRequestList = networkList;
    }

    public ArrayList<ThemisAPRequest> getPendingAPRequestList() {
        return mPendingAPRequestList;
    }

    public String getPendingAPRequestListString() {
        return ThemisAPRequest.getLogString(mPendingAPRequestList);
    }

    /**
     * Extends each of the four lists on its own with addAll. A null argument makes addAll throw
     * NullPointerException partway through, after the earlier lists have already grown.
     */
    public void appendToSucceededList(List<ThemisAPRequest> themisRequests, List<ThemisAPResponse> themisResponses, List<ThemisCNRequest> themisCNRequests,
                                      List<ThemisCNResponse> themisCNResponses) {
        mSucceededList.mAPRequestList.addAll(themisRequests);
        mSucceededList.mResponseList.addAll(themisResponses);

        mSucceededList.mCNRequestList.addAll(themisCNRequests);
        mSucceededList.mCNResponseList.addAll(themisCNResponses);
    }

    public ArrayList<ThemisAPRequest> getSucceededAPRequestList() {
        return mSucceededList.mAPRequestList;
    }

    public ArrayList<ThemisAPResponse> getSucceededAPResponseList() {
        return mSucceededList.mResponseList;
    }

    public ArrayList<ThemisCNRequest> getSucceededCNRequestList() {
        return mSucceededList.mCNRequestList;
    }

    public ArrayList<ThemisCNResponse> getSucceededCNResponseList() {
        return mSucceededList.mCNResponseList;
    }

    /**
     * Looks only at access-point responses; cellular results are checked by
     * hasSuccessfulCNResponses.
     */
    public boolean hasSuccessfulResponses() {
        return mSucceededList.mResponseList.size() > 0;
    }

    public boolean hasSuccessfulCNResponses() {
       return mSucceededList.mCNResponseList.size() > 0;
    }

    /**
     * True when either pending list has at least one entry, e.g. zero AP requests and two CN
     * requests gives true.
     */
    public boolean isAnyPending() {
        return mPendingAPRequestList.size() > 0 || mPendingCNRequestList.size() > 0;
    }


    /**
     * Groups the succeeded requests and responses into four lists that, within this class, only
     * appendToSucceededList grows.
     */
    private class SucceededList {
        private ArrayList<ThemisAPRequest> mAPRequestList = new ArrayList<ThemisAPRequest>();
        private ArrayList<ThemisAPResponse> mResponseList = new ArrayList<ThemisAPResponse>();

        private ArrayList<ThemisCNRequest> mCNRequestList = new ArrayList<ThemisCNRequest>();
        private ArrayList<ThemisCNResponse> mCNResponseList = new ArrayList<ThemisCNResponse>();
    }

    public void setDnsQueryTime(long dnsQueryTime) {
        this.mDnsQueryTime = dnsQueryTime;
    }

    public long getDnsQueryTime() {
        return mDnsQueryTime;
    }

    public void setQueryStartTime(long starttime) {
        this.mQueryStartTime = starttime;
    }

    public void setQueryEndTime(long endtime) {
        this.mQueryEndTime = endtime;
    }

    public long getQueryStartTime() {
        return mQueryStartTime;
    }

    public long getQueryEndTime() {
        return mQueryEndTime;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        this.mLocation = location;
    }

    public void setPendingCNRequestList(ArrayList<ThemisCNRequest> cnList) {
        mPendingCNRequestList = cnList;
    }

    public ArrayList<ThemisCNRequest> getPendingCNRequestList() {
        return mPendingCNRequestList;
    }

    public EnumKronosState getKronosState() {
        return mKronosState;
    }

    public void setKronosState(EnumKronosState kronosState) {
        this.mKronosState = kronosState;
    }

    /**
     * Unlike appendToSucceededList, a null list is skipped here, so passing only a cellular list
     * leaves the AP pending list unchanged.
     */
    public void appendToPendingList(ArrayList<ThemisAPRequest> apList, ArrayList<ThemisCNRequest> cnRequestList) {
        if (apList != null) {
            mPendingAPRequestList.addAll(apList);
        }
        if (cnRequestList != null) {
            mPendingCNRequestList.addAll(cnRequestList);
        }
    }

}
