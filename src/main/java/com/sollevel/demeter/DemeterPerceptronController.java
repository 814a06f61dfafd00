package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.BatteryStatus;
import com.sollevel.util.BatteryUtil;
import com.sollevel.util.Log;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * The Perceptron takes a set of inputs (battery level, charging state, whether the user is moving) and produces
 * some output: Collect or Don't Collect and the frequency at which the collection occurs.
 */

class DemeterPerceptronController extends iPassHandlerThread { 

    private Context mContext;
    private DemeterNetworkListInfo mRecentNetworkList;
    private EnumDemeterEventType mPrevDemeterEventType;
    private int mNoConnectReason;

    private static final String TAG = "SMC.DemeterPerceptronController";
    /**
     * Thresholds are fractions in the same 0..1 range that overlap() returns; the new-scan check
     * is the stricter one.
     */
    public static final double PERCENTAGE_TO_COMPARE_FOR_NEW = 0.9;
    public static final double PERCENTAGE_TO_COMPARE_FOR_OLD = 0.7;

    private class InputParams {
        float batteryPercentage = 0.0f;
        boolean charging = false;
        boolean stationary = false;
        double networkListOverlapPercent = 0.0d;
        
        @Override
        public String toString() {
            return "battery: " + batteryPercentage 
                    + " charging: " + charging 
                    + " stationary: " + (stationary ? "true" : "false");
        }
    }

    private class OutputResponse {
        boolean shouldCollect = false;
        public double frequency  = 5.0;
        
        @Override
        public String toString() {
            return "collect: " + shouldCollect + " freq: " + frequency;
        }
    }
    
    /**
     * Without a context no subscription is made, so this controller never receives scans.
     */
    DemeterPerceptronController(Context context) {
        super("DemeterPerceptronController");
        super.start();
        mRecentNetworkList = new DemeterNetworkListInfo(new ArrayList<WiFiNetwork>());
        if (context != null) {
            mContext = context;
            registerEvents();
        }
        super.setEventLoggingEnabled(false);
    }

