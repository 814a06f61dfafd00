/*
 * Turns responses and probe results from the access-point lookup service into analytics hits under
 * the lowercase THEMIS category. handleEvent casts each event by runtime type and sends it to one
 * of three sendEvent overloads. Probe and false-positive events each send one plain hit whose
 * label is the SSID and stripped BSSID, joined by dashes. Lookup responses collect their request
 * and any fresh per-network answers into an ordered map, which is encoded as an Extra_Params
 * custom dimension. Filtering consults the NetworkService network collection, and a single
 * instance shares the first Context and tracker it is given.
 */
package com.sollevel.analytics.util;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemisAnalyticsHelper implements IAnalyticsHelper
{
    private static final String TAG = "OM.ThemisAnalyticsHelper";
    private static ThemisAnalyticsHelper mInstance;
    /**
     * Lowercased with the default locale.
     */
    private String mCategory = ClientTrackerConstants.Category.THEMIS.toString().toLowerCase();
    private long mValue = 1;//default action value
    private Context mContext;
    private ClientTracker mClientTracker;

    private ThemisAnalyticsHelper(Context context, ClientTracker clientTracker) {
        mContext = context;
        mClientTracker = clientTracker;
    }

    /**
     * Lazy singleton: only the first call's context and clientTracker are stored, and later
     * arguments are ignored.
     */
    public static ThemisAnalyticsHelper getInstance(Context context, ClientTracker clientTracker) {
        if (mInstance == null) {
            mInstance = new ThemisAnalyticsHelper(context, clientTracker);
        }
        return mInstance;
    }

    @Override
    public void handleEvent(OMEvent evt) {
        if (evt instanceof OMThemisFindAPResponseEvent){
            OMThemisFindAPResponseEvent event = (OMThemisFindAPResponseEvent) evt;
            sendEvent(event);
        } else if (evt instanceof OMThemisFalsePositiveResponseEvent){
            OMThemisFalsePositiveResponseEvent event = (OMThemisFalsePositiveResponseEvent) evt;
            sendEvent(event);
        } else if (evt instanceof OMThemisProbeEvent){
            OMThemisProbeEvent event = (OMThemisProbeEvent) evt;
            sendEvent(event);
        }
    }

    private void sendEvent(OMThemisProbeEvent themisProbeDoneEvent)
    {
        final OMThemisProbeEvent.ProbeCompletionType completionType = themisProbeDoneEvent.getCompletionType();
        // Only the three listed completion types send a hit; any other value falls through the
        // switch and sends nothing.
        switch (completionType){
            case SUCCESSFUL:
            case FAILED:
            case ABORTED:
                final WiFiNetwork network = themisProbeDoneEvent.getProbingNetwork();
                final String completionTypeStr = completionType.toString().toLowerCase();
                // For example, SSID "Cafe", stripped BSSID B and a FAILED probe give
                // "Cafe-B-failed".
                final String probeCompletionLabel = String.format("%s-%s-%s", network.getSSID() , network.mStrippedBssid,
                        completionTypeStr);
                mClientTracker.sendEvent(mCategory,"probe_completion" , probeCompletionLabel, 1);
                break;
        }
           
    }

    /**
     * Category - themis, action - query_results, label - success/fail.
     * Custom dimension holds the request, the non-cached network responses,
     * the type and the dns/http query times.
     */
    private void sendEvent(OMThemisFindAPResponseEvent event)
    {
        // The request goes in first, so it always leads the encoded dimension string.
        Map<String, String> cdMap = new LinkedHashMap();
        //append req
        cdMap.put("req", ThemisAPRequest.getLogString(event.getNetworkRequestList()));
        //append themis/kronos response of fresh calls
        String label = "";
        boolean isDataPresent = false;
        // Only a 200 response is examined; any other code sets "fail", but isDataPresent stays
        // false, so no hit is sent.
        if (event.getResponseCode() == 200) { 
            label = "success";
            List<ThemisAPResponse> themisAPResponseList = event.getScanListResponse();
            for (ThemisAPResponse response : themisAPResponseList) {
                // Cached answers are skipped, and so are networks that isThemisStatusKnown
                // rejects, so only fresh answers for matching networks are added.
                if (response.getSource() != ThemisAPResponse.Source.CACHE
                        && isThemisStatusKnown(response.mBSSIDList))   {
                    final String kronosResponse = ThemisNetworksResponse.getResponseJsonString(response.getThemisNetworksResponse());
                    appendThemisEvalData(response.mSSID, kronosResponse, response.getSource(), cdMap);
                    isDataPresent = true;
                }
            }
        } else {
            label = "fail";
        }
        
        // Type and query times are appended after the per-network entries, and the hit is sent
        // only when at least one entry was added.
        if (isDataPresent) {
            //append type
            cdMap.put("typ","themis");
            //append dnsquerytime
            cdMap.put("dnsquerytime",String.format("%d", event.DnsQueryTime));
            //append httpquerytime
            cdMap.put("httpquerytime",String.format("%d", event.HttpQueryTime));
            String dimensionData = AnalyticUtil.getCustomParam(cdMap);
            Log.v(TAG, "ThemisAnalyticsData : ", dimensionData);
            mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Extra_Params.index(),
                    dimensionData, mCategory, "query_results", label, mValue);
        }
    }
    
    private boolean isThemisStatusKnown(List<String> bssidList)
    {
        WiFiNetwork network = null;
        // The first BSSID found in the local network collection decides; the remaining BSSIDs are
        // not checked.
        for (String bssid : bssidList) {
            network = NetworkService.getInstance(mContext).getNetworkCollection().findNetwork(bssid);
            if (network != null) {
                break;
            }
        }
        // True only when a network was found, its status is known, and it is marked as a false
        // positive; otherwise false.
        final boolean themisStatusKnown = (network != null && network.isThemisStatusKnown()) ? network.isThemisFalsePositiveNetwork() : false;
        return themisStatusKnown;
    }

    /**
     * Put the response into the map under the key SSID&src=source
     */
    private void appendThemisEvalData(String ssid, String response,
            ThemisAPResponse.Source src, Map<String, String> cdMap)
    {
        // For example, SSID "Cafe" with a NETWORK source gives the key "Cafe&src=NETWORK"; a
        // second response with the same SSID and source overwrites the first.
        String network = String.format("%s&src=%s",ssid,src.toString());
        cdMap.put(network,response);
    }

    /**
     * Sends a false_positives event labelled with SSID and stripped BSSID
     */
    private void sendEvent(OMThemisFalsePositiveResponseEvent responseEvent) {
        final WiFiNetwork network = responseEvent.getNetwork();
        // For example, "Cafe-B", using the same SSID-BSSID shape as the probe label but without a
        // completion suffix.
        String label = String.format("%s-%s", network.getSSID() , network.mStrippedBssid);
        mClientTracker.sendEvent(mCategory,"false_positives" , label, mValue);
    }
}
