/*
 * Queries a REST service about nearby Wi-Fi access points and cellular networks and turns its
 * reply into app-wide events. processNewNetworks stores the payload, builds a JSON body from its
 * pending AP and cellular requests, and sends it through the inner OMHttpClientHelper, which reads
 * the status right after the call returns. On status 200 the reply is parsed into AP and cellular
 * responses and merged with results the payload already holds, and a ThemisScanListResponseEvent
 * is posted to this handler thread, whose onEvent rebroadcasts it through EventCenter. On any
 * other status, cached responses are tried and the networks still pending are broadcast as failed.
 * Request building and reply handling share mNetworksPayload.
 */
package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.networksvc.OMNetwork;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on its own handler thread so that scan-list results posted with postEvent are delivered
 * back through onEvent on that thread.
 */
public class ThemisRestHelper extends iPassHandlerThread
{

	public static final String TAG = "OM.ThemisRestHelper";
	/**
	 * Payload of the request in flight. It is set at the start of processNewNetworks and read
	 * while the body is built and the reply is handled. handleSuccessResponse sets it to null at
	 * its end.
	 */
	private ThemisNetworksPayload mNetworksPayload;

    /**
     * Source of cached AP responses and receiver of the global Kronos state parsed from each
     * successful reply.
     */
    private ThemisHandler mThemisHandler;

	/**
	 * Sent as the "pl" value of every request body.
	 */
	private static final String PLATFORM_ANDROID = "android";
	/**
	 * Static and overwritten by each constructor call; used for Config, ApplicationPrefs and
	 * NetworkService lookups.
	 */
	private static Context sContext;
	private static ThemisRestHelper mThemisRestHelper;

	public ThemisRestHelper(Context context, ThemisHandler themisHandler) 
	{
		super(TAG);
		// The thread is started here, so events can be posted as soon as construction returns.
		super.start();
		sContext = context;
        mThemisHandler = themisHandler;
	}
	
	public void uninitialize() 
	{
		// Stops the handler thread, then drops the handler reference so no further Kronos state or
		// cache calls reach it.
		super.shutdown();
        mThemisHandler = null;
	}
	
	/**
	 * Synchronized, so two payloads are never built and sent at the same time through the shared
	 * mNetworksPayload. The request is sent with sync set to true and handled before this method
	 * returns. Any exception is only logged, and the returned value is -1 on every path.
	 */
	public synchronized int processNewNetworks(ThemisNetworksPayload networksPayload)
	{
		int retVal = -1;
		if (networksPayload != null)
		{
			Log.d(TAG, "processNewNetworks via Rest called for networks= ", networksPayload.getPendingAPRequestListString());			
			try{
                // Must be assigned before getJSONObjectforFindNetworks runs, because that method
                // reads the location from mNetworksPayload.
                mNetworksPayload = networksPayload;

				/*create the JSON Object to be sent in REST API body for AP networks*/
				ArrayList<ThemisAPRequest> pendingNetworksList = networksPayload.getPendingAPRequestList();
				/*two params pendingNetworksList and cnRequestList
				 * pendingNetworksList - AP networks
				 * cnRequestList - Cellular networks
				 * if getJSONObjectforFindNetworks(null, cnRequestList) that means we are interested only
				 * in Cellular networks
				 */
				JSONObject findAccessPointsRecord = getJSONObjectforFindNetworks(pendingNetworksList, networksPayload.getPendingCNRequestList());

				/*create string from the JSONObject to be sent in REST API body*/
				String scanListQueryData = findAccessPointsRecord.toString();
				
				// Target URL of the query, read from Config on every call.
				String kronosRestAPQueryApi = Config.getInstance(sContext).getKronosRestAPQueryApi();
				
				/*create the HTTP client helper that sends the query */
				OMHttpClientHelper httpHelper = new OMHttpClientHelper("ExampleKronos");           
				
				/*Get the HTTP client socket open and then pass the query*/
				httpHelper.sendHttpRequest(pendingNetworksList, kronosRestAPQueryApi , 1, scanListQueryData.toString(), true, 20);	
			}catch (Exception ex)
			{
				// Networks whose request throws here get no success or failure event from this
				// method.
				Log.e(TAG, "processNewNetworks Exception: " + ex.getMessage());
			}
		}
		
		return retVal;
	}
	
