/*
 * Judges the security of nearby Wi-Fi networks by checking a local cache first and, where needed,
 * asking a remote service over DNS or REST, with the work done on its own handler thread. Scan
 * results posted through postProcessNetworks are filtered, answered from cache where possible, and
 * turned into AP requests; these are reposted as NewNetworksFoundEvent and routed to DNS or REST
 * according to the current connection. DNS results return through DnsResponseReceiver, which
 * either broadcasts them or reposts a failure event that may fall back to REST. Event-center
 * subscribers handle connection progress, single-network status queries, provisioning and policy
 * loads, adjusting the cache and the probe manager. Last call times and do-not-call seconds kept
 * in ApplicationPrefs gate every outgoing call, and uninitialize undoes the subscriptions and
 * stops the thread.
 */
package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.networksvc.OMNetwork;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.CellularNetworkInfoProvider;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.themis.db.CacheManager;
import com.sollevel.themis.dns.ThemisAPQueryResponseProcessor;
import com.sollevel.themis.dns.ThemisDnsHandler;
import com.sollevel.themis.probe.ThemisProbeManager;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides the processing of the Wifi for networks with security evaluation.
 * Cached infrastructure is used to avoid sending the requests to server for
 * networks whose security is already evaluated
 */

public class ThemisHandler extends iPassHandlerThread
{
    private Context mContext;
    private static ThemisHandler mInstance;
    private static String TAG = "OM.ThemisHandler";

    /**
     * Shared DNS handler for scan-driven requests; its results go to mDnsResponseReceiver.
     * Single-network status queries build their own handler with their own callback instead.
     */
    private ThemisDnsHandler mThemisDnsHelper = null;
    private ThemisRestHelper mThemisRestHelper;
    private CacheManager mCacheManager;

    private ApplicationPrefs mAppPrefs;
    private ConnectivityEventListener mConnectivityEventListener;
    private FindThemisStatusEventHandler mFindThemisStatusEventHandler;

    /**
     * Static, so one setting object applies to every instance; while it is null, isRestDisabled,
     * isDnsDisabled and isCacheDisabled all return false.
     */
    private static IThemisDebugSettings mThemisSettings;
    private DnsResponseReceiver mDnsResponseReceiver;
    /**
     * Stays null until PolicyLoadReceiver creates it and is set back to null when policy disables
     * the probe, so every use must check for null first.
     */
    private ThemisProbeManager mThemisProbeManager;
    private ProvisionReceiver mProvisionReceiver;
    private PolicyLoadReceiver mPolicyLoadReceiver;
    private CellularNetworkInfoProvider mCellularNetworkInfoProvider;

    // Requests not processed max counter
    private static int MAX_SCAN_LIST_WAIT = 3;
    // Current counter to compare with MAX
    private int mCounterRequestNotProcessed;
    // Requests which should be processed sometime in future
    private ArrayList<ThemisAPRequest> mNotProcessedNetworkList;
    // Minimum percentage of matching BSSIDs
    private static int MAX_PERCENT_MATCH = 60;

    /**
     * Starts as use and is replaced with the state carried by a successful DNS payload; it is read
     * and written only through the synchronized accessors below.
     */
    private EnumKronosState mKronosState = EnumKronosState.use;

    /**
     * Debug switches that turn off cache lookups, REST calls or DNS calls; each switch is checked
     * through a null-guarded helper.
     */
    public interface IThemisDebugSettings
    {
        boolean cacheUsageDisabled();

        boolean isRESTDisabled();

        boolean isDNSDisabled();
    }

