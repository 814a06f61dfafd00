package com.fendatro.smartconnect;

/**
 * Lets the user rate the currently active connection.
 */
public interface ISMCRating {

    /**
     * Submits a rating of the active network.
     *
     * @param rating the user's rating
     */
    void submit(EnumHotspotRating rating);
}