	private String getProfileIDString()
	{
		// Builds the "pv" value as the profile ID followed by ".V" and the profile version; for
		// example, ID x with version 7 gives "x.V7".
		String profileID = Config.getInstance(sContext).getProfileID();
		String profileVersion = ".V";
		profileVersion += Config.getInstance(sContext).getProfileVersion();
		
		String profileIDString = profileID + profileVersion;
		return profileIDString;
	}

	/**
	 * Builds the request body holding the AP networks and the cellular networks to query.
	 */
	public JSONObject getJSONObjectforFindNetworks(ArrayList<ThemisAPRequest> networkList, ArrayList<ThemisCNRequest> cnRequestList)
	{
		// Adds "lat" and "lng" only when the payload has a location, "aps" only when networkList
		// is non-null and "cns" only when cnRequestList is non-null. A JSONException is logged and
		// the object built so far is returned. Requires mNetworksPayload to be set, since its
		// location is read without a null check.
		JSONObject findAccessPointsRecord = new JSONObject();
		try {			
			findAccessPointsRecord.put("pl", PLATFORM_ANDROID);
			findAccessPointsRecord.put("pv", getProfileIDString());
			
			Location location = mNetworksPayload.getLocation();
			if(location != null){
				findAccessPointsRecord.put("lat", location.getLatitude());
				findAccessPointsRecord.put("lng", location.getLongitude());
			}

            if (networkList != null) {
                findAccessPointsRecord.put("aps", getJSONArrayForNetworkList(networkList));
            }

			if (cnRequestList != null)
			{
				findAccessPointsRecord.put("cns", getJSONArrayForCellularNetworkList(cnRequestList));
			}

			// With org.json, putting a null value removes the key, so the body carries no "ks"
			// entry.
			findAccessPointsRecord.put("ks", null);
		}
		catch (JSONException e) {
			Log.e(TAG, "Exception:", e.getMessage());
		}
		return findAccessPointsRecord;
	}

	
	/**
	 * generate the Json Array for all the networks to be included in search query
	 */
	public JSONArray getJSONArrayForNetworkList(ArrayList<ThemisAPRequest> networkList)
	{
		// One record per request, in list order; an empty list gives an empty array.
		JSONArray networkRecordsArr = new JSONArray();
		
		for (int i = 0; i < networkList.size(); i++)
		{
			ThemisAPRequest netRec = networkList.get(i);
            networkRecordsArr.put(getJSONObjectforNetwork(netRec));
		}		
		return networkRecordsArr;
	}

	public JSONArray getJSONArrayForCellularNetworkList(ArrayList<ThemisCNRequest> cnRequestList)
	{
		// Each cellular request is converted with its network's toJsonObject; entries that return
		// null are skipped, so the array can be shorter than the request list.
		JSONArray cellularNetworksArray = new JSONArray();

		for (int i = 0; i < cnRequestList.size(); i++)
		{
			ThemisCNRequest request = cnRequestList.get(i);
			JSONObject json = request.getCellularNetwork().toJsonObject();
			if (json != null)
			{
				cellularNetworksArray.put(json);
			}
		}

		return cellularNetworksArray;
	}
	
	/**
	 * Generate JSON object for the network being tested
	 */
	public JSONObject getJSONObjectforNetwork(ThemisAPRequest netRec)
	{
		// Record keys: "s" is the SSID encoded by StringUtil.asciiToHex, "b" is the BSSID array
		// and "se" is 1 for an open network and 0 otherwise. A JSONException is logged and the
		// partly filled record is returned.
		JSONObject networkRecord = new JSONObject();
		try {
			//Convert SSID to hex string
			String ssidHex = StringUtil.asciiToHex(netRec.mSsid);

			networkRecord.put("s", ssidHex);
			networkRecord.put("b", getJSONArrayForBSSIDList(netRec));
			networkRecord.put("se", (netRec.mIsOpen == true) ? 1 :0);			
		}
		catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}

