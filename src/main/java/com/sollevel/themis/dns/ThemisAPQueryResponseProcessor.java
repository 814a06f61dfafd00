/*
 * Turns the replies gathered by a batch of DNS workers into one ThemisNetworksPayload and hands it
 * to a completion callback, together with the server's do-not-call interval. For each worker,
 * processResponses decodes the raw reply through the native JniHelper. handleSuccessResponse then
 * parses the JSON payload into AP responses, matched by index to the worker's AP requests, and
 * also reads the cellular responses and the dncs value. A worker whose reply fails at any step has
 * all of its AP and cellular requests put on the pending list instead. A THEMIS_BAD_CRYPTO action
 * also triggers a key renewal. mDoNotCallSecs is shared across calls and is overwritten only when
 * a reply carries dncs.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.QoE;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.themis.ThemisNetworksPayload;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*   A Wrapper class to process online dns responses from Themis.
*/
public class ThemisAPQueryResponseProcessor{

    private static String TAG = "OM.ThemisDns.APQueryResponseProcessor";

    private Context mContext;

    // doNotCallSecs value is received from response, in seconds.
    private int mDoNotCallSecs;

    /**
     * Invoked once at the end of each processResponses call, after every worker has been handled.
     */
    final ResponseProcessingCompleted mOnResponseProcessingCompleted;
    JniHelper mJniHelper;

    /**
     * A single JniHelper is created here and reused for every decode done by this processor.
     */
    ThemisAPQueryResponseProcessor(Context context, ResponseProcessingCompleted onProcessingCompleted){
        mContext = context;
        mOnResponseProcessingCompleted = onProcessingCompleted;
        mJniHelper = new JniHelper(mContext);
    }

    /**
     * The results of all responses are packed inside a {@link ThemisNetworksPayload} which is passed
     * to the completion callback. Succeeded requests are appended to its succeeded list, and failed
     * requests are appended to its pending list.
     *
     * @param workers : List of all WorkerThread that processed these request.
     * @param startTime : The start time query.
     */
    public synchronized void processResponses(List<ThemisAPQueryRunner.ThemisDnsWorker> workers, long startTime)
    {
        // A new payload is built on each call, so separate batches never share AP or cellular
        // results. Only mDoNotCallSecs carries over between calls.
        ThemisNetworksPayload networksPayload = new ThemisNetworksPayload();
        int successfulData = 0;
        int numFailData = 0;
        // A worker ends up on the pending list in three cases: its send failed, its reply could
        // not be decoded, or processing its reply returned false. The counters are used only for
        // the log line below.
        for (ThemisAPQueryRunner.ThemisDnsWorker worker : workers) {
            if (worker.isSuccessful()) {
                Log.i(TAG, String.format("Dns request succeeded, raw response = %s",
                        worker.getResponse()));
                // The worker's own header and its request counts are passed so the native decoder
                // works on the same request that produced this reply.
                JniHelper.ThemisResponseMsgAction msg = decodeResponse(worker.getHeader(),
                        worker.getAPRequestList().size(), worker.getCNRequestList().size(), worker.getResponse());
                if(msg == null){
                    Log.i(TAG, String.format("Could not decode the response... sending to rest..."));
                    onQueryFailed(worker, networksPayload);
                    numFailData++;
                }
                else if (!processResponseMsg(worker.getAPRequestList(), worker.getCNRequestList(), msg, networksPayload))
                {
                    onQueryFailed(worker, networksPayload);
                    numFailData++;
                }else{
                    successfulData++;
                }
            } else {
                onQueryFailed(worker, networksPayload);
                numFailData++;
            }
        }
        Log.i(TAG, String.format("Dns query results: Success = %d, Failed = %d",
                successfulData,
                numFailData));
        // Both ends use System.currentTimeMillis, so startTime must come from the same clock. For
        // example, start 1000 and end 1750 give 750. That span also covers the decoding and
        // parsing done in this method.
        long endTime = System.currentTimeMillis();
        networksPayload.setDnsQueryTime(endTime - startTime);
        networksPayload.setQueryStartTime(startTime);
        networksPayload.setQueryEndTime(endTime);

        // mDoNotCallSecs is 0 here if no reply has ever carried dncs, and it can hold a value from
        // an earlier batch.
        mOnResponseProcessingCompleted.onResponseProcessingCompleted(networksPayload, mDoNotCallSecs);
    }

