/*
 * Keeps a map from SSID to WiFi POI items, filled and emptied by geofence entry and exit events,
 * and uses it to choose and start automatic connections to priority networks. On each scan list
 * update every POI is matched against the scan and the POIs are ranked. The top-ranked POI is
 * connected to at once when it is visible. When it is not visible, a 300-second timer is armed for
 * the best visible POI instead. The map is guarded by a lock shared across instances and the timer
 * fields by a separate per-instance lock. Geofence events keep arriving until onSuspendState
 * unsubscribes the receiver.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;

import com.fendatro.smartconnect.SMCException;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.WiFiPoiItem;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SMCPOIHandler {

    private static final String TAG = "SMCPOIHandler";

    /**
     * Delay in seconds; startTimer multiplies it by 1000 because Timer.schedule takes
     * milliseconds, so 300 becomes 300000 ms, five minutes.
     */
    private static final int AUTO_CONNECT_DELAY_TIMEOUT = 300;

    // mPrioritySsids is used for implementing location-aware/automatic connection.
    private HashMap<String, WiFiPoiItem> mPrioritySsids;

    private GeofenceTransitionReceiver mGeofenceTransitionReceiver;
    private SMCConnectionManager mSMCConnectionManager;
    private SMCNetworkProcessor mSMCNetworkProcessor;

    /**
     * Guards creation and cancellation of mDelayTimer and mDelayTimerTask, separately from the map
     * lock, so timer work and map work use different monitors.
     */
    private final Object mTimerLock = new Object();

    private Timer mDelayTimer;
    private DelayTimerTask mDelayTimerTask;

    private final Context mContext;

    /**
     * Static, so every SMCPOIHandler instance synchronizes its own map on this one shared monitor.
     */
    private static final Object mPrioritySsidSyncLock = new Object();

    SMCPOIHandler(Context context, SMCConnectionManager smcConnectionManager, SMCNetworkProcessor smcNetworkProcessor)
    {
        mPrioritySsids = new HashMap<String, WiFiPoiItem>();
        mContext = context;
        mSMCConnectionManager = smcConnectionManager;
        mSMCNetworkProcessor = smcNetworkProcessor;
        mGeofenceTransitionReceiver = new GeofenceTransitionReceiver();
        // Geofence events start updating the map as soon as the handler exists; onSuspendState is
        // the matching unsubscribe.
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, mGeofenceTransitionReceiver);
    }


    public void onSuspendState()
    {
        EventCenter.getInstance().unsubscribe(mGeofenceTransitionReceiver);
    }

    /**
     * Any non-empty priority map counts as being inside a geofence, because entries are added on
     * ENTRY and removed on EXIT or by the no-saved-configuration cleanup.
     */
    private boolean inGeofence() {
        return mPrioritySsids != null && mPrioritySsids.size() > 0 ? true : false;
    }

    /*
       Called from Scan list updated handler
       Returns:
         -1 if a connection to a priority network was started
          0 if priority network is not found and not in geofence
          2 if no priority network is found while in geofence
     */
    int onUpdateScanList(List<WiFiNetwork> scanList)
    {
        // Example: if the best POI is visible but attemptPriorityConnect declines, the result is
        // 0, not 2. The result is 2 only when getPriorityNetwork returns null with a non-empty
        // map, which includes the case where it armed a timer for a lower-ranked POI.
        synchronized (this) {
            WiFiNetwork candidate = getPriorityNetwork(scanList);
            if (candidate != null) {
                if (attemptPriorityConnect(candidate)) {
                    return -1;
                }
            } else if (inGeofence()) {
                // return 2 if no priority network found while in geofence
                return 2;
            }

            // return 0 candidate not found or not in geofence
            return 0;
        }
    }


    private void broadcastPoiCleanupEvent(WiFiPoiItem wiFiPoiItem)
    {
        OMPoiUpdateEvent poiUpdateEvent = new OMPoiUpdateEvent(wiFiPoiItem);
        EventCenter.getInstance().broadcast(poiUpdateEvent);
    }

    /**
     * Counts an attempt on the POI whose SSID matches the network; non-WiFi networks and SSIDs
     * absent from the map change nothing.
     */
    void updatePoiItem(BaseNetwork network)
    {
        synchronized (mPrioritySsidSyncLock) {
            if (network instanceof WiFiNetwork) {
                WiFiNetwork wiFiNetwork = (WiFiNetwork)network;

                if (mPrioritySsids.containsKey(wiFiNetwork.getSSID())) {
                    WiFiPoiItem poiItem = mPrioritySsids.get(wiFiNetwork.getSSID());
                    poiItem.incrementAttempts();
                }
            }
        }
    }


    /*
    Comparator class ordering Poi Networks by weight, then by presence in the scan list, then by signal level.
     */
    private class PoiComparator implements Comparator<PoiNetwork>
    {
        @Override
        public int compare(PoiNetwork lhs, PoiNetwork rhs) {
            // Ascending order: lower weight first. At equal weight, a POI with no scan match comes
            // before one with a match, and two unmatched POIs are equal. When both are matched,
            // the weaker signal level comes first.
            int result = (lhs.poi.getWeight() < rhs.poi.getWeight()) ? -1 : (lhs.poi.getWeight() > rhs.poi.getWeight()) ? 1 :
                        (lhs.network == null || rhs.network == null) ? (lhs.network == rhs.network) ? 0 : (lhs.network == null) ? -1 : 1 :
                            (lhs.network.getSignalLevel() < rhs.network.getSignalLevel()) ? -1 : (lhs.network.getSignalLevel() > rhs.network.getSignalLevel()) ? 1 : 0;


            return result;
        }
    }

    /**
     * Pairs a POI with its first matching scan result, or with null when its SSID is not in the
     * scan list.
     */
    private class PoiNetwork {
        private PoiNetwork(WiFiNetwork network, WiFiPoiItem poi) {
            this.network = network;
            this.poi = poi;
        }
        private final WiFiNetwork network;
        private final WiFiPoiItem poi;
    }

    /**
     * Get the a qualifying priority network
     *
     * @param scanList list of available WiFi networks to connect to
     *
     * @return best priority network, or null if no priority network exists
     */
    private WiFiNetwork getPriorityNetwork(List<WiFiNetwork> scanList)
    {
        synchronized (mPrioritySsidSyncLock) {

            WiFiNetwork priorityNetwork = null;
            List<PoiNetwork> poiNetworkList = new ArrayList<PoiNetwork>();

            //get pois for given scan list
            if (mPrioritySsids != null && mPrioritySsids.size() > 0) {
                for (WiFiPoiItem wiFiPoiItem : mPrioritySsids.values()) {
                    PoiNetwork poiNetwork = new PoiNetwork(getNetwork(scanList,wiFiPoiItem), wiFiPoiItem);
                    poiNetworkList.add(poiNetwork);
                }

                // Sorting ascending and then reversing gives best-first order. Example: A with
                // weight 5 not in the scan, B with weight 3 and signal 2, and C with weight 3 and
                // signal 4 end up ordered A, C, B.
                Collections.sort(poiNetworkList,new PoiComparator());
                Collections.reverse(poiNetworkList);

                if (poiNetworkList.size() > 0) {
                    // Only the top entry may be returned directly; in the example A is unseen, so
                    // nothing is returned.
                    PoiNetwork poiNetwork = poiNetworkList.get(0);
                    // the highest priority poi is not in the scan list.
                    if (poiNetwork == null || poiNetwork.network == null) {
                        poiNetwork = null;
                        // Starts at index 1 and takes the first entry with a scan match, which is
                        // the highest-ranked reachable POI; in the example this is C, not B.
                        for (int i = 1; i < poiNetworkList.size(); i++) {
                            if (poiNetworkList.get(i) != null && poiNetworkList.get(i).network != null) {
                                poiNetwork = poiNetworkList.get(i);
                                break;
                            }
                        }
                        //start a timer for next poi to connect
                        if (poiNetwork != null && mSMCNetworkProcessor.canConnectToNetwork(poiNetwork.network)) {
                            // This network gets a delayed attempt rather than an immediate one,
                            // and the method still returns null, so onUpdateScanList reports 2.
                            startTimer(poiNetwork.network);
                        }
                    }
                    else{
                        priorityNetwork = poiNetwork.network;
                    }

                }
            }

            return priorityNetwork;
        }
    }

    private class GeofenceTransitionReceiver extends OMEventReceiver<OMPoiGeofenceEvent>
    {
        @Override
        public void onEvent(OMPoiGeofenceEvent event)
        {
            // ENTRY merges the POIs and may abort an ongoing automatic connection; EXIT only
            // removes entries.
            if (event.getTransitionType() == GeofenceTransitionType.ENTRY) {
                addItemsToMap(event.getPoiItems());
                // Runs after the map update, so the newly added POIs already count as priority
                // networks when the active SSID is checked.
                disconnectActiveAutoConnectAttempt();
            }
            else if (event.getTransitionType() == GeofenceTransitionType.EXIT) {
                removeItemsFromMap(event.getPoiItems());
            }

            synchronized (mPrioritySsidSyncLock) {
                Log.i(TAG, new Object[]{ "Priority List ", mPrioritySsids.values().toString()});
            }
        }

        private void addItemsToMap(List<WiFiPoiItem> poiItems)
        {
            synchronized (mPrioritySsidSyncLock){
                for(WiFiPoiItem poiItem: poiItems) {
                    // An SSID already present gets the new item as its value; if one list repeats
                    // an SSID, the last item wins.
                    if(mPrioritySsids.containsKey(poiItem.getSsid())) {
                        mPrioritySsids.remove(poiItem.getSsid());
                    }
                    mPrioritySsids.put(poiItem.getSsid(),poiItem);
                }
            }

        }

        private void removeItemsFromMap(List<WiFiPoiItem> poiItems)
        {
            synchronized (mPrioritySsidSyncLock){
                // Removal goes by SSID alone, so whatever item is stored under that SSID is
                // dropped.
                for(WiFiPoiItem poiItem: poiItems) {
                    if(mPrioritySsids.containsKey(poiItem.getSsid())){
                        mPrioritySsids.remove(poiItem.getSsid());
                    }
                }
            }
        }
    }


    /**
     * TimerTask that attempts a priority connection to the given network
     * once the delay has elapsed.
     */
    private class DelayTimerTask extends TimerTask
    {
        private static final String TAG = "AutoConnectMgr.DelayTimerTask";

        private final WiFiNetwork mWiFiNetwork;
        /**
         * True from construction until run finishes, which lets startTimer tell a pending task
         * from one that has already fired.
         */
        private boolean mIsTimerQueued = true;

        DelayTimerTask(WiFiNetwork wiFiNetwork) {mWiFiNetwork = wiFiNetwork;}

        public void run()
        {
            if (mWiFiNetwork != null) {
                Log.i(TAG, "Timed out! Attempting connection to ", mWiFiNetwork.getSSID());

                //get cached network for given ssid and given security.
                WiFiNetwork cachedWifiNetwork = NetworkService
                        .getInstance(mContext).fetchNetwork(mWiFiNetwork.getSSID(),mWiFiNetwork.getSecurity());

                // The attempt uses the network that NetworkService returns for the stored SSID and
                // security rather than the scan entry from five minutes earlier; nothing is
                // attempted when that lookup returns null.
                if(cachedWifiNetwork != null){
                    attemptPriorityConnect(cachedWifiNetwork);
                }
            }
            // Cleared even when no connection was tried, so the next startTimer call for the same
            // SSID schedules a fresh task.
            mIsTimerQueued = false;
        }

        boolean isTimerQueued() {
            return mIsTimerQueued;
        }

        WiFiNetwork getWiFiNetwork() {
            return mWiFiNetwork;
        }
    }


    private void startTimer(WiFiNetwork network)
    {
        // A new timer is armed only when no task exists, the last task already ran, or the task
        // targets a different SSID. Repeated scans naming the same next POI therefore keep the
        // original countdown instead of restarting it.
        if (mDelayTimerTask == null ||
                !mDelayTimerTask.isTimerQueued() || !mDelayTimerTask.getWiFiNetwork().isSsidSame(network.getSSID()))
        {
            // The previous timer is cancelled first, so a change of target replaces the pending
            // task rather than adding a second one.
            resetTimer();
            synchronized(mTimerLock) {
                mDelayTimer = new Timer();
                mDelayTimerTask = new DelayTimerTask(network);
                Log.i(TAG, "Starting timer for ", network.getSSID());
                // Start a timer and time out after AUTO_CONNECT_DELAY_TIMEOUT seconds
                mDelayTimer.schedule(mDelayTimerTask, AUTO_CONNECT_DELAY_TIMEOUT * 1000);
            }
        }
    }

    /**
     * Timer.cancel drops scheduled tasks but does not stop one that is already running. purge
     * clears cancelled tasks from the queue, and nulling the fields makes startTimer build a new
     * Timer.
     */
    void resetTimer() {
        synchronized(mTimerLock) {
            if (mDelayTimer != null) {
                // timer is already running cancel and null it
                Log.i(TAG, "Resetting timer");
                mDelayTimerTask = null;
                mDelayTimer.cancel();
                mDelayTimer.purge();
                mDelayTimer = null;
            }
        }
    }

    /**
     * Returns the first scan entry whose SSID matches; a null scan list yields null, so every POI
     * is then ranked as unseen.
     */
    private  WiFiNetwork getNetwork(List<WiFiNetwork> scanList,WiFiPoiItem wiFiPoiItem) {
        if (scanList != null){
            for(WiFiNetwork network: scanList) {
                if(network.isSsidSame(wiFiPoiItem.getSsid())) {
                    return network;
                }
            }
        }
        return null;
    }

    private boolean isNetworkInPriorityList(String ssid)
    {
        synchronized (mPrioritySsidSyncLock){
            return mPrioritySsids.containsKey(ssid);
        }
    }

    private void removePoi(String ssid)
    {
        synchronized (mPrioritySsidSyncLock){
            if (mPrioritySsids.containsKey(ssid)) {
                mPrioritySsids.remove(ssid);
            }
        }
    }

    private WiFiPoiItem getPoi(String ssid)
    {
        synchronized (mPrioritySsidSyncLock) {
            return mPrioritySsids.get(ssid);
        }
    }

    /**
     * Attempt a connection to the priority network. If the network has no saved
     * WiFi configuration, its poi is cleaned up instead.
     *
     * @param priorityNetwork the new network
     */
    private boolean attemptPriorityConnect(WiFiNetwork priorityNetwork)
    {
        boolean attemptOTFConnect = false;
        SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();

        // A priority network without a saved configuration is dropped: listeners get an
        // OMPoiUpdateEvent for its POI and its SSID leaves the map, so later scans stop ranking
        // it, and the method returns false.
        if (!mSMCConnectionManager.hasSavedWifiConfigurations(priorityNetwork))  {
            //clean up
            broadcastPoiCleanupEvent(getPoi(priorityNetwork.getSSID()));
            removePoi(priorityNetwork.getSSID());
        }
        else {
            // Proceeds only while the manager is in its connecting phase with a WiFi active
            // network, the processor allows this network, and the mode is not a user connection.
            if (mSMCConnectionManager.isConnectingPhase() &&
                    priorityNetwork != null && activeNetwork != null && (activeNetwork instanceof SMCWiFiNetwork)
                    && mSMCNetworkProcessor.canConnectToNetwork(priorityNetwork)
                    && mSMCConnectionManager.getConnectMode() != EnumConnectionMode.USER_CONN) {
                // When the active network is itself a priority POI, only a secured priority
                // network qualifies; against a non-priority active network, any allowed priority
                // network qualifies.
                if (isNetworkInPriorityList(((SMCWiFiNetwork) activeNetwork).getSsid())) {
                    if (priorityNetwork.isSecured() && mSMCConnectionManager.hasSavedWifiConfigurations(priorityNetwork)) {
                        attemptOTFConnect = true;
                    } else {
                        attemptOTFConnect = false;
                    }
                } else {
                    attemptOTFConnect = true;
                }
            }

            if (attemptOTFConnect) {
                Log.i(TAG, "Priority network : ", priorityNetwork.toString());

                // The result becomes the manager's answer to the AUTO_CONN request, so the -1 from
                // onUpdateScanList depends on that answer as well as on the checks above.
                attemptOTFConnect = mSMCConnectionManager.checkActiveInterfaceAndProceedConnection(EnumConnectionMode.AUTO_CONN, priorityNetwork);
            }
        }
        // return true if connection is attempted .
        return attemptOTFConnect;
    }

    /**
     * Disconnects an ongoing auto connection attempt to a network
     * that is not in the priority list.
     */
    private void disconnectActiveAutoConnectAttempt()
    {
        SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();
        // Only an automatic connection, still in its connecting phase, to a WiFi SSID outside the
        // priority map is cut; user connections and priority targets keep running.
        if (activeNetwork instanceof SMCWiFiNetwork &&
                mSMCConnectionManager.isConnectingPhase() &&
                !isNetworkInPriorityList(((SMCWiFiNetwork) activeNetwork).getSsid()) &&
                mSMCConnectionManager.getConnectMode() == EnumConnectionMode.AUTO_CONN) {
            try{
            // Logging and continuing means a failed disconnect does not break the geofence event
            // handling.
            mSMCConnectionManager.disconnect(true,new Integer(20));
            } catch (SMCException ex) {
                // not critical
                Log.e(TAG, "Exception ",ex.toString());
            }
        }
    }

}
