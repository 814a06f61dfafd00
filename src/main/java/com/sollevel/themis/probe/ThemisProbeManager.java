package com.sollevel.themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.db.CacheManager;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Main class to manage ThemisProbe. This class will receive themis ap response and queue it.
 * Probe will be sent after a delay while the Connection Manager is eligible for probing.
 * Probed network will be recorded in cached storage so that they will not be tried again.
 */
@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends iPassHandlerThread
{
    /**
     * Tag is also the handler thread name passed to the superclass.
     */
    private static final String TAG = "SMC." + ThemisProbeManager.class.getSimpleName();

    private static final int HMSG_THEMIS_PROBE_CHECK = 100;
    /**
     * A queue entry may start at most this many probes; the STARTED event that finds zero left
     * removes it, or the next send round drops and caches it.
     */
    private static final int MAX_PROBE_RETRIES = 3;


    private ThemisFindAPsResponseReceiver mThemisFindAPsResponseReceiver;
    private OMConMgrIdleReceiver mConMgrIdleReceiver;
    private ThemisProbeReceiver mThemisProbeReceiver;
    private Context mContext;
    private CacheManager mCacheManager;
    private boolean mIsCacheLoaded = false;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long.
     */
    private static final long ONE_DAY_IN_MILI = 24*60*60*1000;

    /**
     * Main datastore of probe queue.
     * The queue will be populated with the themis ap response that are useful for probing.
     * It contains the themis ap response and the number of retries left for the network.
     */
    ConcurrentHashMap<String, ProbeQueueObject> mProbeQueue;

    /**
     * Ids (built from SSID and BSSID) of networks that have already been probed.
     * Loaded from the cache manager and extended whenever a network is put into the cache.
     */
    ConcurrentSkipListSet<String> mProbeDoneNetworks;

    public ThemisProbeManager(Context context, CacheManager cacheManager)
    {
        // Receivers below only repost into this thread, so queue and cache state changes happen in
        // onEvent rather than on the publishing thread.
        super(TAG);
        mContext = context;
        mProbeQueue = new ConcurrentHashMap<String, ProbeQueueObject>();
        mCacheManager = cacheManager;
        mProbeDoneNetworks = new ConcurrentSkipListSet<String>();

        mThemisFindAPsResponseReceiver = new ThemisFindAPsResponseReceiver();
        mConMgrIdleReceiver = new OMConMgrIdleReceiver();
        mThemisProbeReceiver = new ThemisProbeReceiver();

        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMThemisFindAPResponseEvent.class, mThemisFindAPsResponseReceiver);
        eventCenter.subscribe(OMProbeEligibleEvent.class, mConMgrIdleReceiver);
        eventCenter.subscribe(OMThemisProbeEvent.class, mThemisProbeReceiver);

        super.setEventLoggingEnabled(false);

        super.start();
    }

    /**
     * Unsubscribe first so no new events arrive, then drop the pending SendProbeEvent before
     * shutting the thread down.
     */
    public void uninitialize()
    {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(mThemisFindAPsResponseReceiver);
        eventCenter.unsubscribe(mConMgrIdleReceiver);
        eventCenter.unsubscribe(mThemisProbeReceiver);

        // remove pending probe message
        if (super.hasDelayedEvent())
        {
            super.removeDelayedEvent();
        }
        super.shutdown();
    }

    @Override
    protected void onEvent(AbstractEvent itEvent)
    {
        if (itEvent instanceof SendProbeEvent)
        {
            onSendProbeEvent((SendProbeEvent) itEvent);
        }
        else if (itEvent instanceof FindApResponseEvent)
        {
            onFindApResponse((FindApResponseEvent)itEvent);
        }
        else if (itEvent instanceof ConnectionManagerIdleEvent)
        {
            onConnectionManagerIdle((ConnectionManagerIdleEvent)itEvent);
        }
        else if (itEvent instanceof ThemisProbeEvent)
        {
            onProbeEvent((ThemisProbeEvent)itEvent);
        }
    }

    /**
     * The queue is keyed by SSID, so one entry per SSID. A null or empty list does nothing, not
     * even a cache load.
     */
    private void onFindApResponse(FindApResponseEvent event)
    {
        List<ThemisAPResponse> themisAPResponses = event.mThemisAPResponses;

        if (themisAPResponses != null && themisAPResponses.size() > 0)
        {
            // load the network cache
            loadNetworksFromCache();
            for (ThemisAPResponse themisAPResponse : themisAPResponses)
            {
                /**
                 * queue this request if
                 * - not null
                 * - canUse
                 * - has responseList (even though it is checked at canUse method)
                 * - has not been probed before
                 */
                if (themisAPResponse != null && themisAPResponse.canUse() &&
                        themisAPResponse.mThemisNetworksResponse.size() > 0 &&
                        !isProbeDone(themisAPResponse))
                {
                    int size = themisAPResponse.mThemisNetworksResponse.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (themisAPResponse.mThemisNetworksResponse.get(i).mProbe == 1)
                        {
                            // An SSID already queued is merged when its BSSIDs overlap, keeping
                            // the retry count; otherwise it is treated as a different network and
                            // starts over with full retries.
                            if (mProbeQueue.containsKey(themisAPResponse.mSSID))
                            {
                                ProbeQueueObject probeQueueObject = mProbeQueue.get(themisAPResponse.mSSID);

                                if (ThemisProbeUtil.hasOverlappingBssids(probeQueueObject.mBssidList, themisAPResponse.mBSSIDList))
                                {
                                    /**
                                     * If there is common BSSID, update the bssid list in the probe queue, so that in future
                                     * we can decide on whether to choose the network for probing or not.
                                     */
                                    probeQueueObject.mBssidList.addAll(themisAPResponse.mBSSIDList);
                                }
                                else
                                {
                                    /**
                                     * Replace old ap response with the latest ap response, reset the bssid list and retries
                                     */
                                    probeQueueObject.mThemisAPResponse = themisAPResponse;
                                    probeQueueObject.mBssidList = new HashSet<String>(themisAPResponse.mBSSIDList);
                                    probeQueueObject.mRetriesLeft = ThemisProbeManager.MAX_PROBE_RETRIES;
                                }
                            }
                            else
                            {
                                mProbeQueue.put(themisAPResponse.mSSID, new ProbeQueueObject(themisAPResponse));
                            }
                            // One entry with mProbe == 1 is enough to queue the response; the best
                            // one is picked later by getBestAuthForProbe.
                            break; // we just want to make sure that one auth method is probed
                        }
                    }
                }
                // Runs once per response, but checkAndSendThemisProbe only posts when no delayed
                // probe is pending, so at most one is scheduled.
                if (canSendThemisProbe() && !mProbeQueue.isEmpty())
                {
                    checkAndSendThemisProbe();
                }
            }
        }
    }

    /**
     * Leaving the eligible state cancels the pending probe and resets the scheduler delay.
     */
    private void onConnectionManagerIdle(ConnectionManagerIdleEvent event)
    {
        if (event.mIsIdle)
        {
            checkAndSendThemisProbe();
        }
        else
        {
            removeProbeMessageInQueue();
        }
    }

    /**
     * A failure is only logged; this handler does not reschedule the probe.
     */
    private void onSendProbeEvent(SendProbeEvent event)
    {
        try
        {
            checkAndSendProbe();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Precondition: the event carries a non-null ThemisAPResponse, since its SSID is the queue
     * key.
     */
    private void onProbeEvent(ThemisProbeEvent event)
    {
        if (event.mCompletionType == OMThemisProbeEvent.ProbeCompletionType.STARTED)
        {
            ProbeQueueObject probeQueueObject = mProbeQueue.get(event.mThemisAPResponse.mSSID);
            // Ignored if the SSID has already left the queue.
            if (probeQueueObject != null)
            {
                if (probeQueueObject.mRetriesLeft > 0)
                {
                    Log.i(TAG, String.format("Decrementing retries for %s",
                            event.mThemisAPResponse.mSSID));
                    probeQueueObject.mRetriesLeft -= 1;
                }
                else
                {
                    // no retries left, drop it from the queue
                    mProbeQueue.remove(event.mThemisAPResponse.mSSID);
                }
            }
        }
        else if (event.mCompletionType == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED)
        {
            Log.i(TAG, String.format("Removing %s from probeQueue because association is complete",
                    event.mThemisAPResponse.mSSID));
            // A completed association is cached, so isProbeDone keeps it out of the queue until
            // its cache row expires.
            mProbeQueue.remove(event.mThemisAPResponse.mSSID);
            putNetworkIntoCache(event.mThemisAPResponse);
        }
    }

    // ========================== methods loading networks from cache ====================
    private void loadNetworksFromCache()
    {
        // Reloads at most once a day. Expired rows are deleted first so the reloaded set holds
        // only live entries.
        if (loadFromCache())
        {
            mCacheManager.deleteExpiredProbeRows();
            List<String> cachedProbeKeys = mCacheManager.getCachedProbeKeys();

            // The set is concurrent, but the lock makes clear plus refill atomic against
            // isProbeDone and addToDoneQueue, which take the same lock and so never see a
            // half-empty set.
            synchronized (mProbeDoneNetworks)
            {
                mProbeDoneNetworks.clear();
                if (cachedProbeKeys.size() > 0)
                {
                    for (String ssid : cachedProbeKeys)
                    {
                        mProbeDoneNetworks.add(ssid);
                    }
                }
                Log.i(TAG, String.format("Loaded networks from cache.. NetworkCache = %s", getPrintableNetworkCache()));
            }
            // The timestamp is persisted while the loaded flag is in memory only, so a new
            // instance always loads once.
            ApplicationPrefs.getInstance(mContext).setThemisProbeCacheTs(System.currentTimeMillis());
            mIsCacheLoaded = true;
        }
    }

    private String getPrintableNetworkCache()
    {
        synchronized (mProbeDoneNetworks)
        {
            StringBuilder builder = new StringBuilder();
            if (mProbeDoneNetworks != null)
            {
                for (String key : mProbeDoneNetworks)
                {
                    builder.append(key).append(" ");
                }
            }
            return builder.toString();
        }
    }

    /**
     * The cache is loaded if it has not been loaded yet, or if more than
     * one day has passed since the last load.
     * @return boolean denoting whether to load cache now
     */
    private boolean loadFromCache()
    {
        boolean retVal = false;
        long currentTime = System.currentTimeMillis();
        long lastCacheLoadedTime = ApplicationPrefs.getInstance(mContext).getThemisProbeCacheTs();

        // Example: last load at T loads again only when now > T + 86,400,000, i.e. strictly more
        // than a day later.
        if (!mIsCacheLoaded || currentTime > (lastCacheLoadedTime + ONE_DAY_IN_MILI))
        {
            retVal = true;
        }

        return retVal;
    }
    // ===================================================================================

    /**
     * Checks whether we have probed this themis response before or not.
     * @param themisAPResponse themis ap response from themis server
     * @return true if the themis network is present in the Probe Done Networks. We will ignore it as
     * we dont want to probe this network again.
     */
    private boolean isProbeDone(ThemisAPResponse themisAPResponse)
    {
        synchronized (mProbeDoneNetworks)
        {
            for (String bssid : themisAPResponse.mBSSIDList)
            {
                if (mProbeDoneNetworks.contains(mCacheManager.createId(themisAPResponse.mSSID, bssid)))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks whether the Themis Probe Cache is expired or not. If so, Cache will be cleared.
     */
    private void checkAndClearThemisProbeCache()
    {
        if (!mProbeDoneNetworks.isEmpty())
        {
            ApplicationPrefs apPref = ApplicationPrefs.getInstance(mContext);
            long cacheTs = apPref.getThemisProbeCacheTs();
            if (cacheTs == 0 || (System.currentTimeMillis() - cacheTs >= ONE_DAY_IN_MILI))
            {
                mProbeDoneNetworks.clear();
                apPref.setThemisProbeCacheTs(System.currentTimeMillis());
                Log.i(TAG, "Cleared themis probe cache");
            }
        }
    }

    /**
     * Send delayed probe message a.k.a not real time.
     */
    private synchronized void checkAndSendThemisProbe()
    {
        // Only one SendProbeEvent is ever pending; while it waits, further calls do nothing.
        try
        {
            if (!super.hasDelayedEvent())
            {
                Collection<ProbeQueueObject> probeQueueObjects;
                boolean isRecoveryProbe = false;
                probeQueueObjects = mProbeQueue.values();
                // A queued recovery probe selects the recovery delay for the whole schedule.
                for (ProbeQueueObject probeQueueObject : probeQueueObjects)
                {
                    if ((probeQueueObject.mThemisAPResponse != null) && (probeQueueObject.mThemisAPResponse.getRecoveryProbe() != null))
                    {
                        isRecoveryProbe = true;
                        break;
                    }
                }

                boolean isDiscoveryProbe = false;
                for (ProbeQueueObject probeQueueObject : probeQueueObjects)
                {
                    if (probeQueueObject.mThemisAPResponse != null && probeQueueObject.mThemisAPResponse.getProbeAuthEntry() != null)
                    {
                        isDiscoveryProbe = true;
                        break;
                    }
                }
                // Nothing to probe: no delayed event is posted, and the next idle or find-AP event
                // retries.
                if (!isRecoveryProbe && !isDiscoveryProbe)
                {
                    return;
                }

                Message msg = new Message();
                msg.what = HMSG_THEMIS_PROBE_CHECK;
                long waitInterval = ThemisProbeScheduler.getProbeDelay(isRecoveryProbe);
                Log.i(TAG, String.format("Adding probe message to queue with delay = %s, recoveryProbe = %s",
                        waitInterval, isRecoveryProbe));
                super.postDelayedEvent(new SendProbeEvent(), waitInterval);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * When the connection manager is not idle anymore, and ThemisProbeManager still has a probe event
     * pending, remove that delayed event and reset the probe schedule.
     */
    private synchronized void removeProbeMessageInQueue()
    {
        try
        {
            // The schedule is reset only if a probe was actually pending.
            if (super.hasDelayedEvent())
            {
                Log.i(TAG, "Removing pending messages from handler..");
                super.removeDelayedEvent();
                ThemisProbeScheduler.resetSchedule();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private synchronized void checkAndSendProbe()
    {
        if (canSendThemisProbe())
        {
            if (!mProbeQueue.isEmpty())
            {
                // Exhausted entries are removed and cached before sorting, so they are never
                // probed again.
                cleanProbeQueue(mProbeQueue);
                // recovery probes first, each group ordered by predicted success
                LinkedHashSet<ThemisAPResponse> sortedApResponse = getSortedApResponses(mProbeQueue);
                LinkedHashSet<ThemisProbeObject> probeObjects = new LinkedHashSet<ThemisProbeObject>();

                // loop through all networks
                for (ThemisAPResponse apResponse : sortedApResponse)
                {
                    String ssid = apResponse.mSSID;
                    ThemisNetworksResponse themisNetworksResponse = apResponse.getProbeAuthEntry();
                    String auth = themisNetworksResponse.mType;
                    EnumAuthenticationMethod authMethod = NetworkUtil.getAccessType(auth.toUpperCase());
                    // The network must be visible as an "Open" scan entry with a BSSID; otherwise
                    // it is dropped from the queue uncached and can be queued again later.
                    WiFiNetwork network = NetworkService.getInstance(mContext).getNetwork(ssid, "Open");
                    if (network == null || StringUtil.isNullOrEmpty(network.getBSSID()))
                    {
                        /**
                         * if the network is not present / empty anymore in scanlist, remove it from probe schedule.
                         */
                        Log.i(TAG, String.format("Removing %s from probeQueue because network is not visible", ssid));
                        mProbeQueue.remove(apResponse.mSSID);
                    }
                    else
                    {
                        List<String> detectedBssidList = NetworkService.getInstance(mContext).getAssociatedBSSIDs(ssid);
                        // The BSSIDs seen now must overlap those Themis reported, or the SSID is
                        // treated as a different network and dropped.
                        if (ThemisProbeUtil.hasOverlappingBssids(detectedBssidList, apResponse.mBSSIDList))
                        {
                            ThemisProbeObject probeObject = new ThemisProbeObject(network, authMethod, apResponse);
                            probeObjects.add(probeObject);
                            Log.i(TAG, String.format("Adding network %s to be probed with %s authMethod", network.getSSID(), authMethod));
                        }
                        else
                        {
                            Log.i(TAG, String.format("Removing %s from probeQueue because no overlapping BSSIDs are present", ssid));
                            mProbeQueue.remove(apResponse.mSSID);
                        }
                    }
                    // At most two networks are handed to the connection manager per round, taken
                    // in sorted order.
                    if (probeObjects.size() >= 2)
                    {
                        break;
                    }
                }
                if (probeObjects.size() > 0)
                {
                    StartThemisProbeEvent event = new StartThemisProbeEvent(probeObjects);
                    ConnectionManagerSM.getInstance(mContext).postEvent(event);
                }
                else
                {
                    // no network remaining in probe schedule, but there are
                    // other networks that has not reached max retry, sends
                    // probe later.
                    checkAndSendThemisProbe();
                }
            }
        }
        else
        {
            Log.i(TAG, "probe queue is empty");
        }
    }

    /**
     * Removing through the values-view iterator removes the whole map entry. Exhausted networks
     * are cached so isProbeDone keeps them from being queued again.
     */
    private void cleanProbeQueue(ConcurrentHashMap<String, ProbeQueueObject> probeQueue)
    {
        Iterator<ProbeQueueObject> probeIterator = probeQueue.values().iterator();
        while (probeIterator.hasNext())
        {
            ProbeQueueObject probeQueueObject = probeIterator.next();
            if (probeQueueObject != null && probeQueueObject.mRetriesLeft <= 0)
            {
                probeIterator.remove();
                putNetworkIntoCache(probeQueueObject.mThemisAPResponse);
                Log.i(TAG, "Removing ", probeQueueObject.mThemisAPResponse.mSSID, " from the probe queue because it has reached max retries");
            }
        }
    }

    /**
     * Splits probe queue into two lists ThemisAPResponse - one for recoveryProbe and one for discoveryProbe
     * Sorting each list based on their predicted success (ps) value and returns a combined list of both
     * where recoveryProbe networks have priority over discoveryProbe
     * @param probeQueue
     * -- List of networks which are in the probe Queue
     * @return LinkedHashSet - combined list of recoveryProbe networks followed by discoveryProbeList probe networks
     */
    private LinkedHashSet<ThemisAPResponse> getSortedApResponses(ConcurrentHashMap<String, ProbeQueueObject> probeQueue)
    {
        LinkedHashSet<ThemisAPResponse> linkedHashSet = new LinkedHashSet<ThemisAPResponse>();
        List<ThemisAPResponse> recoveryProbeList = new ArrayList<ThemisAPResponse>();
        List<ThemisAPResponse> discoveryProbeList = new ArrayList<ThemisAPResponse>();
        Collection<ProbeQueueObject> probeQueueObjects = probeQueue.values();
        for (ProbeQueueObject probeQueueObject : probeQueueObjects)
        {
            // Entries without a recovery probe go to the discovery group.
            if (probeQueueObject.mThemisAPResponse != null)
            {
                if (probeQueueObject.mThemisAPResponse.getRecoveryProbe() != null)
                {
                    recoveryProbeList.add(probeQueueObject.mThemisAPResponse);
                }
                else
                {
                    discoveryProbeList.add(probeQueueObject.mThemisAPResponse);
                }
            }
        }
        linkedHashSet.addAll(sortListByPsValue(recoveryProbeList));
        linkedHashSet.addAll(sortListByPsValue(discoveryProbeList));
        return linkedHashSet;
    }

    /**
     * The persistent row and the in-memory id set are updated under one lock so isProbeDone agrees
     * with the cache.
     */
    private synchronized void putNetworkIntoCache(ThemisAPResponse themisResponse)
    {
        synchronized (mProbeDoneNetworks)
        {
            mCacheManager.addProbeResponse(themisResponse);
            addToDoneQueue(themisResponse);
        }
    }

    /**
     * Adds one SSID+BSSID id per BSSID, the same form isProbeDone looks up.
     */
    private void addToDoneQueue(ThemisAPResponse themisResponse)
    {
        synchronized (mProbeDoneNetworks)
        {
            // put the bssid[] 
            for (String bssid : themisResponse.mBSSIDList)
            {
                mProbeDoneNetworks.add(mCacheManager.createId(themisResponse.mSSID, bssid));
            }
        }
    }

    /**
     * Iterate through all ThemisNetworkResponse entries marked for probing (mProbe=1) and
     * select the one with the highest predicted success (ps).
     * @param themisResponse
     * -- The ThemisAPResponse to be searched
     * @return ThemisNetworksResponse with mProbe=1 and highest ps, or null if no entry is marked for probing
     */
    private ThemisNetworksResponse getBestAuthForProbe(ThemisAPResponse themisResponse)
    {
        Iterator<ThemisNetworksResponse> it = themisResponse.mThemisNetworksResponse.iterator();
        ThemisNetworksResponse  thNetResponse  = it.next();
        ThemisNetworksResponse bestThNetResponse = null;
        if (thNetResponse.mProbe == 1)
        {
            bestThNetResponse = thNetResponse;
        }
        while (it.hasNext())
        {
            ThemisNetworksResponse  rhs  = it.next();
            if (rhs.mProbe == 1)
            {
                if (bestThNetResponse == null)
                {
                    bestThNetResponse = rhs;
                }
                else if (rhs.mPredictedSuccess > bestThNetResponse.mPredictedSuccess)
                {
                    bestThNetResponse = rhs;
                }
            }
        }
        return bestThNetResponse;
    }

    /**
     * Sort the List based on their Ps value, highest first
     * @param list
     * -- The list to be sorted based on the ThemisResponse Ps value
     * @return The sorted list
     */
    private List<ThemisAPResponse> sortListByPsValue(List<ThemisAPResponse> list)
    {
        Collections.sort(list, new Comparator<ThemisAPResponse>()
        {
            @Override
            public int compare(ThemisAPResponse lhs, ThemisAPResponse rhs)
            {
                // getBestAuthForProbe must not return null here; it holds for queued responses,
                // since a response is only queued or used as a replacement when some entry has
                // mProbe == 1.
                return getBestAuthForProbe(lhs).mPredictedSuccess  < getBestAuthForProbe(rhs).mPredictedSuccess ? 1 : getBestAuthForProbe(lhs).mPredictedSuccess > getBestAuthForProbe(rhs).mPredictedSuccess ? -1 :0;
            }
        });
        return list;
    }

    /**
     * Eligible when idle, or on Lollipop (API 21) and later while isMdsConnected is true.
     */
    private boolean canSendThemisProbe()
    {
        ConnectionManagerSM conSM = ConnectionManagerSM.getInstance(mContext);
        return conSM.isIdle() || ((ThemisUtil.getAndroidSdkVersion()>= Build.VERSION_CODES.LOLLIPOP) && conSM.isMdsConnected());
    }

    /**
     * The only event posted with a delay, so hasDelayedEvent checks refer to it.
     */
    private class SendProbeEvent extends AbstractEvent
    {
        public SendProbeEvent()
        {
            super("SendProveEvent");
        }
    }

    private class FindApResponseEvent extends AbstractEvent
    {
        private final List<ThemisAPResponse> mThemisAPResponses;

        private FindApResponseEvent(List<ThemisAPResponse> themisAPResponses)
        {
            super("FindApResponseEvent");
            this.mThemisAPResponses = themisAPResponses;
        }
    }

    private class ConnectionManagerIdleEvent extends AbstractEvent
    {
        private final boolean mIsIdle;

        private ConnectionManagerIdleEvent(boolean isIdle)
        {
            super("ConnectionManagerIdleEvent");
            this.mIsIdle = isIdle;
        }
    }

    private class ThemisProbeEvent extends AbstractEvent
    {
        private final WiFiNetwork mWiFiNetwork;
        private final ThemisAPResponse mThemisAPResponse;
        private final OMThemisProbeEvent.ProbeCompletionType mCompletionType;

        private ThemisProbeEvent(WiFiNetwork wiFiNetwork,
                                 ThemisAPResponse themisAPResponse,
                                 OMThemisProbeEvent.ProbeCompletionType completionType)
        {
            super("ThemisProbeEvent");
            mWiFiNetwork = wiFiNetwork;
            mThemisAPResponse = themisAPResponse;
            mCompletionType = completionType;
        }
    }

    private class ThemisFindAPsResponseReceiver extends OMEventReceiver<OMThemisFindAPResponseEvent>
    {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent event)
        {
            // A null event is dropped; a null response list is handled in onFindApResponse.
            if (event != null)
            {
                FindApResponseEvent findApResponseEvent = new FindApResponseEvent(event.getScanListResponse());
                ThemisProbeManager.super.postEvent(findApResponseEvent);
            }
        }
    }

    private class OMConMgrIdleReceiver extends OMEventReceiver<OMProbeEligibleEvent>
    {
        @Override
        public void onEvent(OMProbeEligibleEvent event)
        {
            ConnectionManagerIdleEvent idleEvent = new ConnectionManagerIdleEvent(event.isEntered());
            ThemisProbeManager.super.postEvent(idleEvent);
        }
    }

    private class ThemisProbeReceiver extends OMEventReceiver<OMThemisProbeEvent>
    {
        @Override
        public void onEvent(OMThemisProbeEvent event)
        {
            // Other completion types are ignored and leave the queue unchanged.
            if (event.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED ||
                    event.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.STARTED)
            {
                ThemisProbeEvent themisProbeEvent = new ThemisProbeEvent(event.getProbingNetwork(), event.getThemisAPResponse(),
                        event.getCompletionType());
                ThemisProbeManager.super.postEvent(themisProbeEvent);
            }
        }
    }

    /**
     * Queued themis ap response together with its remaining retries and the BSSIDs known for its SSID.
     */
    private class ProbeQueueObject
    {
        private int mRetriesLeft;
        private ThemisAPResponse mThemisAPResponse;
        private HashSet<String> mBssidList;

        private ProbeQueueObject(ThemisAPResponse themisAPResponse)
        {
            mRetriesLeft = MAX_PROBE_RETRIES;
            mThemisAPResponse = themisAPResponse;
            mBssidList = new HashSet<String>(themisAPResponse.mBSSIDList);
        }
    }
}