    /**
     * The worker's AP and cellular requests go to the pending list together, even if only one part
     * of its reply was at fault.
     */
    private void onQueryFailed(ThemisAPQueryRunner.ThemisDnsWorker worker, ThemisNetworksPayload networksPayload)
    {
        networksPayload.appendToPendingList(worker.getAPRequestList(), worker.getCNRequestList());
    }

    /**
     * Returns null only for a null or empty response. Otherwise it always returns a message, and a
     * decode failure shows up as a non-success action inside that message.
     */
    private JniHelper.ThemisResponseMsgAction decodeResponse(JniHelper.ThemisMessageHeader header, int ssidsCount,
                                                             int cellularNetworksCount, String response)
    {

        if (StringUtil.isNullOrEmpty(response)) {
            return null;
        }else {
            JniHelper.ThemisResponseMsgAction msg = new JniHelper.ThemisResponseMsgAction();
            mJniHelper.JniProcessThemisMsgAPQueryResponse(header, ssidsCount, cellularNetworksCount,
                    response, msg);
            return msg;
        }

    }

    /**
     * Returns true only for THEMIS_SUCCESS with a reply that parses. THEMIS_BAD_CRYPTO renews the
     * key through the singleton exchanger but still returns false, so the worker's requests still
     * go to pending.
     */
    private boolean processResponseMsg(ArrayList<ThemisAPRequest> apList,
                                       ArrayList<ThemisCNRequest> cellularNetworkRequests,
                                       JniHelper.ThemisResponseMsgAction msg,
                                       ThemisNetworksPayload networksPayload)
    {
        boolean res = false;
        Log.i(TAG, String.format("Response: %s", msg.toString()));
        switch (msg.getAction()){
            case THEMIS_SUCCESS:
                res = handleSuccessResponse(apList, cellularNetworkRequests, msg.mResponseData, networksPayload);
                break;
            case THEMIS_BAD_CRYPTO:
                Log.i(TAG, "Received bad crypto error, renewing themis key.");
                ThemisEcdhKeyExchanger.getInstance(mContext).renewThemisKey();
                break;
            case THEMIS_BAD_PACKET:
            case THEMIS_FAILURE:
            case THEMIS_MISC_FAILURE:
            case THEMIS_UNKNOWN:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Returns false on a size mismatch or on any exception, and the caller then moves the worker
     * to pending. setKronosState runs before the AP loop, so a later exception still leaves the
     * payload's state set. The succeeded lists, however, are appended only at the very end.
     */
    private synchronized boolean handleSuccessResponse(ArrayList<ThemisAPRequest> apRequestList,
                                                       ArrayList<ThemisCNRequest> cellularNetworkRequests,
                                                       String responseJson,
                                                       ThemisNetworksPayload output) {
        boolean res = true;
        try {
            ArrayList<ThemisAPResponse> APsResponseList = new ArrayList<ThemisAPResponse>();
            JSONObject jsonResponseObject = new JSONObject(responseJson);
            // The response must hold one entry per requested AP, otherwise the request fails.
            JSONArray jsonAPArray = jsonResponseObject.getJSONArray("networks");
            // For example, 3 AP requests answered with 2 entries returns false, and the whole
            // worker is moved to pending.
            if (apRequestList.size() != jsonAPArray.length()) {
                Log.i(TAG, "Request and response size are not equal, failing this request...");
                res = false;
            } else {
                Log.i(TAG, "Request and response size are equal, processing responses...");
                // get kronos state
                EnumKronosState usage = EnumKronosState.use;
                // A missing or null "ks" keeps the default use. An unknown name makes valueOf
                // throw IllegalArgumentException, which the catch below turns into a failed
                // worker.
                if (!jsonResponseObject.isNull("ks")) {
                    usage = EnumKronosState.valueOf(jsonResponseObject.getString("ks"));
                }
                // This is payload-wide, so each successful worker overwrites it and the last one
                // processed wins.
                output.setKronosState(usage);
                // iterate on APs
                for (int iAPs = 0; iAPs < jsonAPArray.length(); iAPs++) {
                    JSONObject apObj = jsonAPArray.getJSONObject(iAPs);
                    ThemisAPResponse scannedAPResponse = new ThemisAPResponse(ThemisAPResponse.Source.DNS);
                    scannedAPResponse.setKronosState(usage);
                    // The i-th response entry is paired with the i-th request, so the server's
                    // order must match the request order.
                    ThemisAPRequest apRequest = apRequestList.get(iAPs);
                    // copy SSID from the request.
                    scannedAPResponse.mSSID = apRequest.mSsid;
                    // extract profile restricted value
                    if (!apObj.isNull("pr")) {
                        scannedAPResponse.setProfileRestricted(apObj.getInt("pr"));
                    } else {
                        Log.i(TAG, "handleSuccessResponse: pr value is null");
                    }
                    // extract min signal strength
                    if (!apObj.isNull("mss")) {
                        int minSigStrength = apObj.getInt("mss");
                        scannedAPResponse.mMinSignalStrength = minSigStrength;
                    } else {
                        Log.i(TAG, "handleSuccessResponse: min Signal Strength value is null");
                    }
                    // Read mobile/moving network flag (mob).
                    if (!apObj.isNull("mob")) {
                        boolean isMobile = apObj.getBoolean("mob");
                        scannedAPResponse.setIsMobile(isMobile);
                    } else {
                        Log.i(TAG, "handleSuccessResponse: mobile/moving network flag is null");
                    }

                    // copy BSSIDs from the request
                    int bssidCount = apRequest.mBSSIDList.size();
                    // BSSIDs come from the request, because the response entry carries none that
                    // this code reads.
                    for (String bssid : apRequest.mBSSIDList) {
                        scannedAPResponse.mBSSIDList.add(bssid);
                    }


                    // Stays 0 when "as" is absent, and the AP response then keeps no network
                    // entries.
                    int networksCount = 0;
                    if (!apObj.isNull("as")) {
                        JSONArray jsonNetworksArray = apObj.getJSONArray("as");
                        networksCount = jsonNetworksArray.length();
                        // iterate on responses
                        for (int iNetworks = 0; iNetworks < networksCount; iNetworks++) {
                            ThemisNetworksResponse networksResponse = new ThemisNetworksResponse();
                            JSONObject networksObj = jsonNetworksArray.getJSONObject(iNetworks);
                            // extract type
                            String type = null;
                            if (!networksObj.isNull("t")) {
                                type = networksObj.getString("t");
                                networksResponse.mType = type;
                            } else {
                                Log.i(TAG, "handleSuccessResponse: type value is null");
                            }
                            // extract predicted success (ps)
                            int predictedSuccess = -1;
                            // The -1 default only feeds the log line below. When "ps" is absent,
                            // setPredictedSuccess is not called.
                            if (!networksObj.isNull("ps")) {
                                predictedSuccess = networksObj.getInt("ps");
                                networksResponse.setPredictedSuccess(predictedSuccess);
                            } else {
                                Log.i(TAG, "handleSuccessResponse: predictedSuccess value is null");
                            }
                            // extract probe (pb)
                            int probe = -1;
                            // As with ps, -1 appears only in the log, and mProbe is left untouched
                            // when "pb" is absent.
                            if (!networksObj.isNull("pb")) {
                                probe = networksObj.getInt("pb");
                                networksResponse.mProbe = probe;
                            } else {
                                Log.i(TAG, "handleSuccessResponse: probe value is null");
                            }
                            // optional recovery probe flag (rc)
                            int rc = 0;
                            // 0 is the logged value when "rc" is absent, and mIsRecoveryProbe is
                            // then left untouched.
                            if (!networksObj.isNull("rc")) {
                                rc = networksObj.getInt("rc");
                                networksResponse.mIsRecoveryProbe = rc;
                                Log.i(TAG, "handleSuccessResponse: rc value is ", rc);
                            }

                            // Network entries are added in the order the server sent them.
                            scannedAPResponse.getThemisNetworksResponse().add(networksResponse);

                            Log.i(TAG, String.format("SSID=%s(%s), BSSID count=%s, " +
                                            "network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s",
                                    scannedAPResponse.mSSID, StringUtil.asciiToHex(scannedAPResponse.mSSID),
                                    bssidCount, iNetworks + 1, type, predictedSuccess, probe, rc));

                        }
                    }

                    // extract QoE dictionary
                    setQoE(apObj, scannedAPResponse);

                    Log.i(TAG, "SSID=", scannedAPResponse.mSSID,
                            ",BSSID Count=", bssidCount,
                            " networks count=", networksCount);

                    // A more advanced version of the above Log.
                    Log.i(TAG, String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s," +
                                    " mss=%s, canUse=%s, pr=%s, isMobile=%s",
                            scannedAPResponse.mSSID, StringUtil.asciiToHex(scannedAPResponse.mSSID),
                            bssidCount, networksCount, scannedAPResponse.mMinSignalStrength,
                            scannedAPResponse.canUse(), scannedAPResponse.getProfileRestricted(),
                            scannedAPResponse.isMobile()));

                    // qoe is null when the "qoe" key is absent or when setQoE caught a
                    // JSONException.
                    if (scannedAPResponse.qoe != null) {
                        Log.i(TAG, String.format("qoe uploadSpeed=%s, " +
                                        "downloadSpeed=%s, latency=%s, packetLoss=%s",
                                scannedAPResponse.qoe.getUploadSpeed(),
                                scannedAPResponse.qoe.getDownloadSpeed(),
                                scannedAPResponse.qoe.getLatency(),
                                scannedAPResponse.qoe.getPacketLoss()));
                    } else {
                        Log.i(TAG, "QoE is null");
                    }

                    APsResponseList.add(scannedAPResponse);
                }
                // Cellular parsing runs only after all APs are built. An exception here still
                // fails the whole worker, because appendToSucceededList is never reached.
                ArrayList<ThemisCNResponse> CNsResponseList = new ArrayList<ThemisCNResponse>();
                // Read cellular network responses
                readCellularNetworksResponse(jsonResponseObject, cellularNetworkRequests, CNsResponseList);
                // Read "doNotCallSecs" (dncs).
                if (!jsonResponseObject.isNull("dncs")) {
                    // Overwrites the shared field. A reply without dncs keeps whatever value an
                    // earlier reply set.
                    mDoNotCallSecs = jsonResponseObject.getInt("dncs");
                }else {
                    Log.i(TAG, "handleSuccessResponse: doNotCallSecs value is null");
                }

                // Append the succeded requests to the output.
                output.appendToSucceededList(apRequestList, APsResponseList, cellularNetworkRequests, CNsResponseList);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            res = false;
        }
        return res;
    }
    /**
     * Only JSONException is caught, so a malformed qoe object leaves qoe unset without failing the
     * AP. Any other exception reaches handleSuccessResponse and fails the worker.
     */
    private void setQoE(JSONObject apObj, ThemisAPResponse scannedAPResponse) {
        if (!apObj.isNull("qoe")) {
            try {
                JSONObject qoeJson = apObj.getJSONObject("qoe");
                scannedAPResponse.qoe = QoE.loadJsonObject(qoeJson);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.i(TAG, "handleSuccessResponse: qoe value is null");
        }
    }
    /**
     * Receives the finished payload and the last known do-not-call seconds once per processed
     * batch.
     */
    public interface ResponseProcessingCompleted
    {
        void onResponseProcessingCompleted(ThemisNetworksPayload networksPayload,
                                           int doNotCallSecs);
    }

    /**
     * Parse the json-formatted DNS responses for few attributes to construct cellular networks responses
     *
     * @param jsonResponseObject : Themis response object
     * @param cellularNetworkRequests : list of cellular networks requests
     * @param cellularNetworksResponseList : output list of cellular networks responses
     *
     * @throws JSONException
     */
    private void readCellularNetworksResponse(JSONObject jsonResponseObject,
                                              ArrayList<ThemisCNRequest> cellularNetworkRequests,
                                              ArrayList<ThemisCNResponse> cellularNetworksResponseList)
            throws JSONException
    {
        // A null output list, or a missing or null "cns", yields no cellular responses without
        // failing the request.
        if (cellularNetworksResponseList == null || jsonResponseObject.isNull("cns")) {
            return;
        }
        JSONArray jsonCNArray = jsonResponseObject.getJSONArray("cns");
        Log.i(TAG, "Cellular networks DNS responses = ",jsonCNArray.toString());
        // An empty array returns before the loop, so cellularNetworkRequests is not read at all.
        if (jsonCNArray.length() == 0)
            return;

        ThemisCNRequest request;
        ThemisCNResponse cellularNetworkResponse;
        int length = jsonCNArray.length();
        for (int nIndex = 0; nIndex < length; nIndex++) {

            // Entries are matched to requests by index. A reply with more entries than requests
            // makes get throw, and handleSuccessResponse catches that and fails the worker. A
            // reply with fewer entries leaves the remaining requests without a response.
            request = cellularNetworkRequests.get(nIndex);

            JSONObject jsonObject = jsonCNArray.getJSONObject(nIndex);

            if (jsonObject != null) {

                // Each response pairs the request's cellular network with the raw JSON entry for
                // that index.
                cellularNetworkResponse = new ThemisCNResponse(request.getCellularNetwork(), jsonObject);

                cellularNetworksResponseList.add(cellularNetworkResponse);

                Log.i(TAG, "Received response for cellular network with id = ",
                        cellularNetworkResponse.CellularNetwork.getUniqueId());
            }
        }
    }
}
