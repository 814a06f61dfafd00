package com.sollevel.events;

import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;

import java.util.ArrayList;

/**
 * This event carries a response from the Themis Server.
 * The response contains information related to the Corporate Networks present around the users location.
 * 
 */
public class OMThemisFindCNResponseEvent extends OMEvent {

    /**
     * Package access, so other classes in com.sollevel.events can reassign these fields after
     * construction.
     */
    ArrayList<ThemisCNRequest> mCNsRequestList;
    ArrayList<ThemisCNResponse> mCNsResponseList;
    int mResponseCode;

    public OMThemisFindCNResponseEvent(ArrayList<ThemisCNRequest> cnRequestList, ArrayList<ThemisCNResponse> cnsResponseList,
            int responseCode) {
        mCNsRequestList = new ArrayList<ThemisCNRequest>();
        mCNsResponseList = new ArrayList<ThemisCNResponse>();
        mResponseCode = -1;
        // The fields end with the caller's lists and code as the same references. A null list
        // stays null, and the getters return it as is.
        mCNsRequestList = cnRequestList;
        mCNsResponseList = cnsResponseList;
        mResponseCode = responseCode;
    }

    public ArrayList<ThemisCNRequest> getRequestList() {
        return mCNsRequestList;
    }

    public ArrayList<ThemisCNResponse> getCNResponseList() {
        return mCNsResponseList;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