		return networkRecord;
	}

	/**
	 * generate the Json Array for all the BSSIDS to be included in search query
	 */
	public JSONArray getJSONArrayForBSSIDList(ThemisAPRequest netRec)
	{
		// Copies the BSSID strings unchanged and in order into the array.
		JSONArray bSSIDSArr = new JSONArray();
		for (int i = 0; i < netRec.mBSSIDList.size(); i++)
		{
            String stripBssid = netRec.mBSSIDList.get(i);
			bSSIDSArr.put(stripBssid);
		}
		return bSSIDSArr;
	}
	
	public JSONObject getJSONObjectforDummyNetwork(ThemisAPRequest netRec)
	{
		// Returns a record with fixed "b" and "s" values, whatever netRec holds.
		JSONObject networkRecord = new JSONObject();
		try {			
			networkRecord.put("b", "0023046F287D");
			networkRecord.put("s", "54544E45542057694669");	

		}
		catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}

		return networkRecord;
	}

	@Override
	protected void onEvent(AbstractEvent evt) 
	{
		// Only an event whose class is exactly ThemisScanListResponseEvent is handled, since the
		// check uses equals and not instanceof; any other event is ignored. Exceptions from
		// handling are logged and not rethrown.
		if (evt != null)
		{
			try{
				Class<? extends AbstractEvent> type = evt.getClass();
				if (type.equals(ThemisScanListResponseEvent.class))
				{
					onHandleThemisResponseEvent((ThemisScanListResponseEvent)evt);
				}			
			}catch (Exception ex)
			{
				Log.e(TAG, "ThemisRestHelper raised exception while processing ThemisScanListResponseEvent event:", ex.getMessage());
			}
		}
	}

	
	private void onHandleThemisResponseEvent(ThemisScanListResponseEvent scanListResEvent)
	{
		if (scanListResEvent != null)
		{
			ArrayList<ThemisAPResponse> networkResponseList = scanListResEvent.getAPResponseList();

			// Status 200 is passed here, whether the responses came from the REST reply or from
			// the cache.
			OMThemisFindAPResponseEvent findAPResponseEvent = 
				new OMThemisFindAPResponseEvent(scanListResEvent.getNetworkRequestList(), networkResponseList, 
                        200, scanListResEvent.DnsQueryTime, scanListResEvent.HttpQueryTime, scanListResEvent.StartTime, scanListResEvent.EndTime); 		
			
			EventCenter.getInstance().broadcast(findAPResponseEvent);
		}
	}
	
	/**
	 * Carries the request list, the matching AP responses and the timing values from the HTTP
	 * helper to the handler thread.
	 */
	class ThemisScanListResponseEvent extends iPassHandlerThread.AbstractEvent
	{
		/**
		 * The empty list set here is always replaced by the constructor argument.
		 */
		ArrayList<ThemisAPRequest> mNetworkRequestList = new ArrayList<ThemisAPRequest>();
		protected ArrayList<ThemisAPResponse> mAPResponseList;

        /**
         * DNS lookup time taken from the payload; HttpQueryTime is the end time minus the start
         * time of the HTTP step.
         */
        public final long DnsQueryTime;
        public final long HttpQueryTime;
		public final long StartTime;
        public final long EndTime;

		public ThemisScanListResponseEvent(ArrayList<ThemisAPRequest> networkRequestList,
                                           ArrayList<ThemisAPResponse> apResponseList, long dnsQueryTime, long httpQueryTime,
                                           long startTime, long endTime) 
		{
			super("ThemisScanListResponseEvent");
			mAPResponseList = apResponseList;
			mNetworkRequestList = networkRequestList;
            DnsQueryTime = dnsQueryTime;
            HttpQueryTime = httpQueryTime;
			StartTime = startTime;
            EndTime = endTime;
		}

		public ArrayList<ThemisAPResponse> getAPResponseList() 
		{
			return mAPResponseList;
		}

		public ArrayList<ThemisAPRequest> getNetworkRequestList() 
		{
			return mNetworkRequestList;
		}
	}


    /**
     * Inner class to handle the HTTP callbacks
     */

    private class OMHttpClientHelper implements HttpCallBack
    {
        /**
         * Each instance wraps one client and is used for one request, whose status and data
         * processResponse reads afterwards.
         */
        OMHttpClient mHttpClient = null;
        static final int HTTP_TIMEOUT = 20;

        public OMHttpClientHelper(String userAgent)
        {
            mHttpClient = new OMHttpClient(this, userAgent);
            // The body is JSON, and response and post data are not logged.
            mHttpClient.setContentType("application/json");
            mHttpClient.setLogResponseData(false);
            mHttpClient.setLogPostData(false);
        }

        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        public void sendHttpRequest(ArrayList<ThemisAPRequest> networkRequestList, String url, int method, String postData, boolean sync, int timeout)
        {
            // Start time for the timing values; for example, a start of 1000 ms and an end of 1350
            // ms give an HTTP query time of 350.
            long startTime = System.currentTimeMillis();

            mHttpClient.sendHttpRequest(url, method, postData, sync, HTTP_TIMEOUT);

            // Runs right after the send returns, so it relies on the request having been made with
            // sync set to true.
            processResponse(networkRequestList, startTime);
        }

        public void processResponse(ArrayList<ThemisAPRequest> networkRequestList, long startTime)
        {
            // Only status 200 counts as success; every other status, including a failed
            // connection, takes the cache path below.
            if (mHttpClient.getStatusCode() == 200)
            {
                try
                {
                    processHttpResponse(networkRequestList, mHttpClient.getResponseData(), startTime);
                }
                catch (SecurityException e)
                {
                    String msg = String.format("SecurityException %s", e.getMessage());
                    Log.e(TAG, msg);
                }

                // Logged after the try block, even when a SecurityException was caught.
                Log.d(TAG, "Successfully processed response from Themis server");
            }
            else
            {
                long endTime = System.currentTimeMillis();
                Log.i(TAG, "Failed to get response from Themis server..., rechecking cache ", mHttpClient.getExceptionMessage());

                // Moves pending requests that have a cached response into the payload's succeeded
                // lists before anything is reported.
                getResponsesFromCache(mNetworksPayload);
                // Cached results are posted as a scan-list event, so they reach listeners as a
                // status-200 broadcast through onEvent.
                if (mNetworksPayload.hasSuccessfulResponses())
                {
                    ThemisScanListResponseEvent responseEvent = new ThemisScanListResponseEvent(mNetworksPayload.getSucceededAPRequestList(),
                            mNetworksPayload.getSucceededAPResponseList(),
                            mNetworksPayload.getDnsQueryTime(), endTime - startTime, startTime, endTime);
                    postEvent(responseEvent);
                }

                // Whatever is still pending after the cache lookup is broadcast with a null
                // response list and status -1.
                if (!mNetworksPayload.getPendingAPRequestList().isEmpty())
                {
                    // Report failure for the remaining networks
                    OMThemisFindAPResponseEvent findAPResponseEvent =
                            new OMThemisFindAPResponseEvent(mNetworksPayload.getPendingAPRequestList(),
                                    null, -1, mNetworksPayload.getDnsQueryTime(),
                                    endTime - startTime, startTime, endTime);
                    EventCenter.getInstance().broadcast(findAPResponseEvent);
                }
            }
        }

        /**
         * Exceptions that escape handleSuccessResponse are logged here and go no further.
         */
        private void processHttpResponse(ArrayList<ThemisAPRequest> networkRequestList, String responseData, long startTime)
        {
            try
            {
                // Handle success response
                handleSuccessResponse(networkRequestList, responseData, startTime);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }

        /**
         * parse the HTTP response for all the networks and post the results
         * as a ThemisScanListResponseEvent
         */
        private void handleSuccessResponse(ArrayList<ThemisAPRequest> networkRequestList, String responseJson, long startTime)
        {
            try{
                // Any exception from here on, such as malformed JSON, a missing "aps" or "b"
                // array, or an unknown ks name, is caught below. In that case no scan-list or
                // cellular result is posted, the pending networks are reported as failed with
                // status -1, and mNetworksPayload is still cleared.
                JSONObject jsonResponseObject = new JSONObject(responseJson);
                // One ThemisAPResponse per entry of the reply's "aps" array, in reply order.
                ArrayList<ThemisAPResponse> APsResponseList = new ArrayList<ThemisAPResponse>();

                // Get global kronos state
                EnumKronosState usage = EnumKronosState.use; // Default is use if ks is null

                // If is ks value is null, default value use is used for kronos state
                // if it is not null, the value is used.
                if(!jsonResponseObject.isNull("ks"))
                {
                    usage = EnumKronosState.valueOf(jsonResponseObject.getString("ks")) ;
                    Log.i(TAG, "handleSuccessResponse: ks value is ", usage);
                }
                else
                {
                    Log.i(TAG, "handleSuccessResponse: ks value is null");
                }

                // Set before the "aps" array is read, so the handler gets the new state even when
                // a later part of the reply fails to parse.
                mThemisHandler.setKronosState(usage);

                JSONArray jsonAPArray = jsonResponseObject.getJSONArray("aps");

                for(int iAPs = 0; iAPs < jsonAPArray.length() ; iAPs++)
                {
                    JSONObject apObj = jsonAPArray.getJSONObject(iAPs);
                    // Each response is marked as coming from the REST source and gets the global
                    // Kronos state.
                    ThemisAPResponse scannedAPResponse = new ThemisAPResponse (ThemisAPResponse.Source.REST);

                    // store kronos state inside scanned AP response
                    scannedAPResponse.setKronosState(usage);

                    // If pr value is not null, the value is used.
                    if (!apObj.isNull("pr"))
                    {
                        scannedAPResponse.setProfileRestricted(apObj.getInt("pr")) ;
                    }
                    else
                    {
                        Log.i(TAG, "handleSuccessResponse: pr value is null");
                    }

                    // The SSID arrives hex-encoded and is decoded back; an empty decoded result is
                    // logged but the response is still kept.
                    if (!apObj.isNull("s"))
                    {
                        String ssid = apObj.getString("s");
                        scannedAPResponse.mSSID = StringUtil.hexToAscii(ssid);
                        if (StringUtil.isNullOrEmpty(scannedAPResponse.mSSID))
                        {
                            Log.e(TAG, String.format("handleSuccessResponse: Invalid ssid value in response : %s",
                                    ssid));
                        }
                    }
                    else
                    {
                        Log.i(TAG, "handleSuccessResponse: ssid value is null");
                    }


                    if (!apObj.isNull("mss"))
                    {
                        int minSigStrength = apObj.getInt("mss");
                        scannedAPResponse.mMinSignalStrength = minSigStrength ;
                    }
                    else
                    {
                        Log.i(TAG, "handleSuccessResponse: min Signal Strength value is null");
                    }

                    if (!apObj.isNull("mob"))
                    {
                        scannedAPResponse.setIsMobile(apObj.getBoolean("mob"));
                    }
                    else
                    {
                        Log.i(TAG, "handleSuccessResponse: isMobile/Moving flag is null");
                    }

                    // Get network array for this AP response
                    int bssidCount = -1;
                    int networksCount = 0;

                    // "b" is required: if it is missing, getJSONArray throws and the whole reply
                    // goes to the catch below.
                    JSONArray jsonBSSIDArray = apObj.getJSONArray("b");

                    // After this loop bssidCount equals the array length, which is the BSSID count
                    // shown in the log lines below.
                    for(bssidCount = 0; bssidCount < jsonBSSIDArray.length() ; bssidCount++)
                    {
                        String bssid = jsonBSSIDArray.getString(bssidCount);
                        scannedAPResponse.mBSSIDList.add(bssid);
                    }

                    // "as" is optional; without it the response has no network entries and
                    // networksCount stays 0.
                    if (!apObj.isNull("as"))
                    {
                        JSONArray jsonNetworksArray = apObj.getJSONArray("as");

                        networksCount = jsonNetworksArray.length();

                        // Get each network in network array
                        for (int iNetworks = 0; iNetworks < networksCount; iNetworks++) {

                            ThemisNetworksResponse networksResponse = new ThemisNetworksResponse();
                            JSONObject networksObj = jsonNetworksArray.getJSONObject(iNetworks);
                            String type = null;
                            if (!networksObj.isNull("t")) {
                                type = networksObj.getString("t");
                                networksResponse.mType = type;
                            } else {
                                Log.i(TAG, "handleSuccessResponse: type value is null");
                            }

                            // The local defaults of -1 for ps and pb and 0 for rc are only used in
                            // the log line; when a key is absent the response field is not set.
                            int predictedSuccess = -1;
                            if (!networksObj.isNull("ps")) {
                                predictedSuccess = networksObj.getInt("ps");
                                networksResponse.setPredictedSuccess(predictedSuccess);
                            } else {
                                Log.i(TAG, "handleSuccessResponse: predictedSuccess value is null");
                            }

                            int probe = -1;
                            if (!networksObj.isNull("pb")) {
                                probe = networksObj.getInt("pb");
                                networksResponse.mProbe = probe;
                            } else {
                                Log.i(TAG, "handleSuccessResponse: probe value is null");
                            }

                            int rc = 0;
                            if (!networksObj.isNull("rc")) {
                                rc = networksObj.getInt("rc");
                                networksResponse.mIsRecoveryProbe = rc;
                                Log.i(TAG, "handleSuccessResponse: rc value is ", rc);
                            }

                            scannedAPResponse.getThemisNetworksResponse().add(networksResponse);

                            Log.i(TAG, String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s",
                                    scannedAPResponse.mSSID, StringUtil.asciiToHex(scannedAPResponse.mSSID),
                                    bssidCount, iNetworks + 1, type, predictedSuccess, probe, rc));
                        }
                    }

                    // Add QoE in the API responses
                    setQoE(apObj, scannedAPResponse);


                    Log.i(TAG, String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, mss=%s, canUse=%s,"
                                    + " pr=%s, isMobile=%s",
                            scannedAPResponse.mSSID, StringUtil.asciiToHex(scannedAPResponse.mSSID),
                            bssidCount, getBssidsLogString(scannedAPResponse.mBSSIDList), networksCount,
                            scannedAPResponse.mMinSignalStrength, scannedAPResponse.canUse(), scannedAPResponse.getProfileRestricted(),
                            scannedAPResponse.isMobile()));

                    if (scannedAPResponse.qoe != null) {
                        Log.i(TAG, String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                scannedAPResponse.qoe.getUploadSpeed(), scannedAPResponse.qoe.getDownloadSpeed(),
                                scannedAPResponse.qoe.getLatency(), scannedAPResponse.qoe.getPacketLoss()));
                    }
                    else
                    {
                        Log.i(TAG, "QoE is null");
                    }

                    APsResponseList.add(scannedAPResponse);
                }

                ArrayList<ThemisCNResponse> CNsResponseList = new ArrayList<>();
                // A cellular parse error throws a JSONException here and goes to the catch below.
                readCellularNetworksResponse(jsonResponseObject, CNsResponseList);

                // Get doNotCallSec value
                if(!jsonResponseObject.isNull("dncs"))
                {
                    int doNotCallSecs = jsonResponseObject.getInt("dncs") ;
                    ApplicationPrefs.getInstance(sContext).setThemisDncs("ThemisRestAPQueryDncs", doNotCallSecs);
                    Log.i(TAG, "handleSuccessResponse: doNotCallSecs value is ", doNotCallSecs);
                }
                else
                {
                    // Reset value
                    ApplicationPrefs.getInstance(sContext).setThemisDncs("ThemisRestAPQueryDncs", 0);
                    Log.i(TAG, "handleSuccessResponse: doNotCallSecs value is null");
                }

                // Requests answered earlier are appended to the REST results, so the posted event
                // covers both sets.
                if(mNetworksPayload.hasSuccessfulResponses())
                {
                    networkRequestList.addAll(mNetworksPayload.getSucceededAPRequestList());
                    APsResponseList.addAll(mNetworksPayload.getSucceededAPResponseList());
                }

                if (mNetworksPayload.hasSuccessfulCNResponses()) {
                    CNsResponseList.addAll(mNetworksPayload.getSucceededCNResponseList());
                }

                // Must run before mNetworksPayload is set to null at the end of this method, since
                // sendCNResponseEvent reads it.
                sendCNResponseEvent(CNsResponseList);

                // When the payload records a DNS time above 0, the reported start is the payload's
                // query start time and not the HTTP start.
                long KronosStartTime = startTime;
                if(mNetworksPayload.getDnsQueryTime() > 0)
                    KronosStartTime = mNetworksPayload.getQueryStartTime();

                long endTime = System.currentTimeMillis();

                ThemisScanListResponseEvent responseEvent = new ThemisScanListResponseEvent(networkRequestList, APsResponseList,
                        mNetworksPayload.getDnsQueryTime(), endTime - startTime, KronosStartTime, endTime);
                // Delivered on the handler thread to onEvent, which broadcasts it with status 200.
                postEvent(responseEvent);
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());

                // Only networkRequestList is reported here; requests answered from cache earlier
                // are not included in this failure event.
                if (!networkRequestList.isEmpty())
                {
                    // Report failure for the networks still waiting on this reply
                    long endTime = System.currentTimeMillis();
                    OMThemisFindAPResponseEvent findAPResponseEvent =
                            new OMThemisFindAPResponseEvent(networkRequestList,
                                    null, -1, mNetworksPayload.getDnsQueryTime(),
                                    endTime - startTime, startTime, endTime);
                    EventCenter.getInstance().broadcast(findAPResponseEvent);
                }
            }

            // Reached on both the success and the failure path of the parse.
            mNetworksPayload = null;
        }

        /**
         * A malformed "qoe" object is logged and qoe is not assigned; a missing one is only
         * logged.
         */
        private void setQoE(JSONObject apObj, ThemisAPResponse scannedAPResponse)
        {
            if (!apObj.isNull("qoe"))
            {
                try {
                    scannedAPResponse.qoe = QoE.loadJsonObject(apObj.getJSONObject("qoe"));
                }
                catch (JSONException e)
                {
                  Log.e(TAG, e.getMessage());
                }
            }
            else
            {
                Log.i(TAG, "handleSuccessResponse: qoe value is null");
            }
        }

        /**
         * Left empty; the response is read directly after sendHttpRequest in processResponse.
         */
        @Override
        public void httpInterfaceCallback(UserRequest userRequest) {

        }

        private void readCellularNetworksResponse(JSONObject jsonResponseObject, ArrayList<ThemisCNResponse> themisCNResponses)
                throws JSONException
        {
            // Adds nothing when the list is null or "cns" is absent or null; an empty array adds
            // nothing either. Each object becomes a ThemisCNResponse in array order.
            if (themisCNResponses != null && !jsonResponseObject.isNull("cns"))
            {
                JSONArray jsonCNArray = jsonResponseObject.getJSONArray("cns");

                Log.i(TAG, "Cellular networks REST response = ", jsonCNArray.toString());

                if (jsonCNArray.length() != 0)
                {
                    for(int i = 0, length = jsonCNArray.length(); i < length; i++)
                    {
                        JSONObject jsonObject = jsonCNArray.getJSONObject(i);
                        if (jsonObject != null)
                        {
                            ThemisCNResponse cnResponse = new ThemisCNResponse(jsonObject);
                            themisCNResponses.add(cnResponse);
                            Log.i(TAG, "Received response for cellular network with id = ", cnResponse.CellularNetwork.getUniqueId());

                        }
                    }
                }
            }
        }
    }

    /**
     * Merges cellular results and broadcasts them once with status 200. Cached successes from the
     * payload come first. When restResponseList is non-empty, every pending cellular request is
     * added along with the given responses. Example: one cached pair and two REST responses give
     * one cached request plus all pending requests, and three responses. Nothing is broadcast when
     * the merged response list is empty. Reads mNetworksPayload, so it must be called while that
     * field is set.
     */
    private void sendCNResponseEvent(ArrayList<ThemisCNResponse> restResponseList)
    {
        ArrayList<ThemisCNRequest> mergedRequestList = new ArrayList<>();
        ArrayList<ThemisCNResponse> mergedResponseList = new ArrayList<>();

        if (mNetworksPayload.hasSuccessfulCNResponses())
        {
            mergedRequestList.addAll(mNetworksPayload.getSucceededCNRequestList());
            mergedResponseList.addAll(mNetworksPayload.getSucceededCNResponseList());
        }

        if (restResponseList.size() > 0)
        {
            mergedRequestList.addAll(mNetworksPayload.getPendingCNRequestList());
            mergedResponseList.addAll(restResponseList);
        }

        if (mergedResponseList.size() > 0)
        {
            OMThemisFindCNResponseEvent cnResponseEvent =
                    new OMThemisFindCNResponseEvent(mergedRequestList, mergedResponseList, 200);

            EventCenter.getInstance().broadcast(cnResponseEvent);
        }
    }

    /**
     * Formats a list for logging: null gives an empty string, an empty list gives "[]", and
     * ["A","B"] gives "[A,B,]" with a trailing comma.
     */
    private String getBssidsLogString(List<String> bssidList)
    {
        if (bssidList == null)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');

        for(String bssid : bssidList)
        {
            sb.append(bssid);
            sb.append(',');
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * For each pending AP request, looks up the network by SSID and asks the handler for a cached
     * response. Each hit is added to the succeeded request and response lists and removed from the
     * pending list, all through the lists the payload getters return. Example: pending [A,B,C]
     * with only B cached checks C, then moves B, then checks A, leaving [A,C] pending and B
     * succeeded.
     */
    private void getResponsesFromCache(ThemisNetworksPayload networksPayload)
    {
        ArrayList<ThemisAPRequest> pendingAPRequestList = networksPayload.getPendingAPRequestList();
        ArrayList<ThemisAPRequest> succededRequestList = networksPayload.getSucceededAPRequestList();
        ArrayList<ThemisAPResponse> succeededResponse = networksPayload.getSucceededAPResponseList();

        int pendingRequestListSize = pendingAPRequestList.size();

        // We need to iterate in reverse order, so that when we call remove(index), we don't need to adjust the index.
        // two options:
        //  1. for(i = size - 1 down to 0)
        //  2. Use iterator to remove the element.
        // Since we need index, so we use #1.
        for(int i = pendingRequestListSize -1; i >= 0; i--)
        {
            ThemisAPRequest req = pendingAPRequestList.get(i);
            String ssid = req.mSsid;

            OMNetwork omNetwork = NetworkService.getInstance(sContext).getOMNetwork(ssid);
            // A network with no match in NetworkService, or no cached response, stays pending and
            // is later reported as failed.
            if (omNetwork != null)
            {
                ThemisAPResponse cachedResponse = mThemisHandler.getCachedResponse(omNetwork, true);
                if (cachedResponse != null)
                {
                    succededRequestList.add(req);
                    succeededResponse.add(cachedResponse);
                    // Remove from pending list.
                    pendingAPRequestList.remove(i);
                }
            }
        }
    }
}
