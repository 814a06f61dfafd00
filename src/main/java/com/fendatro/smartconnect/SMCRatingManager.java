/*
 * Looks up the connection manager's active network each time a rating is submitted and sends the
 * rating as a UserRatingEvent through the EventCenter singleton. A Wi-Fi network supplies its SSID
 * and BSSID with the WIFI type, and a mobile network supplies empty strings with the MDS type.
 */
package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCMobileNetwork;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.UserRatingEvent;
import com.sollevel.util.Log;

/**
 * Submits the user's rating of the active connection by broadcasting a {@link UserRatingEvent}.
 */
public class SMCRatingManager implements ISMCRating
{
    private static final String TAG = "SMCRatingManager";

    private final SMCConnectionManager mConnectionManager;

    private Context mContext;


    /**
     * Constructor of SMCRatingManager Class
     *
     * @param context           the context
     * @param connectionManager SMCConnection Manager to get NETWORK status
     */
    public SMCRatingManager(Context context, SMCConnectionManager connectionManager)
    {
        mContext = context;
        mConnectionManager = connectionManager;
    }

    /**
     * Submit the rating of the active network
     *
     * @param rating
     */
    @Override
    public void submit(EnumHotspotRating rating)
    {
        SMCNetwork network = mConnectionManager.getActiveNetwork();
        // With no active connection the rating is logged and dropped, and no event is sent.
        if (network == null)
        {
            Log.i("SMCRatingManager", "no active connection");
            return;
        }
        // Any SMCNetwork that is neither Wi-Fi nor mobile matches no branch, so nothing is
        // broadcast for it.
        if (network instanceof SMCWiFiNetwork)
        {
            SMCWiFiNetwork wifiNetwork = (SMCWiFiNetwork) network;
            Log.i("SMCRatingManager", "wifi network:", wifiNetwork.getSsid(), " bssid:", wifiNetwork.getBssid(), " rating:", rating);
            // The rating travels as its enum ordinal, so reordering the EnumHotspotRating
            // constants changes the number that listeners receive.
            EventCenter.getInstance().broadcast(new UserRatingEvent(wifiNetwork.getSsid(), wifiNetwork.getBssid(), rating.ordinal(), EnumOMNetworkType.WIFI));
        }
        else if (network instanceof SMCMobileNetwork)
        {
            Log.i("SMCRatingManager", "MDS network rating:", rating);
            EventCenter.getInstance().broadcast(new UserRatingEvent("", "", rating.ordinal(), EnumOMNetworkType.MDS));
        }
    }

}