    private void registerEvents()
    {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMNetworksProcessedEvent.class, new NetworksProcessedEventReceiver());
    }

    private class NetworksProcessedEventReceiver extends OMEventReceiver<OMNetworksProcessedEvent>
    {
        @Override
        public void onEvent(OMNetworksProcessedEvent event)
        {
            if (event != null) {
                NetworkCollection networkColl = event.getNetworkList();
                // Rewraps the scan as an AvailableNetworksEvent, which onEvent of this controller
                // handles.
                postEvent(new AvailableNetworksEvent(networkColl, event.getNoConnectReason()));
            }
        }
    }

    /**
     * Lower battery gives a longer interval: charging or 70+ gives 600, 50..70 gives 900, 30..50
     * gives 1200, and below 30 collection stops with frequency 0. NaN also falls to the stop
     * branch, since every comparison is false.
     */
    private OutputResponse powerFunction(boolean charging, float batteryPercent) {
        OutputResponse outputResponse = new OutputResponse();

        if (charging)
        {
            outputResponse.shouldCollect = true;
            outputResponse.frequency = 600d;
        }
        else if (batteryPercent >= 70f)
        {
            outputResponse.shouldCollect = true;
            outputResponse.frequency = 600d;
        }
        else if ((batteryPercent >= 50f) && (batteryPercent < 70f))
        {
            outputResponse.shouldCollect = true;
            outputResponse.frequency = 900d;
        }
        else if ((batteryPercent >= 30f) && (batteryPercent < 50f))
        {
            outputResponse.shouldCollect = true;
            outputResponse.frequency = 1200d;
        }
        else
        {
            //Don't collect
            outputResponse.shouldCollect = false;
            outputResponse.frequency = 0;
        }

        Log.d(TAG, 
                String.format("outputResponse  %s for batteryPercent = %.01f, charging = %b" , 
                        outputResponse.toString(), batteryPercent, charging) );

        return outputResponse;
    }

    /**
     * Capture the inputs and call the powerFunction()
     * 
     *            captureEnvironment is the entry point
     *
     * @param newNetworkList newly provided bssid list
     * @param no_connect_reason reason why no connection was made for this scan
     */
    private void captureEnvironment(DemeterNetworkListInfo newNetworkList,
    		int no_connect_reason) {
        // Don't report empty list

        if (newNetworkList==null || newNetworkList.getNetworkMap() == null || !newNetworkList.getNetworkMap().isEmpty()) {

            // A scan whose network map is empty is ignored entirely, including the reason update
            // below.
            InputParams inputParams = new InputParams();
    
            // Get inputs from current scan            
            // get session id to tag the perceptron output
            String sessionId = ConnectionManagerSM.getInstance(mContext).getCurrentSessionId();
            // Defaults to 1.0 when a list is null, matching overlap()'s null rule.
            double freq_per_newscan_to_compare = 1.0;
            if (mRecentNetworkList!=null)
                freq_per_newscan_to_compare = (mRecentNetworkList.overlap(newNetworkList));
            double freq_per_oldscan_to_compare = 1.0;
            if (newNetworkList!=null)
                freq_per_oldscan_to_compare = (newNetworkList.overlap(mRecentNetworkList));
            inputParams.networkListOverlapPercent = freq_per_newscan_to_compare;
            
            // Get battery power inputs
            BatteryStatus bs = BatteryUtil.getCurrentBatteryStatus();
            inputParams.batteryPercentage = bs.getBatteryPercent();
            inputParams.charging = bs.isCharging();
            
            // Get "When the user is not moving" input
            inputParams.stationary = !ActivityDetectionUtil.isMoving();
            
            // Merge when the scans overlap enough and the no-connect reason is unchanged
            boolean is_merge = false;
            // Merge when over 90% of the new access points are known, or over 70% of the old ones
            // are still seen, and the no-connect reason has not changed since the previous scan
            // (initially 0).
            if( freq_per_newscan_to_compare > PERCENTAGE_TO_COMPARE_FOR_NEW ||
                    freq_per_oldscan_to_compare > PERCENTAGE_TO_COMPARE_FOR_OLD){
                if (mNoConnectReason==no_connect_reason)
                    is_merge = true;
            }
            
            // Call the Output of Demeter to get if we collect or we do not and 
            // frequency per current scan count
            OutputResponse outputResponse = defaultPrediction(inputParams);
    
            // Null only for null inputs, which cannot happen here.
            if (outputResponse != null)
                processPerceptronOutput(is_merge, outputResponse.shouldCollect, outputResponse.frequency, 
                        new ArrayList<WiFiNetwork>(newNetworkList.getNetworkMap().values()),sessionId,
                        no_connect_reason);
            
            // Recorded after processing so that the next scan compares against this scan's reason.
            mNoConnectReason = no_connect_reason;
        }
    }

    /**
     * Process the final output from algorithm
     * @param is_merge : whether the new scan is merged into the current network list
     * @param freqSeconds frequency in seconds
     * @param sessionId : session id used for tagging the perceptron output
     */
    private void processPerceptronOutput(boolean is_merge ,
            boolean shouldCollect, double freqSeconds, List<WiFiNetwork> networkList, 
            String sessionId, int no_connect_reason) {
        // State rules: START when collecting from nothing or STOP; MERGE or RESTART while running;
        // a single STOP when collection ends. If already stopped and still not collecting, the
        // type stays null and nothing is broadcast.
        EnumDemeterEventType demeterEventType = null;

        if (shouldCollect) {
            if (mPrevDemeterEventType == null || mPrevDemeterEventType == EnumDemeterEventType.STOP)
                demeterEventType = EnumDemeterEventType.START;
            else {
                if (is_merge)
                    demeterEventType = EnumDemeterEventType.MERGE;
                else
                    demeterEventType = EnumDemeterEventType.RESTART;
            }
        } else {
            if ( mPrevDemeterEventType != null && mPrevDemeterEventType != EnumDemeterEventType.STOP )
                demeterEventType = EnumDemeterEventType.STOP;
        }
        List<WiFiNetwork> sendNetworkList = networkList;
        if (demeterEventType != null) {
            if (mRecentNetworkList != null) {
                sendNetworkList = collectNetworkList(demeterEventType, networkList, no_connect_reason);
            }
        }

        if (demeterEventType != null) {
            OMDemeterPerceptronEvent perceptronEvent = 
                    new OMDemeterPerceptronEvent(demeterEventType, sendNetworkList, freqSeconds, sessionId,no_connect_reason);
            EventCenter.getInstance().broadcast(perceptronEvent);
            // The previous type changes only when an event is actually broadcast.
            mPrevDemeterEventType = demeterEventType;
        }
    }

    /**
     * Cumulative the list of networks that were seen
     * 
     * @param demeterEventType START, STOP, MERGE or RESTART
     * @param newNetworkList new list of networks discovered
     * @param no_connect_reason reason why no connection was made for this scan
     * @return list of networks to forward to server
     */
    private List<WiFiNetwork> collectNetworkList(EnumDemeterEventType demeterEventType,
    		List<WiFiNetwork> newNetworkList, int no_connect_reason) {
        // On START or RESTART mRecentNetworkList is replaced below and hashMap is pointed at the
        // new map, so the returned list is the networks of the current scan.
        HashMap<String, WiFiNetwork> hashMap = mRecentNetworkList.getNetworkMap();
        if (demeterEventType == EnumDemeterEventType.MERGE ||
                demeterEventType == EnumDemeterEventType.STOP){
            // append to the current list of networks          
            for (WiFiNetwork wifiNet : newNetworkList) {
            	// Only a positive reason is stamped; 0 or a negative value leaves each network's
            	// own reason.
            	if (no_connect_reason > 0)
            		wifiNet.setNoConnectReason(no_connect_reason);
            	// For a known SSID, the access points are added to the stored network; a new SSID
            	// is stored as the caller's object itself, not a clone.
            	if (hashMap.containsKey(wifiNet.getSSID())) {
                    WiFiNetwork oldWifiNet = hashMap.get(wifiNet.getSSID());
                    if (oldWifiNet != null)
                        oldWifiNet.addAccessPoints(wifiNet.getAccessPointList());
                } else hashMap.put(wifiNet.getSSID(), wifiNet);              
            }
        } else {
        	if (no_connect_reason > 0) {
        		for (WiFiNetwork wifiNet : newNetworkList) {
            		wifiNet.setNoConnectReason(no_connect_reason);
                    hashMap.put(wifiNet.getSSID(), wifiNet);              
        		}
        	}
        	// setting new list of networks
            mRecentNetworkList = new DemeterNetworkListInfo(newNetworkList);            
            hashMap = mRecentNetworkList.getNetworkMap();
        }
        // copy the hash map to list and send it
        List<WiFiNetwork> sendNetworkList = new ArrayList<WiFiNetwork>();       
        // Clones are sent so receivers do not share objects with the stored map.
        for (WiFiNetwork wifiNet : hashMap.values())
            sendNetworkList.add(wifiNet.clone());
        return sendNetworkList;
    }

    private OutputResponse defaultPrediction(InputParams inputParams){
        OutputResponse outputResponse = null;
        if ( null == inputParams ) {
            Log.e(TAG, "inputParams  cannot be null");
        }
        else{
            outputResponse = powerFunction(inputParams.charging, inputParams.batteryPercentage);
            // This replaces powerFunction's interval; only shouldCollect is kept from it.
            outputResponse.frequency = calculateFrequency(inputParams);
        }
        return outputResponse;
    }

    private double calculateFrequency(InputParams inputParams) {
        double freq = 0.0;
        if (inputParams == null) {
            Log.e(TAG, "inputParams cannot be null");
        } else {
            double batteryFactor = .0;
            double overlapFactor = .0;

            batteryFactor = normalizeBattery(inputParams.batteryPercentage);
            // range {300, 86400}
            overlapFactor = normalizeScanListOverlapPercentage(inputParams.networkListOverlapPercent);
            // Sum of the two factors. With overlap 0 and battery 60: 300 + 0.05 = 300.05 seconds.
            freq = batteryFactor + overlapFactor;
            // stationary state currently has no effect on the frequency
            freq *= (inputParams.stationary ? 1.0 : 1.0);
            Log.v(TAG, "calculateFrequency, SUM:", freq, "inputParams:", inputParams.toString());
        }
        return freq;
    }

    private double normalizeScanListOverlapPercentage(double overlapPercent) {
        double minScanOccurence = 300; // 5 mins
        double maxScanOccurence = 86400; // 24 hrs

        double newspan = span(maxScanOccurence, minScanOccurence);
        // Maps 0..1 linearly onto 300..86400 seconds, for example 0.5 * 86100 + 300 = 43350.
        double newVal = overlapPercent * newspan + minScanOccurence;
        return newVal;
    }
    
    private double normalizeBattery(double battery)
    {
        
        double minBattery = 0.0;
        double maxBattery = 1200;

        double batteryspan = span(maxBattery, minBattery);
        // Divides the battery value by 1200, for example 60 gives 0.05.
        double newVal = (battery - minBattery) / batteryspan;
        return newVal;
    }

    private double span(double high, double low)
    {
        return high - low;
    }

    private void onAvailableNetworksEvent(AvailableNetworksEvent networksEvent) {
        // Holds the controller's lock for the whole capture, so the overlap checks, state and
        // stored list update as one step.
        synchronized (this) {
            if (null != networksEvent.mNetworkCollection) {
                NetworkCollection c = networksEvent.mNetworkCollection;
                ArrayList<WiFiNetwork> wifiNetworks = c.getAllNetworks();
                DemeterNetworkListInfo networkList = new DemeterNetworkListInfo(wifiNetworks); 
                captureEnvironment(networkList, networksEvent.mNoConnectReason);
            }
        }
    }

    private class AvailableNetworksEvent extends AbstractEvent {
        private NetworkCollection mNetworkCollection;
        private int  mNoConnectReason;
        
        AvailableNetworksEvent(NetworkCollection networks, int no_connect_reason) {
            super("AvailableNetworksEvent");
            mNetworkCollection = networks;
            mNoConnectReason = no_connect_reason;
        }
    }

    @Override
    protected void onEvent(AbstractEvent evt)
    {
        /*
         * Process the event
         */
        if (evt != null)
        {
            // Other event types are ignored.
            if (evt instanceof AvailableNetworksEvent) {
            	
            	onAvailableNetworksEvent((AvailableNetworksEvent) evt);
            
            }
        }
    }
}
