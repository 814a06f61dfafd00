package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class responsible for processing GIS auth results, updating the OnNet related prefs
 * and broadcasting OnNet location and monthly OnNet events.
 */
public class NetLocationHelper
{
    private static final String TAG = "OM.NetLocationHelper";

    private static final int HMSG_AUTH_RESULT = 1;
    /**
     * The handler and context are static and are replaced by every constructor call.
     */
    private static OnNetLocationHandler mHandler;


    private static Context mContext;

    private AuthenticatorEventReceiver mAuthenticatorEventReceiver;
    private ConnectionFailedEventReceiver mConnectionFailedEventReceiver;

    // Max number of OnNet/OnNetFailure location events sent per case
    private static final int MAX_ONNET_COUNTER = 5;

    public NetLocationHelper(Context context) {
        mContext = context;
        // The Handler binds to the constructing thread's Looper, so all processing runs on that
        // thread.
        mHandler = new OnNetLocationHandler();
        mAuthenticatorEventReceiver = new AuthenticatorEventReceiver();
        mConnectionFailedEventReceiver = new ConnectionFailedEventReceiver();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class,
                                            mAuthenticatorEventReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                                            mConnectionFailedEventReceiver);
    }

    /**
     * Unsubscribes the event receivers.
     */
    public void unregisterEvents() {
        EventCenter.getInstance().unsubscribe(mAuthenticatorEventReceiver);
        EventCenter.getInstance().unsubscribe(mConnectionFailedEventReceiver);
    }

    private void onAuthNotification(int responseCode) {
        Log.i(TAG, "Received auth response: ", responseCode);
        // Response code 17100 is logged but never reaches the handler.
        if (17100 != responseCode)
        {
            // The code is boxed into msg.obj as an Integer and unboxed again in handleMessage.
            Message msg = Message.obtain(mHandler, HMSG_AUTH_RESULT, responseCode);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Class responsible for processing and reporting location related data(On Net/On Net Failure
     * and location parameters) from past auth related requests/responses.
     */
    private class OnNetLocationHandler extends Handler
    {
        /**
         * Handles messages related to Authentication.
         *
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case HMSG_AUTH_RESULT:
                {
                    processAuthNotification((Integer)msg.obj);
                    break;
                }
            }
        }
        
        /* 
         * Maps auth response codes to the on net success or failure case.
         */
        private void processAuthNotification(int responseCode) {
            
            // 14407 and 17050 count as on net success, 20003 as failure; every other code is
            // ignored.
            switch (responseCode)
            {
                case 14407:
                case 17050: 
                {
                    handleOnNet(true);
                    break;
                }
                case 20003: {
                    handleOnNet(false);
                    break;
                }
                default:
                    break;
            }
        }
        
        /**
         * Handles sending on net success/failure events. In the success case, a monthly on net event
         * is broadcast when the current calendar month differs from the one saved in the prefs.
         * @param isSuccessCase true for the on net success case, false for the on net failure case.
         */
        private void handleOnNet(boolean isSuccessCase) {
            if (isSuccessCase) { 
                String currentCal = getCurrentCal();
                String lastSentCal = ApplicationPrefs.getInstance(mContext).getLastOnNetSentCal();
                // A null stored value compares as different, so the monthly event is sent on the
                // first success.
                if (!currentCal.equals(lastSentCal )) {
                    Log.i(TAG, "OnNet current cal: ", currentCal, " last GA sent cal: ", lastSentCal);
                    OMMonthlyOnNetEvent onNetMonthlyEvent = new OMMonthlyOnNetEvent(currentCal);
                    EventCenter.getInstance().broadcast(onNetMonthlyEvent);
                    // The month is stored after the broadcast, so each month value triggers the
                    // monthly event only once.
                    ApplicationPrefs.getInstance(mContext).setLastOnNetSentCal(currentCal);
                }
            }
            sendOnNetEvent(isSuccessCase);
        }

        /**
         * Returns month and year in format MMM-yy.  Example: Jan-11, Feb-11 ..etc.
         */
        private String getCurrentCal() {
            // Locale.US keeps the month abbreviation the same on every device locale, so the
            // stored value compares reliably.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.US);
            String month_year = sdf.format(new Date());
            return month_year;
        }

        /**
         * Sends on net success/failure location events at most MAX_ONNET_COUNTER times per case,
         * skipping access point mac addresses already saved in the prefs. The counter and the
         * mac addresses are kept in the prefs.
         * @param isSuccessCase on net success/failure case
         */
        private void sendOnNetEvent(boolean isSuccessCase) {
    
            // Success and failure each keep their own counter and address list in the prefs.
            int counter = ApplicationPrefs.getInstance(mContext).getOnNetCounter(isSuccessCase);
    
            WiFiNetwork network = NetworkService.getInstance(mContext).getActiveNetwork();
            if (network == null) {
                Log.i(TAG, "Active network is null. Not sending location info.");
                return;
            }
    
            String ssid = network.getSSID();
            String bssid = network.getBSSID();
    
            Log.i(TAG,"OnNetSuccess = " + isSuccessCase + ",Counter is: " + counter);
    
            // A blank SSID sends nothing and leaves the counter unchanged.
            if (ssid == null || ssid.trim().length() == 0)
                return;
    
            // Once a case has sent MAX_ONNET_COUNTER events, it sends no more.
            if (counter >= MAX_ONNET_COUNTER)
                return;
    
            //If fewer than MAX_ONNET_COUNTER events were sent, send OnNetSuccess/OnNetFailure event
            String prefsMacAddrs = ApplicationPrefs.getInstance(mContext).getOnNetMacAddrs(isSuccessCase);
            Log.i(TAG,"OnNet current Accesspoint Mac Addr is: " + bssid + ",Mac Addrs in Prefs is: " + prefsMacAddrs);
            // A repeated access point sends nothing and does not advance the counter.
            if (!isRepeatedMacAddr(prefsMacAddrs,bssid)) {
                sendOnNetLocation(isSuccessCase, ssid);
                //update the prefs of OnNetaddrs and OnNetcounter only when the current AP hasnt been encountered earlier
                if (counter == (MAX_ONNET_COUNTER - 1)) //remove onnet addrs for the last time
                    ApplicationPrefs.getInstance(mContext).removeOnNetMacAddrs(isSuccessCase);
                else {
                    // Addresses are space separated; starting from an empty list this gives " ab",
                    // whose empty first token never matches a BSSID.
                    String newPrefsMacAddrs = prefsMacAddrs + " " + bssid;
                    ApplicationPrefs.getInstance(mContext).setOnNetMacAddrs(isSuccessCase, newPrefsMacAddrs);
                }
                // The counter advances even when the broadcast failed, because sendOnNetLocation
                // swallows its exceptions.
                ApplicationPrefs.getInstance(mContext).setOnNetCounter(isSuccessCase, counter + 1);
            }
        }
    
        /**
         * Broadcast on net location event with this location data.
         * @param isSuccessCase on net flag(success or failure)
         * @param ssid ssid string
         */
        private void sendOnNetLocation(boolean isSuccessCase, String ssid) {
            // Any exception is logged and swallowed so the prefs updates in the caller still run.
            try {                
                String profileID = Config.getInstance(mContext).getProfileID();
                // Latitude and longitude stay empty strings when no location accumulator is
                // available.
                String latitude = "";
                String longitude = "";
                OMAccumulator locationAcc = DataAccumulator.getInstance().getAccumulator("locationInfo");
                if (locationAcc != null) {
                    latitude = locationAcc.getValue("latitude");
                    longitude = locationAcc.getValue("longitude");
                }

                OMOnNetEvent onNetEvent = new OMOnNetEvent(isSuccessCase,ssid,latitude,longitude,profileID);
                EventCenter.getInstance().broadcast(onNetEvent);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    
    
        /**
        * Search through MacAddrs(from prefs) queue for new macAddr
        * @param macAddrs space separated list of access points' mac addresses
        * @param apMacAddr current access point's mac address
        * @return true, if there is a repeating mac addr. otherwise, false
        */
        private boolean isRepeatedMacAddr(String macAddrs, String apMacAddr) {
            boolean ret = false;
            // Tokens are compared exactly and case-sensitively with the current BSSID.
            String macAddrsArray[] = macAddrs.split(" ");
            for (String macAddr: macAddrsArray) {
                if (macAddr.equals(apMacAddr)) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }
    } // end handler

    /**
     * Receiver class for authentication events. This class is responsible for telling
     * the handler to process auth notifications.
     */
    private class AuthenticatorEventReceiver extends OMEventReceiver<OMAuthenticatorEvent> {
        @Override
        public void onEvent(OMAuthenticatorEvent event) {
            AuthNotification notification = event.getAuthNotification();
            // Only GIS auth notifications carry response codes handled here.
            if (notification instanceof GisAuthNotification) {
                onAuthNotification(notification.getResponseCode());
            }
        }
    }

    /**
     * Receiver class for connection failed events carrying status code 17100,
     * which are forwarded as auth notifications.
     */
    private class ConnectionFailedEventReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // Only CONNECTION_FAILED events with status code 17100 are forwarded.
            if (event.getStatus() == EnumConnectionStatus.CONNECTION_FAILED &&
                event.getStatusCode() == 17100) {
                onAuthNotification(event.getStatusCode());
            }
        }
    } // end ConnectionFailedEventReceiver

}