    /**
     * Starts the handler thread before building the helpers, then subscribes four receivers to the
     * event center; every one of them must be unsubscribed again in uninitialize.
     */
    public ThemisHandler(Context context)
    {
        super(TAG);
        super.start();

        mContext = context;

        mThemisRestHelper = new ThemisRestHelper(context, this);
        mCacheManager = new CacheManager(context, this);
        // Must exist before the DNS handler is built, because the handler is given this receiver
        // as its completion callback.
        mDnsResponseReceiver = new DnsResponseReceiver();
        mThemisDnsHelper = new ThemisDnsHandler(context, mDnsResponseReceiver);
        mAppPrefs = ApplicationPrefs.getInstance(context);
        mConnectivityEventListener = new ConnectivityEventListener();
        mFindThemisStatusEventHandler = new FindThemisStatusEventHandler();
        EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, mFindThemisStatusEventHandler);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityEventListener);
        mProvisionReceiver = new ProvisionReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, mProvisionReceiver);
        mCellularNetworkInfoProvider = new CellularNetworkInfoProvider(context);
        mPolicyLoadReceiver = new PolicyLoadReceiver();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, mPolicyLoadReceiver);
    }

    /**
     * Undoes the constructor in reverse: removes the four subscriptions, releases the probe
     * manager if one was loaded, the REST helper and the cache, and shuts the thread down last.
     */
    public void uninitialize()
    {
        EventCenter.getInstance().unsubscribe(mFindThemisStatusEventHandler);
        EventCenter.getInstance().unsubscribe(mConnectivityEventListener);
        EventCenter.getInstance().unsubscribe(mProvisionReceiver);
        EventCenter.getInstance().unsubscribe(mPolicyLoadReceiver);

        if (mThemisProbeManager != null)
        {
            mThemisProbeManager.uninitialize();
        }
        mThemisRestHelper.uninitialize();
        mCacheManager.uninitialize(mContext);

        super.shutdown();
    }

    /**
     * Carries the AP requests and the cellular requests of one batch; the protected constructor
     * lets a subclass pass its own event type string.
     */
    class NetworksFoundEvent extends iPassHandlerThread.AbstractEvent
    {
        protected ArrayList<ThemisAPRequest> mThemisAPRequestList;
        protected ArrayList<ThemisCNRequest> mThemisCNRequestList;

        protected NetworksFoundEvent(String eventType)
        {
            super(eventType);
        }

        public NetworksFoundEvent(ArrayList<ThemisAPRequest> networkList, ArrayList<ThemisCNRequest> themisCNRequestList)
        {
            this("NetworksFoundEvent");
            mThemisAPRequestList = networkList;
            mThemisCNRequestList = themisCNRequestList;
        }

        public ArrayList<ThemisAPRequest> getNetworkList()
        {
            return mThemisAPRequestList;
        }

        public ArrayList<ThemisCNRequest> getCNsList()
        {
            return mThemisCNRequestList;
        }
    }

    /**
     * onEvent dispatches by exact class, so this subclass is the form that gets processed; a plain
     * NetworksFoundEvent posted to the thread would be ignored.
     */
    class NewNetworksFoundEvent extends NetworksFoundEvent
    {
        public NewNetworksFoundEvent(ArrayList<ThemisAPRequest> wifiNetworkList, ArrayList<ThemisCNRequest> cellularNetworks)
        {
            super("NewNetworksFoundEvent");
            mThemisAPRequestList = wifiNetworkList;
            mThemisCNRequestList = cellularNetworks;
        }
    }

    /**
     * Wraps raw scanned networks posted by postProcessNetworks; they are handled on the thread by
     * onHandleOMNetworksEvent.
     */
    class OMNetworksEvent extends iPassHandlerThread.AbstractEvent
    {
        protected ArrayList<OMNetwork> mOMNetworksList;

        protected OMNetworksEvent(String eventType)
        {
            super(eventType);
        }

        public OMNetworksEvent(ArrayList<OMNetwork> networkList)
        {
            this("OMNetworksEvent");
            mOMNetworksList = networkList;
        }

        public ArrayList<OMNetwork> getNetworkList()
        {
            return mOMNetworksList;
        }
    }

    /**
     * Posted back onto this thread by DnsResponseReceiver when some requests are still pending, so
     * the REST fallback can reuse the same payload.
     */
    class OnDnsRequestFailedEvent extends iPassHandlerThread.AbstractEvent
    {
        private final ThemisNetworksPayload mNetworksPayload;

        public OnDnsRequestFailedEvent(ThemisNetworksPayload networksPayload)
        {
            super("OnDnsRequestFailedEvent");
            mNetworksPayload = networksPayload;
        }

        ThemisNetworksPayload getNetworksPayload()
        {
            return mNetworksPayload;
        }
    }

    /**
     * Static and shared by all instances; passing null turns every debug switch off.
     */
    public static void initializeThemisDebugSettings(IThemisDebugSettings themisSettings)
    {
        mThemisSettings = themisSettings;
    }

    @Override
    protected void onEvent(iPassHandlerThread.AbstractEvent evt)
    {
        if (evt != null)
        {
            try
            {
                Class<? extends iPassHandlerThread.AbstractEvent> type = evt.getClass();
                if (type.equals(NewNetworksFoundEvent.class))
                {
                    onHandleNewNetworksFoundEvent((NewNetworksFoundEvent) evt);
                }
                if (type.equals(OMNetworksEvent.class))
                {
                    onHandleOMNetworksEvent((OMNetworksEvent) evt);
                }
                if (type.equals(OnDnsRequestFailedEvent.class))
                {
                    onHandleDnsRequestFailedEvent((OnDnsRequestFailedEvent) evt);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Network AssessHandler raised exception while processing event:", e.getMessage());
            }
        }
    }

    /**
     * Routes a batch by connection: Wi-Fi connected uses REST; otherwise, when associated or MDS
     * connected, DNS is tried first. If DNS does not start, REST is used unless MDS is roaming, in
     * which case the pending requests are reported with status -1. When none of these states hold,
     * nothing is sent and nothing is broadcast.
     */
    private void processNewNetworks(ThemisNetworksPayload networksPayload)
    {
        if (networksPayload != null)
        {
            ConnectionManagerSM cm = ConnectionManagerSM.getInstance(mContext);

            if (cm.isWifiConnected())
            {
                // Via WiFi, use REST call
                processNewNetworksOverREST(networksPayload);
            }
            else if (cm.isAssociated() || cm.isMdsConnected())
            {
                // if not associated, DNS shouldn't be used
                // if MDS is enabled use DNS
                boolean processing = processNewNetworksOverDNS(mThemisDnsHelper, networksPayload, mThemisDnsHelper.mResponseProcessor);
                if (!processing)
                {
                    // Do not allow REST over MB while roaming
                    if (!cm.isMdsRoaming())
                    {
                        processNewNetworksOverREST(networksPayload);
                    }
                    else
                    {
                        // Reports the pending requests with no responses and status -1, carrying
                        // the DNS query time from the payload.
                        OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(
                                networksPayload.getPendingAPRequestList(), null, -1, networksPayload.getDnsQueryTime(), 0, 0, 0);
                        EventCenter.getInstance().broadcast(findAPResponseEvent);
                    }
                }
            }
        }
    }

    /**
     * Sends only when a response processor exists, ThemisUtil.canInitiateAPICall allows it given
     * the stored last call time and do-not-call seconds, and DNS is not disabled; otherwise it
     * returns false without contacting the handler. Scan batches and single-network queries both
     * use the same preference keys here, so either of them uses up the other's call window.
     */
    private boolean processNewNetworksOverDNS(ThemisDnsHandler dnsHandler, ThemisNetworksPayload networksPayload,
            ThemisAPQueryResponseProcessor apQueryResponseProcessor)
    {
        boolean processing = false;
        long currentTimeMillis = System.currentTimeMillis();
        long lastCallTime = mAppPrefs.getThemisLastCallTime("ThemisDnsAPQueryLastCallTime");
        int dncs = mAppPrefs.getThemisDncs("ThemisDnsAPQueryDncs");

        if (apQueryResponseProcessor != null && ThemisUtil.canInitiateAPICall(currentTimeMillis, lastCallTime, dncs) && !isDnsDisabled())
        {
            Log.d(TAG, new Object[] { "processNewNetworks via dns called for networks= ",
                    networksPayload.getPendingAPRequestListString() });
            // The call time is stored before the request is made, so it is recorded even when
            // dnsHandler.processNewNetworks returns false.
            mAppPrefs.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", currentTimeMillis);
            processing = dnsHandler.processNewNetworks(networksPayload, apQueryResponseProcessor);
        }
        return processing;
    }

    /**
     * Uses its own last-call-time and do-not-call keys, separate from DNS. When the call is
     * throttled or REST is disabled, the pending requests are reported with status -1 instead, so
     * the caller always gets an answer.
     */
    private void processNewNetworksOverREST(ThemisNetworksPayload networksPayload)
    {
        long currentTimeMillis = System.currentTimeMillis();
        long lastCallTime = mAppPrefs.getThemisLastCallTime("ThemisRestAPQueryLastCallTime");
        int dncs = mAppPrefs.getThemisDncs("ThemisRestAPQueryDncs");

        if (ThemisUtil.canInitiateAPICall(currentTimeMillis, lastCallTime, dncs) && !isRestDisabled())
        {
            // Stored before the request is handed to the REST helper, so the throttle window
            // starts from the attempt.
            mAppPrefs.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", System.currentTimeMillis());
            mThemisRestHelper.processNewNetworks(networksPayload);
        }
        else
        {
            OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(
                    networksPayload.getPendingAPRequestList(), null,
                    -1, networksPayload.getDnsQueryTime(), 0, 0, 0);
            EventCenter.getInstance().broadcast(findAPResponseEvent);
        }
    }

    /**
     * Builds a payload from the AP requests, the last known location and the cellular requests. A
     * batch with no AP requests is only logged, so cellular requests alone never start a query.
     */
    private void onHandleNewNetworksFoundEvent(NewNetworksFoundEvent newNetworksFoundEvent)
    {
        if (newNetworksFoundEvent != null)
        {
            ArrayList<ThemisAPRequest> networkList = newNetworksFoundEvent.getNetworkList();
            if (!isEmptyList(networkList))
            {
                ThemisNetworksPayload payload = new ThemisNetworksPayload();
                payload.setPendingAPRequestList(networkList);
                payload.setLocation(getLocation());
                payload.setPendingCNRequestList(newNetworksFoundEvent.getCNsList());
                processNewNetworks(payload);
            }
            else
            {
                Log.i(TAG, new Object[] { "no networks to process" });
            }
        }
    }

    /**
     * A null or empty list is only logged and never reaches processOMNetworks.
     */
    private void onHandleOMNetworksEvent(OMNetworksEvent networksEvent)
    {
        if (networksEvent != null)
        {
            ArrayList<OMNetwork> networkList = networksEvent.getNetworkList();
            if (networkList != null && networkList.size() > 0)
            {
                processOMNetworks(networkList);
            }
            else
            {
                Log.i(TAG, new Object[] { "no networks to process" });
            }
        }
    }

    /**
     * Falls back to REST only when MDS is connected and not roaming; in every other case the
     * pending requests are reported with status -1 and the DNS query time.
     */
    void onHandleDnsRequestFailedEvent(OnDnsRequestFailedEvent evt)
    {
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(mContext);
        ThemisNetworksPayload networksPayload = evt.getNetworksPayload();
        if (cm.isMdsConnected() && !cm.isMdsRoaming())
        {
            processNewNetworksOverREST(networksPayload);
        }
        else
        {
            Log.i(TAG,
                    new Object[] { String.format(
                            "Dns request failed, not forwarding to REST, MB connected = %s, MB Roaming = %s",
                            cm.isMdsConnected(), cm.isMdsRoaming()) });
            OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(networksPayload.getPendingAPRequestList(), null,
                    -1, networksPayload.getDnsQueryTime(), 0, 0, 0);
            EventCenter.getInstance().broadcast(findAPResponseEvent);
        }
    }

    public void deleteAllCachedData()
    {
        mCacheManager.deleteAll();
    }

    public void performCacheMaintenance()
    {
        mCacheManager.doCacheMaintenance();
    }

    /**
     * Delegates to the cache manager; it does not consult the debug switch that turns cache usage
     * off.
     */
    public boolean isSsidInCache(String ssid)
    {
        return mCacheManager.isSsidPresentInCache(ssid);
    }

    /**
     * Treats null the same as an empty list.
     */
    private boolean isEmptyList(ArrayList<ThemisAPRequest> networkList)
    {
        boolean isEmpty = true;
        if (networkList != null && networkList.size() > 0)
        {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * Queues the batch on the handler thread, where onHandleNewNetworksFoundEvent turns it into a
     * payload. Any exception while posting is logged and swallowed.
     */
    public void postNewNetworksFound(ArrayList<ThemisAPRequest> networkList, ArrayList<ThemisCNRequest> cnRequestList)
    {
        try
        {
            NewNetworksFoundEvent networksEvent = new NewNetworksFoundEvent(networkList, cnRequestList);
            postEvent(networksEvent);
        }
        catch (Exception ex)
        {
            if (ex != null)
            {
                Log.e(TAG, "Exception:", ex.getMessage());
            }
        }
    }

    /**
     * Entry point for scan results: the list is queued and then filtered by processOMNetworks on
     * the handler thread.
     */
    public void postProcessNetworks(ArrayList<OMNetwork> omNetworks)
    {
        try
        {
            OMNetworksEvent networksEvent = new OMNetworksEvent(omNetworks);
            postEvent(networksEvent);
        }
        catch (Exception ex)
        {
            if (ex != null)
            {
                Log.e(TAG, "Exception:", ex.getMessage());
            }
        }
    }

    /**
     * BSSIDs are considered matching when at least MAX_PERCENT_MATCH percent
     * of the request's BSSIDs are found among the unhandled request's BSSIDs.
     */
    private boolean checkBssidMatch(ArrayList<String> unhandledBSSIDs, ArrayList<String> requestBSSIDs)
    {
        // Each request BSSID counts at most once because of the break; a request holding the same
        // BSSID twice counts it twice. Integer division truncates, so 2 of 3 gives 66 and passes.
        int counter = 0;
        int requestSize = requestBSSIDs.size();
        for (String requestBSSID : requestBSSIDs)
        {
            for (String unhandledBSSID : unhandledBSSIDs)
            {
                if (requestBSSID.equals(unhandledBSSID))
                {
                    counter++;
                    break;
                }
            }
        }

        int percentMatch = counter * 100 / requestSize;
        if (percentMatch >= MAX_PERCENT_MATCH)
        {
            return true;
        }
        return false;
    }

    /**
     * Checking if in the list of the not processed networks exist the same
     * request. Same in this case means the same SSID and correctly matching of
     * BSSIDs
     */
    private boolean checkNetworkMatchInNotProcessedNetworkList(ThemisAPRequest requestAP)
    {
        // Returns true at the first stored request with an equal SSID and a passing BSSID match;
        // otherwise result stays false.
        boolean result = false;
        if (!mNotProcessedNetworkList.isEmpty())
        {
            for (ThemisAPRequest unhandledAP : mNotProcessedNetworkList)
            {
                if (requestAP.mSsid.equals(unhandledAP.mSsid))
                {
                    if (checkBssidMatch(unhandledAP.mBSSIDList, requestAP.mBSSIDList))
                    {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets each SSID's ranking status to 1, which isThemisStatusKnownOrInProgress does not treat
     * as needing work, so later scans skip these networks while the query runs. Cellular requests
     * not already in the cache are attached to the same batch.
     */
    private void postThemisRequest(ArrayList<ThemisAPRequest> networkRequestList)
    {
        for (ThemisAPRequest apRequest : networkRequestList)
        {
            NetworkService.getInstance(mContext).setThemisRankingStatus(apRequest.mSsid, 1);
        }

        ArrayList<ThemisCNRequest> cnRequestList = getCellularNetworksRequestList();

        Log.i(TAG, new Object[] { "New networks for processing " + ThemisAPRequest.getLogString(networkRequestList) });
        postNewNetworksFound(networkRequestList, cnRequestList);
    }

    /**
     * Sorts each scanned network into skip (status known or in progress), cached answer, or new
     * request. New requests are sent now, reported as not processed, or deferred depending on
     * connectivity. Cached answers are broadcast together at the end with status 200 and no
     * request list, whatever happened to the new requests.
     */
    private void processOMNetworks(ArrayList<OMNetwork> omNetworks)
    {
        try
        {
            ArrayList<ThemisAPRequest> networkRequestList = new ArrayList<ThemisAPRequest>();
            ArrayList<ThemisAPResponse> cachedResponses = new ArrayList<ThemisAPResponse>();

            // Computed once and also reused, inverted, as the cache flag: while offline, expired
            // cache entries are still accepted.
            boolean canProcessNewNetworks = isConnectivityAvailable();

            if (omNetworks != null && omNetworks.size() > 0)
            {
                for (OMNetwork omNetwork : omNetworks)
                {
                    // skip networks whose status is already known or in progress
                    if (isThemisStatusKnownOrInProgress(omNetwork))
                    {
                        continue;
                    }

                    if (!isCacheDisabled())
                    {
                        ThemisAPResponse cachedResponse = mCacheManager.getResponse(omNetwork, !canProcessNewNetworks);
                        if (cachedResponse != null)
                        {
                            cachedResponses.add(cachedResponse);
                            continue;
                        }
                    }

                    // All Wi-Fi entries of one OMNetwork become a single request that collects
                    // their non-empty stripped BSSIDs.
                    List<WiFiNetwork> wifiNetworksList = omNetwork.getWifiNetworks();
                    if (wifiNetworksList.size() > 0)
                    {
                        ThemisAPRequest ap = new ThemisAPRequest();
                        ap.mIsOpen = false;

                        for (WiFiNetwork network : wifiNetworksList)
                        {
                            if (network != null)
                            {
                                // Overwritten by every non-null entry, so the request carries the
                                // SSID of the last one.
                                ap.mSsid = network.mSsid;
                                if (!StringUtil.isNullOrEmpty(network.mStrippedBssid))
                                {
                                    ap.mBSSIDList.add(network.mStrippedBssid);
                                }

                                // Acts as a latch: once any entry lacks security the request stays
                                // marked open.
                                if (ap.mIsOpen == false)
                                {
                                    ap.mIsOpen = !network.hasSecurity();
                                }
                            }
                        }

                        // Requests without any BSSID are dropped, which also keeps checkBssidMatch
                        // from dividing by a zero size.
                        if (ap.mBSSIDList.size() > 0)
                        {
                            networkRequestList.add(ap);
                        }
                    }
                }
            }

            if (networkRequestList.size() > 0)
            {
                // Three outcomes: send now; report as not processed with status 0; or defer and
                // count.
                if (canProcessNewNetworks)
                {
                    mCounterRequestNotProcessed = 0;
                    postThemisRequest(networkRequestList);
                }
                else if (!isConnectivityAvailable())
                {
                    // reset the counter and report the networks as not processed
                    mCounterRequestNotProcessed = 0;
                    OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(networkRequestList, null,
                            0, 0, 0, 0, 0);
                    EventCenter.getInstance().broadcast(findAPResponseEvent);
                }
                else
                // Networks cant be processed, storing them for later processing
                {
                    // Example: deferrals one and two only count, and the first one also stores its
                    // batch. On the third, each request in this batch with the same SSID as a
                    // stored one and at least 60 percent of its BSSIDs present is sent, and the
                    // counter returns to zero.
                    mCounterRequestNotProcessed += 1;

                    if (mCounterRequestNotProcessed == 1)
                    {
                        mNotProcessedNetworkList = networkRequestList;
                    }

                    if (mCounterRequestNotProcessed == MAX_SCAN_LIST_WAIT)
                    {
                        Log.d(TAG, new Object[] { "Counter for RequestNotProcessed reached maximum" });

                        ArrayList<ThemisAPRequest> movingNetworkRequestList = new ArrayList<ThemisAPRequest>();
                        for (ThemisAPRequest apRequest : networkRequestList)
                        {
                            if (checkNetworkMatchInNotProcessedNetworkList(apRequest))
                            {
                                // we should process this network
                                movingNetworkRequestList.add(apRequest);
                            }
                        }

                        if (movingNetworkRequestList.size() > 0)
                        {
                            // do Process
                            Log.i(TAG, new Object[] { "Request to Process moving networks" });
                            postThemisRequest(movingNetworkRequestList);
                        }

                        mCounterRequestNotProcessed = 0;
                    }
                }
            }
            else
            {
                Log.d(TAG, new Object[] {"no networks found to assess using Themis Server" });
            }

            // Broadcast whether or not new requests were sent, with a null request list and HTTP
            // 200.
            if (cachedResponses.size() > 0)
            {
                OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(null, cachedResponses,
                        HttpsURLConnection.HTTP_OK, 0, 0, 0, 0);
                EventCenter.getInstance().broadcast(findAPResponseEvent);
            }
        }
        catch (Exception ex)
        {
            if (ex != null)
            {
                Log.e(TAG, "Exception:", ex.getMessage());
            }
        }
    }

    /**
     * Returns false as soon as any Wi-Fi entry has status -1 or 100, and true otherwise; a network
     * with no Wi-Fi entries therefore counts as known and is skipped.
     */
    private boolean isThemisStatusKnownOrInProgress(OMNetwork omNetwork)
    {
        boolean isKnownOrInProgress = true;

        List<WiFiNetwork> wifiNetworkList = omNetwork.getWifiNetworks();
        for (WiFiNetwork network : wifiNetworkList)
        {
            int themisRankingStatus = network.getThemisRankingStatus();
            switch (themisRankingStatus)
            {
                case -1:
                case 100:
                    // process this ssid as we do not know
                    // a status or the ssid is not in range
                    // (possibily moving networks in range)
                    isKnownOrInProgress = false;
                    break;
            }

            // one of the SSID has to be UNKNOWN (-1) or it can be processed
            if (!isKnownOrInProgress)
            {
                break;
            }
        }
        return isKnownOrInProgress;
    }

    /**
     * Requires the activated state to equal 2, then accepts either association or being online;
     * any other activated state is logged by name and yields false.
     */
    private boolean isConnectivityAvailable()
    {
        boolean isAvailable = false;
        if (mAppPrefs.getAppActivatedState() == 2)
        {
            ConnectionManagerSM cm = ConnectionManagerSM.getInstance(mContext);
            isAvailable = cm.isAssociated() || cm.isOnline();
        }
        else
        {
            Log.i(TAG, new Object[] { "App is not activated, cant process, current state is = "
                    + ApplicationPrefs.getAppActivatedStateString(mAppPrefs.getAppActivatedState()) });
        }

        return isAvailable;
    }

    /**
     * Looks the network up by SSID and accepts an expired cache entry. It does nothing if no
     * OMNetwork matches, cache usage is off, or no entry exists.
     */
    public void updateThemisResponseFromCache(WiFiNetwork network)
    {
        NetworkService networkService = NetworkService.getInstance(mContext);
        OMNetwork omNetwork = networkService.getOMNetwork(network.mSsid);
        if (omNetwork != null && !isCacheDisabled())
        {
            ThemisAPResponse response = mCacheManager.getResponse(omNetwork, true);
            if (response != null)
            {
                Log.i(TAG, new Object[] { "Response for this network pair is updated", network.getSSID() });
                network.setThemisNetworksResponse(mContext, response);
            }
        }
    }

    /**
     * A response whose source is already CACHE is not written back; every other response is added
     * under the given network.
     */
    public void updateCache(WiFiNetwork network, ThemisAPResponse apResponse)
    {
        if (apResponse.getSource() != ThemisAPResponse.Source.CACHE)
        {
            mCacheManager.add(network, apResponse);
        }
    }

    /**
     * Returns null when cache usage is disabled or the cache has no entry for this network.
     */
    public ThemisAPResponse getCachedResponse(OMNetwork network, boolean ignoreExpiryTime)
    {
        ThemisAPResponse response = null;
        if(!isCacheDisabled())
        {
            response = mCacheManager.getResponse(network, ignoreExpiryTime);
        }
        return response;
    }

    private Location getLocation()
    {
        // return the last good location
        return LocationHelper.getInstance(mContext).getLastLocation();
    }

    /**
     * With no debug settings installed, REST counts as enabled.
     */
    private boolean isRestDisabled()
    {
        return mThemisSettings != null && mThemisSettings.isRESTDisabled();
    }

    private boolean isDnsDisabled()
    {
        return mThemisSettings != null && mThemisSettings.isDNSDisabled();
    }

    private boolean isCacheDisabled()
    {
        return mThemisSettings != null && mThemisSettings.cacheUsageDisabled();
    }

    public synchronized EnumKronosState getKronosState()
    {
        return mKronosState;
    }

    public synchronized void setKronosState(EnumKronosState state)
    {
        Log.i(TAG, new Object[] { "Kronos state = ", state });

        mKronosState = state;
    }

    /**
     * Reacts only to Wi-Fi connection progress carrying a status and a network. A plain connection
     * upgrades the cached entry unless the user probe is enabled; a user-probed login success
     * upgrades the TTL instead. A login failure downgrades the SSID only for the four listed
     * status codes.
     */
    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event == null || event.getStatus() == null || event.getNetwork() == null)
            {
                return;
            }

            // only WIFI
            BaseNetwork baseNetwork = event.getNetwork();
            if (baseNetwork.getNetworkType() != EnumOMNetworkType.WIFI)
            {
                return;
            }

            // The cast is safe only because of the WIFI network type check above.
            WiFiNetwork wiFiNetwork = (WiFiNetwork) baseNetwork;

            switch (event.getStatus())
            {
                case CONNECTED:
                    if(!wiFiNetwork.isUserProbeEnabled())
                    {
                        mCacheManager.upgradeSuccessfullyConnectedNetwork(wiFiNetwork);
                    }
                    break;
                case LOGIN_FAILED:
                    switch(event.getStatusCode())
                    {
                        case 17105:
                        case 17501:
                        case 17103:
                        case 18100:
                            mCacheManager.downgradeFailedNetwork(wiFiNetwork.getSSID());
                            break;

                    }
                    break;
                case LOGIN_SUCCESS:
                    // User-probed connection
                    if (wiFiNetwork.isUserProbeEnabled())
                    {
                        Log.i(TAG, new Object[] { "Upgrading TTL for user-probed connection" });
                        mCacheManager.upgradeSuccessfulTtl(wiFiNetwork.getSSID());
                    }
                    break;
            }
        }
    }

    private class DnsResponseReceiver implements ThemisAPQueryResponseProcessor.ResponseProcessingCompleted
    {
        @Override
        public void onResponseProcessingCompleted(ThemisNetworksPayload networksPayload, int doNotCallSeconds)
        {
            if (networksPayload.isAnyPending())
            {
                postEvent(new OnDnsRequestFailedEvent(networksPayload));
            }
            else
            {
                setKronosState(networksPayload.getKronosState());
                // Networks have been processed, lets raise an event indicating that.
                OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(
                        networksPayload.getSucceededAPRequestList(),
                        networksPayload.getSucceededAPResponseList(), HttpURLConnection.HTTP_OK, networksPayload.getDnsQueryTime(), 0,
                        networksPayload.getQueryStartTime(), networksPayload.getQueryEndTime());
                EventCenter.getInstance().broadcast(findAPResponseEvent);

                if (networksPayload.hasSuccessfulCNResponses())
                {
                    OMThemisFindCNResponseEvent findCNResponseEvent = new OMThemisFindCNResponseEvent(
                            networksPayload.getSucceededCNRequestList(), networksPayload.getSucceededCNResponseList(),
                            HttpURLConnection.HTTP_OK);
                    EventCenter.getInstance().broadcast(findCNResponseEvent);
                }
            }
            // Stored in both branches, and read by processNewNetworksOverDNS to throttle the next
            // DNS call.
            mAppPrefs.setThemisDncs("ThemisDnsAPQueryDncs", doNotCallSeconds);
        }
    }

    /**
     * Answers a status query for one Wi-Fi network: a cache hit within its expiry time succeeds at
     * once. Otherwise a DNS query covering every associated BSSID is sent through a dedicated
     * handler. A false result is broadcast when there is no connectivity, no usable BSSID, or DNS
     * does not start.
     */
    private class FindThemisStatusEventHandler extends OMEventReceiver<OMFindThemisStatusEvent>
    {
        @Override
        public void onEvent(final OMFindThemisStatusEvent event)
        {
            final WiFiNetwork network = event.getNetwork();
            NetworkService networkService = NetworkService.getInstance(mContext);
            OMNetwork omNetwork = networkService.getOMNetwork(network.mSsid);

            // CACHED ?
            if (omNetwork != null && !isCacheDisabled())
            {
                // Passing false means an expired cache entry is not used and the query goes on to
                // the network.
                ThemisAPResponse response = mCacheManager.getResponse(omNetwork, false);
                if (response != null)
                {
                    network.setThemisNetworksResponse(mContext, response);
                    EventCenter.getInstance().broadcast(
                            new OMFindThemisStatusResultEvent(network, true));

                    ArrayList<ThemisAPResponse> cachedResponses = new ArrayList<ThemisAPResponse>();
                    cachedResponses.add(response);

                    OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(null, cachedResponses,
                            HttpsURLConnection.HTTP_OK, 0, 0, 0, 0);
                    EventCenter.getInstance().broadcast(findAPResponseEvent);
                    return;
                }
            }

            if (!isConnectivityAvailable())
            {
                // Connectivity not available
                EventCenter.getInstance().broadcast(
                        new OMFindThemisStatusResultEvent(network, false));
                return;
            }

            // Send out a request for all associated BSSIDs, not just in-scan
            final ThemisAPRequest apRequest = new ThemisAPRequest();
            apRequest.mSsid = network.mSsid;
            // Uses every BSSID associated with the SSID, not only those in the latest scan;
            // entries that strip to empty are dropped.
            List<String> bssids = NetworkService.getInstance(mContext)
                    .getAssociatedBSSIDs(network.mSsid);
            for (String bssid : bssids)
            {
                String strippedBssid = network.stripBssid(bssid);
                if (!StringUtil.isNullOrEmpty(strippedBssid))
                {
                    apRequest.mBSSIDList.add(strippedBssid);
                }
            }

            apRequest.mIsOpen = !network.hasSecurity();

            if (apRequest.mBSSIDList.size() == 0)
            {
                EventCenter.getInstance().broadcast(
                        new OMFindThemisStatusResultEvent(network, false));
            }
            else
            {
                ArrayList<ThemisAPRequest> list = new ArrayList<ThemisAPRequest>();
                list.add(apRequest);

                ThemisNetworksPayload payload = new ThemisNetworksPayload();
                payload.setPendingAPRequestList(list);
                payload.setLocation(getLocation());

                // Create a new ThemisDnsHandler with a listener which will process the response immediately for the requesting caller
                ThemisDnsHandler handler = new ThemisDnsHandler(mContext, new ThemisAPQueryResponseProcessor.ResponseProcessingCompleted()
                {
                    @Override
                    public void onResponseProcessingCompleted(ThemisNetworksPayload networksPayload, int doNotCallSecs)
                    {
                        handleFindThemisStatusResult(network, networksPayload);
                    }
                });

                // Goes through the same throttle and DNS switch as scan batches; if the call does
                // not start, the caller receives a false result.
                if (!processNewNetworksOverDNS(handler, payload, handler.mResponseProcessor))
                {
                    // report the request as failed so the caller can clear its busy status
                    EventCenter.getInstance().broadcast(
                            new OMFindThemisStatusResultEvent(network, false));
                }
            }
        }

        /**
         * On success only the first response is applied: ranking status 2, the network's response,
         * and a cache write unless it came from the cache. Both result events are then broadcast
         * and the Kronos state is updated; on failure only a false status result is sent.
         */
        private void handleFindThemisStatusResult(final WiFiNetwork network, final ThemisNetworksPayload payload)
        {
            if (payload.hasSuccessfulResponses())
            {
                ArrayList<ThemisAPResponse> responses = payload.getSucceededAPResponseList();
                // received valid response
                network.setThemisRankingStatus(2);
                // always fetch the first response
                ThemisAPResponse response = responses.get(0);
                network.setThemisNetworksResponse(mContext, response);
                updateCache(network, responses.get(0));
                // inform listeners of the result
                EventCenter.getInstance().broadcast(
                        new OMFindThemisStatusResultEvent(network, true));

                OMThemisFindAPResponseEvent findAPResponseEvent = new OMThemisFindAPResponseEvent(
                        payload.getSucceededAPRequestList(),
                        payload.getSucceededAPResponseList(), HttpURLConnection.HTTP_OK, payload.getDnsQueryTime(), 0,
                        payload.getQueryStartTime(), payload.getQueryEndTime());
                EventCenter.getInstance().broadcast(findAPResponseEvent);
                setKronosState(payload.getKronosState());
            }
            else
            {
                //no response for this pair
                EventCenter.getInstance().broadcast(
                        new OMFindThemisStatusResultEvent(network, false));
            }
        }
    }

    /**
     * Returns a new list that is never null and holds a request only for each cellular network
     * with no cached response. When cache usage is disabled, no cellular request is added at all.
     */
    private ArrayList<ThemisCNRequest> getCellularNetworksRequestList()
    {
        ArrayList<ThemisCNRequest> requestList = new ArrayList<ThemisCNRequest>();
        ArrayList<CellularNetworkInfo> cellularNetworks = mCellularNetworkInfoProvider.getCellularNetworkInfo();
        if (cellularNetworks != null)
        {
            for (CellularNetworkInfo cn : cellularNetworks)
            {
                if (!isCacheDisabled())
                {
                    ThemisCNResponse response = mCacheManager.getResponse(cn);
                    if (response == null)
                    {
                        requestList.add(new ThemisCNRequest(cn));
                    }
                }
            }
        }

        return requestList;
    }

    /**
     * Resets cached response expiry only after a successful provisioning run that is not the
     * startup one.
     */
    private class ProvisionReceiver extends OMEventReceiver<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();
            boolean isStartup = event.isStartUp();
            if (operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                    && result == ProvisionManager.ProvisionResult.SUCCESS
                    && !isStartup)
            {
                Log.i(TAG, new Object[] { "Profile updated. Reset cached response expiry time" });
                mCacheManager.resetExpiryTime();
            }
        }
    }

    /**
     * Reloads the probe according to policy: a loaded probe is released when policy now disables
     * it. A missing probe is created only when the preferences allow it and policy does not
     * disable it, and otherwise the reason is logged. Once loaded, it is not released here when
     * the preference alone changes.
     */
    private class PolicyLoadReceiver extends OMEventReceiver<OMPolicyLoadedEvent>
    {
        @Override
        public void onEvent(OMPolicyLoadedEvent event)
        {
            if (mThemisProbeManager != null)
            {
                // Policy may have changed since the probe was loaded.
                if (ThemisUtil.isProbeDisabledInPolicy())
                {
                    mThemisProbeManager.uninitialize();
                    mThemisProbeManager = null;
                }
            }
            else
            {
                if (mAppPrefs.allowThemisProbe() && !ThemisUtil.isProbeDisabledInPolicy())
                {
                    Log.i(TAG, new Object[] { "Loading ThemisProbe" });
                    mThemisProbeManager = new ThemisProbeManager(mContext, mCacheManager);
                }
                else
                {
                    if (!mAppPrefs.allowThemisProbe())
                    {
                        Log.e(TAG, "ThemisProbe not allowed by configuration");
                    }
                    else
                    {
                        Log.e(TAG, "ThemisProbe is disabled through policy");
                    }
                }
            }
        }
    }
}
