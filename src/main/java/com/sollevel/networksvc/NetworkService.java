/*
 * Keeps the app's list of visible Wi-Fi networks and rebuilds it from scans, connection events,
 * Themis ranking responses and provisioning. Event-bus receivers wrap each external event in a
 * private event and post it to this handler thread. onEvent then dispatches it to a handler that
 * changes the shared collections while holding the instance lock. Three collections are kept in
 * step: the shown networks (one per SSID, sorted), the filtered networks built on lookup but
 * hidden, and the per-BSSID OM networks. After each change a cloned collection is broadcast as
 * OMAvailableNetworksEvent. getInstance builds the singleton, starts the thread and subscribes.
 * onSuspendState and onResumeState switch the Themis handler and the subscriptions that only apply
 * while the app is activated.
 */
package com.sollevel.networksvc;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.OMWifiManager;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMAvailableNetworksEvent.EnumUpdateType;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.network.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton handler thread. It also receives provisioning results through
 * ProvisionReceiver.Callback, which calls onProvisionCallback.
 */
public final class NetworkService extends iPassHandlerThread implements ProvisionReceiver.Callback
{

	private static final String TAG = "OM.NetworkService";
	/**
	 * Shown networks, looked up by SSID or by SSID and security. After a scan it holds one sorted
	 * entry per SSID, and it also holds the active-network info and any MDS network.
	 */
	private NetworkCollection mNetworkColxn;
	/**
	 * Orders the shown list after every scan rebuild and after every Themis response that leaves
	 * networks in the collection.
	 */
	private NetworkSorter	mNetworkSorter;
	/**
	 * Context from the first getInstance call. Contexts passed in later calls are ignored because
	 * the instance already exists.
	 */
	private Context sContext;
	private boolean mInitialized;
	/**
	 * Chooses between loadFhisRecord and loadDirectoryRecord when getNetwork builds a network. It
	 * is seeded from prefs and then tracked by FhisDebugModeStatusReceiver.
	 */
	private boolean mFhisDebugModeON;
	/**
	 * Compared with each new DS debug preference value, so a DSDebugModeChangeEvent is posted only
	 * when the value actually changes.
	 */
	private boolean mDSDebugModeON;
	/**
	 * Passed as numLevels to WifiManager.calculateSignalLevel, so UI signal levels range from 0 to
	 * 3.
	 */
	private static final int UI_SIGNAL_LEVELS = 4;
	private static NetworkService mInstance;	

	private FhisDebugModeStatusReceiver mFhisDebugModeStatusReceiver;
	private ACAStateChangeReceiver mACAStateChangeReceiver;
	private ProvisionReceiver mProvisionReceiver;
	private boolean mIsPreferredNetworkInScanList;
	//OMNetwork Handler
	private OMNetworkCollection mOMNetworksColxn;
	/**
	 * Null before activation and while suspended, so every use of it checks for null first.
	 */
	private ThemisHandler 	mThemisHandler;
	private OMMinThemisRankingChangedReceiver mMinThemisRankingChangedReceiver;
	/**
	 * Networks that getNetwork(ssid, security) built but filterNetwork rejected. They stay out of
	 * the shown list, yet getNetwork and getAllWiFiNetworks still return them.
	 */
	private FilteredNetworkCollection mFilteredNetworksColxn;
	/**
	 * Set when Wi-Fi is reported disabled and cleared on any other radio state. Scan results are
	 * dropped while it is set.
	 */
	private boolean mIgnoreScanResult = false;
	/**
	 * One-shot flag set when FHIS debug mode is turned off. The next getNetwork that builds a new
	 * network clears the network list cache once and then resets the flag.
	 */
	private boolean mFhisDebugModeEventOFF;

	// Themis recommendation support
	private ThemisFindAPsResponseReceiver mThemisFindAPsResponseReceiver;
	/**
	 * Seeded from the activated state in the constructor, set by onSuspendState and cleared by
	 * onResumeState. While it is set, no Themis handler is created.
	 */
	private boolean mIsSuspendState = false;
	/**
	 * True once the Themis handler exists and the activation-only receivers are subscribed. It
	 * keeps initialize and onProvisionCallback from subscribing twice, and onResumeState resets it
	 * so the next successful provision sets them up again.
	 */
	private boolean mIsNetworkCharaInit = false;	
	//---------------------------NetworkService Constructor------------------
	private NetworkService(Context context)
	{
		// The tag doubles as the handler thread's name.
		super(TAG);
		sContext = context;
		mInitialized = false;
		mNetworkColxn = new NetworkCollection();
		mNetworkSorter = new NetworkSorter();
		mFilteredNetworksColxn = new FilteredNetworkCollection();
		mOMNetworksColxn = new OMNetworkCollection();
		mFhisDebugModeON = ApplicationPrefs.getInstance(context).isFhisDebugModeON();
		mDSDebugModeON = ApplicationPrefs.getInstance(context).isDSDebugModeON();
		// The activation-only receivers are created once and kept in fields, so
		// unregisterEventsOnActivated can unsubscribe the same instances it subscribed.
		mFhisDebugModeStatusReceiver = new FhisDebugModeStatusReceiver();
		mACAStateChangeReceiver = new ACAStateChangeReceiver();
		mThemisFindAPsResponseReceiver = new ThemisFindAPsResponseReceiver();
		mMinThemisRankingChangedReceiver = new OMMinThemisRankingChangedReceiver();

		// activated state 3 means the application is suspended
		if(ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 3){
			mIsSuspendState = true;
		} 

		// Runs from the constructor, so the instance returned by getInstance is already started
		// and subscribed.
		initialize();

	}

	/**
	 * Synchronized so that concurrent first callers share one instance.
	 */
	public synchronized static NetworkService getInstance(Context context)
	{
		if(mInstance == null){
			mInstance = new NetworkService(context);
		}
		return mInstance;
	}

	//---------------------------NetworkService methods----------------------
	private void registerEvents(){
		EventCenter evtCenter = EventCenter.getInstance();
		evtCenter.subscribe(OMWiFiScanResultEvent.class, new WiFiScanResultReceiver());
		evtCenter.subscribe(OMConnectionEvent.class, new ConnectionManagerEventReceiver());
		evtCenter.subscribe(OMPreferredNetworkEvent.class, new PreferredWifiNetworkChangeReceiver());
		evtCenter.subscribe(OMRecentConnectionHistoryEvent.class, new RecentConnectionHistoryReceiver());
		evtCenter.subscribe(OMWiFiRssiEvent.class, new WiFiRSSIReceiver());
		evtCenter.subscribe(OMWiFiStateChangeEvent.class, new WiFiRadioEventReceiver());
		evtCenter.subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new WiFiNetworkExclusiveChangeReceiver());
		Log.i(TAG, "registered for events - success");
	}

	/*
	 * Subscribe/Unsubscribe events that are required only while the application is activated.
	 * */
	private void registerEventsOnActivated(){
		EventCenter evtCenter = EventCenter.getInstance();
		evtCenter.subscribe(OMPreferenceCheckedEvent.class, mFhisDebugModeStatusReceiver);
		evtCenter.subscribe(OMAcaStateChangeEvent.class, mACAStateChangeReceiver);
		evtCenter.subscribe(OMThemisFindAPResponseEvent.class, mThemisFindAPsResponseReceiver);
		evtCenter.subscribe(OMMinThemisRankingChangedEvent.class, mMinThemisRankingChangedReceiver);
	}

	private void unregisterEventsOnActivated(){
		EventCenter evtCenter = EventCenter.getInstance();
		evtCenter.unsubscribe(mFhisDebugModeStatusReceiver);
		evtCenter.unsubscribe(mACAStateChangeReceiver);
		evtCenter.unsubscribe(mThemisFindAPsResponseReceiver);
		evtCenter.unsubscribe(mMinThemisRankingChangedReceiver);

	}

	/**
	 * Runs its body only once. When the app starts suspended, the Themis handler and the
	 * activation-only receivers are skipped here and set up later by onProvisionCallback after a
	 * resume.
	 */
	private void initialize()
	{
		if(!mInitialized){
			super.start();
			if (!mIsNetworkCharaInit && !mIsSuspendState) {
				mThemisHandler = new ThemisHandler(sContext);
				registerEventsOnActivated();
				mIsNetworkCharaInit = true;
			}
			registerEvents();
			mInitialized = true;
			mProvisionReceiver = new ProvisionReceiver();
			// This service is the callback, so provisioning results arrive in onProvisionCallback.
			mProvisionReceiver.register(this);
		}

	}

	//---------------------------OpenMobile ThemisHandler------------------
	public void updateThemisResponseFromCache(WiFiNetwork nw)
	{
		if(mThemisHandler != null) {
			mThemisHandler.updateThemisResponseFromCache(nw);
		}
	}

	/**
	 * Handle NetworkService tasks on suspention of ACA.
	 */
	public synchronized void onSuspendState() 
	{
		if (mThemisHandler != null) {
			mThemisHandler.uninitialize();
			mThemisHandler = null;
		}
		unregisterEventsOnActivated();
		mIsSuspendState = true;
		Log.d(TAG, "Suspend NetworkService");		
	}
	/**
	 * Only resets the flags. The Themis handler and the activation-only subscriptions come back on
	 * the next successful provision completion in onProvisionCallback.
	 */
	public synchronized void onResumeState(){
		mIsNetworkCharaInit = false;
		mIsSuspendState = false;
		Log.d(TAG, "Resumed NetworkService");

	}
	/**
	 * Stops the handler thread only if it was started, but unregisters the provision receiver on
	 * every call.
	 */
	public void unintialize()
	{
		if(mInitialized)
		{
			super.shutdown();
			mInitialized = false;
		}

		mProvisionReceiver.unregister();

	}

	/**
	 * Broadcasts the clone from getNetworkCollection rather than the live collection, tagged with
	 * the reason for the update.
	 */
	private void reportNetworks(EnumUpdateType updateType)
	{
		OMAvailableNetworksEvent evt = new OMAvailableNetworksEvent(getNetworkCollection(), updateType );
		EventCenter.getInstance().broadcast(evt);
	}
	public NetworkCollection getNetworkCollection()
	{
		return mNetworkColxn.clone();
	}
	public int getNetworkCount()
	{
		return (mNetworkColxn == null) ? 0: mNetworkColxn.getNetworkCount();
	}


	//implements the abstract method to handle msg in the hander thread
	protected void onEvent(AbstractEvent evt)
	{
		if(evt instanceof ScanCompleteEvent) {
			onHandleScanResult((ScanCompleteEvent)evt);
		}
		else if(evt instanceof WiFiRadioEvent) {
			onWifiStateChanged((WiFiRadioEvent)evt);
		}
		else if(evt instanceof WiFiRssiChangeEvent) {
			onWiFiRssiChange((WiFiRssiChangeEvent)evt);
		}
		else if(evt instanceof ConnectionEvent) {
			onConnectionEvent((ConnectionEvent)evt);
		}
		else if(evt instanceof FhisDebugModeChangeEvent){
			onFhisDebugModeChange((FhisDebugModeChangeEvent) evt);
		}
		else if(evt instanceof ThemisScanListResponseEvent){
			onThemisScanListResponse((ThemisScanListResponseEvent)evt);
		}
		else if( evt instanceof DSDebugModeChangeEvent ){
			onDSDebugModeChange((DSDebugModeChangeEvent) evt);
		}
	}

	/**
	 * A debug-mode change alters how records are loaded, so the whole list is rebuilt from the
	 * platform's current scan results.
	 */
	private void onFhisDebugModeChange(FhisDebugModeChangeEvent fhisDebugModeChangeEvent){
		synchronized (this){
			ProvisionCompleteHelper provisionCompleteHelper = new ProvisionCompleteHelper();
			provisionCompleteHelper.updateNetworks();
		}
	}

	private void onDSDebugModeChange(DSDebugModeChangeEvent dsDebugModeChangeEvent){
		synchronized (this){
			ProvisionCompleteHelper provisionCompleteHelper = new ProvisionCompleteHelper();
			provisionCompleteHelper.updateNetworks();
		}
	}

	/**
	 * Holds the lock for the whole rebuild, so getNetwork and the other locked readers never see a
	 * half-rebuilt collection.
	 */
	private void onHandleScanResult(ScanCompleteEvent evt) 
	{
		synchronized (this){
			if ( ! mIgnoreScanResult)
				updateOMNetworkList(evt.getScannedNetworks());
		}
	}


	/**
	 * For Wi-Fi networks it updates the active network, and on CONNECTED_WALLED it sends the OM
	 * networks back to Themis. An MDS network is removed on DISCONNECTED, and on CONNECTED it is
	 * added only while a Themis handler exists. Every non-null event ends with a progress
	 * broadcast followed by an available-networks broadcast.
	 */
	private void onConnectionEvent(ConnectionEvent event)
	{
		if (event == null){
			Log.e(TAG, "encountered null connection progress event argument");
			return;
		}

		synchronized (this) {

			BaseNetwork connectedNetwork = event.mNetwork;
			if (connectedNetwork instanceof WiFiNetwork) {
				updateActiveNetwork(event);
				if (event.mConnectionStatus == EnumConnectionStatus.CONNECTED_WALLED) {
					if (mThemisHandler != null) {
						mThemisHandler.postProcessNetworks(mOMNetworksColxn.getAllOMNetworks());
					}
				}
			}
			else if (connectedNetwork instanceof MdsNetwork) {
				if (event.mConnectionStatus == EnumConnectionStatus.DISCONNECTED) {
					mNetworkColxn.removeMdsNetwork();
					Log.i(TAG, "DISCONNECTED - removed MDS network");
				}
				else if (event.mConnectionStatus == EnumConnectionStatus.CONNECTED) {
					if (mThemisHandler != null) {
						MdsNetwork mdsNetwork = (MdsNetwork)connectedNetwork;
						mNetworkColxn.add(mdsNetwork);
						Log.i(TAG, "CONNECTED - added MDS network");
						mThemisHandler.postProcessNetworks(mOMNetworksColxn.getAllOMNetworks());
					}
				}
			}
			// Progress is broadcast before the network list, after the collection already reflects
			// the new status.
			broadcastConnectionProgress(event);
			reportNetworks(EnumUpdateType.ConnectionStatusUpdate);
		} //End of Synchronized

	}

	/**
	 * Any state other than WIFI_STATE_DISABLED, such as enabling or enabled, turns scan handling
	 * back on.
	 */
	private void onWifiStateChanged(WiFiRadioEvent evt) 
	{
		int wifiState = evt.getRadioState();
		Log.i(TAG, String.format("Wi-Fi status changed: %s",OMWifiManager.getHumanReadableWifiState(wifiState)));
		if(wifiState == WifiManager.WIFI_STATE_DISABLED)
		{
			Log.i(TAG, "WIFI disabled - removing all networks from list");
			synchronized (this){
				// On SDK 23 and above clearNetworks keeps the active network, so a connected entry
				// can outlive the radio being turned off.
				clearNetworks();
				mIgnoreScanResult = true;
			}

			reportNetworks(EnumUpdateType.ScanCompleted);
		}else
			mIgnoreScanResult=false;

	}

	/**
	 * Runs without the instance lock and changes only the active network's RSSI. No broadcast
	 * follows.
	 */
	private void onWiFiRssiChange(WiFiRssiChangeEvent evt) {
		mNetworkColxn.updateRssiForActiveNetwork(evt.getRssi());
	}

	/*
	 * Receives the results of Themis requests and updates the cache and the networks based on the result
	 */
	private void onThemisScanListResponse(ThemisScanListResponseEvent evt){
		if (evt != null){

			if (evt.getResponseCode() == 200 && mNetworkColxn.getNetworkCount() > 0){
				Log.d(TAG, "onThemisScanListResponse for networks Success");
				updateNetworksFromThemisSuccesResponse(sContext, evt.getScanListResponse());
			}
			else{
				updateNetworksFromThemisFailedResponse(evt.getNetworkRequestList());
			}

			if (mNetworkColxn.getNetworkCount() > 0){
				synchronized (this) {
					// getAllNetworks returns a copy: the sorted list replaces the collection's
					ArrayList<WiFiNetwork> sortedNetworks = mNetworkColxn.getAllNetworks();
					// Sorts the copy and then replaces the whole collection, because rankings
					// changed by the updates above can change the order.
					mNetworkSorter.sortNetworks(sortedNetworks);
					mNetworkColxn.clear();
					mNetworkColxn.add(sortedNetworks);
				}
				reportNetworks(EnumUpdateType.AssessmentUpdate);
			}

		}
	}



	/**
	 * Returns the first non-null request whose stripped BSSID equals the argument, ignoring case,
	 * or null. A null list or null BSSID throws inside the try, so it is logged and null is
	 * returned.
	 */
	private WiFiNetwork findMatchingWiFiNetwork(ArrayList<WiFiNetwork> requestNetworkList, String strippedbssid){

		WiFiNetwork matchNetwork = null;
		try{
			for (WiFiNetwork nwReq: requestNetworkList){
				if (nwReq != null){
					if (nwReq.mStrippedBssid.compareToIgnoreCase(strippedbssid) == 0) {
						matchNetwork = nwReq;
						break;
					}
				}
			}
		}catch(Exception ex){
			if(ex!=null)
				Log.e(TAG,"Exception:",ex.getMessage());

		}
		return matchNetwork;
	}

	/**
	 * Case-insensitive SSID match over the request list, skipping null entries. An exception, for
	 * example from a null list or a null SSID, is logged and gives false.
	 */
	private boolean isMatchFound(ArrayList<ThemisAPRequest> requestNetworkList, String ssid){
		boolean matchFound = false;
		try{
			for (ThemisAPRequest nwReq: requestNetworkList){
				if (nwReq != null){
					if (nwReq.mSsid.compareToIgnoreCase(ssid) == 0){
						matchFound = true;
						break;
					}
				}
			}
		}catch(Exception ex){
			if(ex!=null)
				Log.e(TAG,"Exception:",ex.getMessage());
		}
		return matchFound;
	}

	/**
	 * Covers only the shown networks whose SSID was in the request. Each one gets its directory
	 * record if it was not yet loaded, and its ranking status is set to 100 when its stored Themis
	 * response is empty and to 50 otherwise.
	 */
	public void updateNetworksFromThemisFailedResponse(ArrayList<ThemisAPRequest> networkRequestList){

		Log.i(TAG, "set networks on failed themis response");
		try{
			ArrayList<WiFiNetwork> networkList = mNetworkColxn.getAllNetworks();

			for(WiFiNetwork network: networkList){

				if (network != null){
					boolean matched = isMatchFound(networkRequestList, network.mSsid);

					if (matched){
						if (!network.isDirectoryInformationLoaded()){
							loadDirectoryRecord(network);
						}

						if (network.hasEmptyThemisNetworksResponse()){
							setThemisRankingStatus(network.mSsid, 100);
						}
						else{
							setThemisRankingStatus(network.mSsid, 50);
						}

					}
				}
			}
		}catch(Exception ex){
			if(ex!=null)
				Log.e(TAG,"Exception:",ex.getMessage());
		}
	}
	/**
	 * First non-null response whose SSID matches, ignoring case, or null. It returns null when an
	 * exception is caught.
	 */
	private ThemisAPResponse findMatchingAP(ArrayList<ThemisAPResponse> aPsResponseList, String ssid){

		ThemisAPResponse matchNetwork = null;
		try {
			for (ThemisAPResponse nwRes: aPsResponseList){
				if (nwRes != null){
					if (nwRes.mSSID.compareToIgnoreCase(ssid) == 0) {
						matchNetwork = nwRes;
						break;
					}
				}
			}
		}catch(Exception ex){
			if(ex!=null)
				Log.e(TAG,"Exception:",ex.getMessage());
		}
		return matchNetwork;
	}
	/**
	 * Does nothing per network while the Themis handler is null. For each shown network with a
	 * matching AP response it loads the directory record if needed and applies the AP's minimum
	 * signal and response. It updates the handler's cache and moves the ranking status from 2 to
	 * 50 around those updates.
	 */
	private void updateNetworksFromThemisSuccesResponse(Context context, ArrayList<ThemisAPResponse> aPsResponseList){

		Log.i(TAG, "recharacterize networks on themis response");
		try{
			ArrayList<WiFiNetwork> networkList = mNetworkColxn.getAllNetworks();

			ArrayList<WiFiNetwork> networksAssessList = new ArrayList<WiFiNetwork>();

			for(WiFiNetwork network: networkList){
				if(network != null && mThemisHandler != null){

					ThemisAPResponse ap = findMatchingAP(aPsResponseList, network.mSsid);

					if (ap != null){
						if (!network.isDirectoryInformationLoaded()) {
							loadDirectoryRecord(network);
						}
						// Status 2 is set before the network's Themis fields change and 50 after
						// the cache update, so a reader sees 2 while the update is in progress.
						setThemisRankingStatus(network.mSsid, 2);
						network.setThemisMinSignalLevel(ap.mMinSignalStrength);
						Log.i(TAG, "Setting Rank for Network=", network.mSsid);
						network.setThemisNetworksResponse(context, ap); // update the response for the given network
						mThemisHandler.updateCache(network, ap); //update the corresponding network cache with the given ap response object
						networksAssessList.add(network);
						setThemisRankingStatus(network.mSsid, 50);

					}
				}
			}
		}catch(Exception ex){
			if(ex!=null)
				Log.e(TAG,"Exception:",ex.getMessage());
		}


	}


	private boolean isEmptyList(ArrayList<WiFiNetwork> networkList){

		boolean isEmpty = true;
		if (networkList != null){
			if (networkList.size() > 0){
				isEmpty = false;
			}
		}

		return isEmpty;
	}

	public void setThemisRankingStatus(String ssid, int rankingStatus)
	{
		mOMNetworksColxn.setThemisRankingStatus(ssid, rankingStatus);
	}
	public boolean isThemisRankingStatusKnown(String ssid)
	{
		return mOMNetworksColxn.isThemisRankingStatusKnown(ssid);
	}

	//Fetch both active/scanned networks
	/**
	 * Get network by SSID and security. 
	 *  
	 * @param ssid name of the network
	 * @param security type of security
	 * @return WiFiNetwork the newly created network object or the network object that matches the given ssid and security 
	 * in the network collection
	 */
	public WiFiNetwork getNetwork(String ssid, String security){
		synchronized (this){
			WiFiNetwork wifiNetwork = null;
			WiFiNetwork filteredNetwork = null;

			wifiNetwork = mNetworkColxn.getNetwork(ssid, security);

			if (wifiNetwork == null){
				wifiNetwork = new WiFiNetwork(ssid, "", "", 0, 0, security);

				filteredNetwork = mFilteredNetworksColxn.getNetwork(ssid, security);

				// Filter and add to filtered collection if required, else add to network collection.
				if (filteredNetwork == null){

					if(mFhisDebugModeON)
						loadFhisRecord(wifiNetwork);
					else{

						// The cache is cleared here, the first time a network is built after FHIS
						// debug mode turned off, and before the directory record is loaded, so the
						// record is read after the cache reset.
						if(mFhisDebugModeEventOFF){ // Need to clear fhis network list cache, if fhis debug mode is off.
							Log.i(TAG, "Clearing networks cache - Fhis debug mode event OFF");
							IpassNwListStore.getInstance(sContext).clearCache();
							mFhisDebugModeEventOFF = false;
						}
						loadDirectoryRecord(wifiNetwork);
					}

					if (!filterNetwork(wifiNetwork))
						mNetworkColxn.add(wifiNetwork);
					else {
						mFilteredNetworksColxn.add(wifiNetwork);
						Log.i(TAG, "***Filtered network:", wifiNetwork.mSsid);
					}

					// When the network was added to the shown collection, the collection's stored
					// instance is preferred. When it was filtered, the lookup returns null and the
					// locally built network is returned.
					WiFiNetwork wifiNetworkFromColl = mNetworkColxn.getNetwork(ssid, security);
					if(wifiNetworkFromColl != null)
						wifiNetwork = wifiNetworkFromColl;

				}
				else
					wifiNetwork = filteredNetwork;
			}

			return wifiNetwork.clone();
		}
	}

	/**
	 * Never creates or filters a network. When the shown collection misses, it falls back to the
	 * active network only if both SSID and security match exactly and case-sensitively. Otherwise,
	 * or when an exception is caught (for example a null ssid meeting an active network), it
	 * returns null.
	 */
	public WiFiNetwork fetchNetwork(String ssid, String security)
	{
		synchronized (this){
			WiFiNetwork wifiNetwork = null;
			try{
				wifiNetwork = mNetworkColxn.getNetwork(ssid, security);
				if (wifiNetwork == null){
					//Return the active network if it matches the SSID, even if it is not in filtered network
					WiFiNetwork actvNw = getActiveNetwork();
					if( actvNw!= null && ( ssid.compareTo(actvNw.mSsid) == 0) && ( security.compareTo(actvNw.mSecurity) == 0 ) ){
						wifiNetwork = actvNw.clone();
					} 
				}
				else{
					wifiNetwork = wifiNetwork.clone();
				}
			}catch(Exception e){
				Log.e(TAG,"error while fetching network: ",e.getMessage());
			}
			return wifiNetwork;
		}
	}

	/**
	 * Returns null at once for a null or empty SSID. Otherwise it acts like fetchNetwork but
	 * matches the shown list and the active network by SSID alone.
	 */
	public WiFiNetwork getNetwork(String ssid)
	{
		WiFiNetwork wifiNetwork = null;

		if (StringUtil.isNullOrEmpty(ssid)) {
			return wifiNetwork;
		}
		synchronized (this) {
			try {
				wifiNetwork = mNetworkColxn.getNetwork(ssid);
				if (wifiNetwork == null) {
					//Return the active network if it matches the SSID, even if it is not in filtered network
					WiFiNetwork activeNw = getActiveNetwork();
					if ((activeNw!= null) && (ssid.compareTo(activeNw.getSSID()) == 0)) {
						wifiNetwork = activeNw.clone();
					} 
				}
				else{
					wifiNetwork = wifiNetwork.clone();
				}
			}catch(Exception e){
				Log.e(TAG,"error while fetching network: ",e.getMessage());
			}
		}
		return wifiNetwork;
	}

	public double getFrequencyValue(String ssid,String bssid){

		return mOMNetworksColxn.getFrequencyValue(ssid,bssid);
	}

	/**
	 * All shown callers hold the instance lock. On SDK 23 and above the active network survives in
	 * all three collections; below that the active info and every entry are dropped.
	 */
	private void clearNetworks()
	{
		WiFiNetwork nw=null;
		if (DeviceInfo.getAndroidSdkVersion() >= 23) {
			// keep the active network in the collections
			nw = getActiveNetwork();
			mNetworkColxn.clearExcept(nw);
			mOMNetworksColxn.clearExcept(nw);
			mFilteredNetworksColxn.clearExcept(nw);
		} else {
			mNetworkColxn.removeActiveNetworkInfo();
			mNetworkColxn.clear();
			mOMNetworksColxn.clear();
			mFilteredNetworksColxn.clear();
		}

	}

	/**
	 * Null is ignored. The CM policy is read after the record because filterNetwork later checks
	 * both the policy's DoNoShow flag and the record.
	 */
	private void loadDirectoryRecord(WiFiNetwork wifiNetwork){

		if (wifiNetwork != null){
			Log.i(TAG,"loadDirectoryRecord for Network=", wifiNetwork.mSsid);
			wifiNetwork.loadDirectoryRecord(sContext);
			wifiNetwork.setCmPolicy(Config.getInstance(sContext).getCMPolicy(wifiNetwork.mSsid)); // Set the CMPolicy after NwRecord is fetched from the DB.
		}
	}

	private void loadFhisRecord(WiFiNetwork wifiNetwork){
		if (wifiNetwork != null){
			Log.i(TAG,"loadFhisRecord for Network=", wifiNetwork.mSsid);
			wifiNetwork.initFhisNetworkFields(sContext);
		}
	}
	private void loadDSRecord(WiFiNetwork wifiNetwork)
	{
		if (wifiNetwork != null){
			Log.i(TAG,"loadDSRecord for Network=", wifiNetwork.mSsid);
			wifiNetwork.initDSNetworkFields(sContext);
		}
	}

	/**
	 * Rebuilds all collections from one scan list. The first AP of each SSID, in scan order,
	 * decides that SSID's entry: it reuses the known entry with the same SSID and security and
	 * refreshes it, or else creates a new one. Later APs of the same SSID are added as access
	 * points to that entry and also kept per BSSID. Trace for A/bssid1, A/bssid2, B/bssid3 with A
	 * known: A is refreshed from bssid1, B is new, bssid2 is added to A and to the per-BSSID list.
	 * The result is a sorted [A, B] list. A null or empty list clears instead, and a broadcast
	 * follows either way.
	 */
	private void updateOMNetworkList(List<ScanResult> netList)
	{
		Log.d(TAG, "updating network list - start");
		Log.incrementCounter();
		// Reset before the empty check, so an empty or null scan leaves it false.
		mIsPreferredNetworkInScanList = false;
		if (netList != null && netList.size()!=0)
		{
			/* segregate the scanned networks into
	    	 * networks already present in the network collection
	    	 * and networks newly seen in this scan
	   		 */

			HashMap<String,WiFiNetwork> newNetworks = new HashMap<String,WiFiNetwork>();
			HashMap<String,WiFiNetwork> oldNetworks = new HashMap<String,WiFiNetwork>();
			ArrayList<OMNetwork> newOMNetworks = new ArrayList<OMNetwork>(); 	//also maintaining lists of networks we have created
			ArrayList<OMNetwork> oldOMNetworks = new ArrayList<OMNetwork>();	//so we can later add it to the BSSID collection
			List<String> ssidFilter = new ArrayList<String>();
			List<WiFiNetwork> bssidFilteredNetworks = new ArrayList<WiFiNetwork>();

			// Known networks are looked up in this copy, and the matched copies are what get
			// stored back after the live collection is cleared below.
			NetworkCollection clonedNetworkCollection = mNetworkColxn.cloneWithoutBssidInfo();

			for (ScanResult hotSpot : netList)
			{
				// APs with a null or empty SSID never reach any collection.
				if(StringUtil.isNullOrEmpty(hotSpot.SSID)){
					continue;
				}

				WiFiNetwork scannedNetwork = new WiFiNetwork();
				scannedNetwork.updateFromScanResult(hotSpot);

				/* the first AP of an SSID builds the
				 * network collection entry, compared against
				 * a copy of the current network collection
				 */

				if(!ssidFilter.contains(hotSpot.SSID))
				{
					ssidFilter.add(hotSpot.SSID);
					//check if the network is already known

					WiFiNetwork network = clonedNetworkCollection.getNetwork(scannedNetwork.mSsid,scannedNetwork.mSecurity);

					if (network == null)
					{
						newNetworks.put(scannedNetwork.getSSID(), scannedNetwork);
						scannedNetwork.addAccessPoint(scannedNetwork.mBssid,scannedNetwork.mSignalLevel,scannedNetwork.mFrequency);
						newOMNetworks.add(new OMNetwork(scannedNetwork));
						// This flag is reset at the start of each list update and ORed to true
						// when a preferred network is in the current scan, so
						// isPreferredNetworkInScanList reflects only the latest scan.
						mIsPreferredNetworkInScanList = mIsPreferredNetworkInScanList || scannedNetwork.isPreferred();
					}
					else
					{
						// update the known network with
						// the latest info like signal strength

						scannedNetwork = network;

						scannedNetwork.setSignal(hotSpot.level);

						scannedNetwork.setFrequency(hotSpot.frequency);

						scannedNetwork.setBssid(hotSpot.BSSID);

						scannedNetwork.addAccessPoint(scannedNetwork.mBssid,scannedNetwork.mSignalLevel,scannedNetwork.mFrequency);
						oldNetworks.put(scannedNetwork.getSSID(), scannedNetwork);

						oldOMNetworks.add(new OMNetwork(network));
						mIsPreferredNetworkInScanList = mIsPreferredNetworkInScanList || scannedNetwork.isPreferred();

					}
					// The UI level comes from the first AP's level only. A stronger AP of the same
					// SSID seen later does not change it here.
					scannedNetwork.setUISignalLevel(calculateSignalLevel(scannedNetwork.mSignalLevel,UI_SIGNAL_LEVELS));

				}
				else
				{
					WiFiNetwork network;
					//later APs
					if(newNetworks.containsKey(scannedNetwork.getSSID()))
					{
						network = newNetworks.get(scannedNetwork.getSSID());
					}
					else
					{
						network = oldNetworks.get(scannedNetwork.getSSID());
					}

					if(network!=null) {
						network.addAccessPoint(scannedNetwork.mBssid,scannedNetwork.mSignalLevel,scannedNetwork.mFrequency);
					}
					/*
					 * for BSSID collection
					 * 
					 */	
					network = mOMNetworksColxn.getWiFiNetwork(scannedNetwork.mSsid,scannedNetwork.mBssid);

					if (network != null)
					{
						scannedNetwork = network;
						// update the known network with the latest info like signal strength
						scannedNetwork.setSignal(hotSpot.level);
						scannedNetwork.setFrequency(hotSpot.frequency);
					}
					bssidFilteredNetworks.add(scannedNetwork);
				}

			}

			ArrayList<WiFiNetwork> allNetworks = new ArrayList<WiFiNetwork>();
			allNetworks.addAll(oldNetworks.values());
			allNetworks.addAll(newNetworks.values());
			mNetworkSorter.sortNetworks(allNetworks);

			// The old collection is replaced only after the whole scan has been processed, so
			// lookups during the loop still see the previous state.
			mNetworkColxn.clear();
			mNetworkColxn.add(allNetworks);

			// The OM collection receives whole-network entries, known ones first, and then the
			// extra per-BSSID APs.
			mOMNetworksColxn.clear();
			mOMNetworksColxn.add(oldOMNetworks);
			mOMNetworksColxn.add(newOMNetworks);
			mOMNetworksColxn.addWiFiNetworks(bssidFilteredNetworks);

			Log.i(TAG,"Received ", mNetworkColxn.toString());

			if(mThemisHandler!=null) {
				mThemisHandler.postProcessNetworks(mOMNetworksColxn.getAllOMNetworks());
			}
		}
		else {
			Log.v(TAG,"received empty scan list");
			// With no usable scan results the list is cleared. On SDK 23 and above the active
			// network is still kept.
			clearNetworks();
		}
		reportNetworks(EnumUpdateType.ScanCompleted);
	}

	/**
	 * Returns true (hide) for a null network, for a network whose CM policy sets DoNoShow, and for
	 * an 802.1X record unless it comes from the directory and the network is not exclusive. For
	 * example, an 802.1X directory network is shown with exclusive off and filtered with it on. A
	 * non-802.1X network without DoNoShow is always shown.
	 */
	private boolean filterNetwork(WiFiNetwork networkToAdd)
	{
		if ((networkToAdd == null) || ((networkToAdd.getCmPolicy() != null) && (networkToAdd.getCmPolicy().getDoNoShow() == true))) {
			//Consider as filtered network when there is no network or Donoshow flag is set
			return true;
		}
		else
		{
			if (networkToAdd != null && (networkToAdd.mNwRec != null && networkToAdd.mNwRec.is8021X()))
			{
				if(networkToAdd.mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY && !networkToAdd.isExclusive())
					return false;
				Log.d(TAG,String.format("Filtered network: %s(%s-%s)",
						networkToAdd.mSsid,networkToAdd.mSecurity, networkToAdd.mBssid) );
				return true; // filter network

			}
		}
		return false;
	}


	/**
	 * Every status is recorded first. DISCONNECTED then removes the active info. RECEIVED_IP picks
	 * a frequency source by SDK level, adds link speed and frequency to the accumulator, and
	 * removes the MDS network if MDS is no longer connected.
	 */
	private void updateActiveNetwork(ConnectionEvent evt)
	{
		WiFiNetwork network = (WiFiNetwork) evt.mNetwork;
		EnumConnectionStatus connStatus = evt.mConnectionStatus;
		OMAccumulator accumlator = evt.mAccumulator;
		Log.d(TAG,String.format("Network=%s Status=%s",network.mSsid,connStatus.toString()));
		mNetworkColxn.updateActiveNetwork(evt.mConnectionMode,(WiFiNetwork) evt.mNetwork,connStatus, evt.mStatusCode, evt.mExtras);
		if( connStatus == EnumConnectionStatus.DISCONNECTED ) {
			// If disconnect happened, make sure to remove the active network.
			mNetworkColxn.removeActiveNetworkInfo();
		}else if(connStatus == EnumConnectionStatus.RECEIVED_IP) {

			// Below SDK 21 the frequency comes from the per-BSSID OM collection; from SDK 21 it is
			// read from the current connection info.
			if (DeviceInfo.getAndroidSdkVersion() < 21) {
				mOnIpAcquired = new IPAcquired();
			}else{
				mOnIpAcquired = new IPAcquired_API21();
			}
			recordWifiDetails(network,accumlator);

			if (!MdsUtil.isMdsConnected(sContext))
				mNetworkColxn.removeMdsNetwork();
		}
	}

	/**
	 * Assigned only on RECEIVED_IP, immediately before recordWifiDetails reads it.
	 */
	private OnIPAcquired mOnIpAcquired;

	private interface OnIPAcquired{
		public double getFrequency(WiFiNetwork wifiNet);
	}

	private class IPAcquired  implements OnIPAcquired{
		@Override
		public double getFrequency(WiFiNetwork wifiNet){
			double frequency = getFrequencyValue(wifiNet.getSSID(),wifiNet.getBSSID());
			return frequency;
		}
	}

	private class IPAcquired_API21  implements OnIPAcquired{
		@Override
		public double getFrequency(WiFiNetwork wifiNet){

			OMWifiInfo wifiInfo = ConnectionManagerSM.getInstance(sContext).getWifiConnectionInfo();
			if (wifiInfo != null)
				return wifiInfo.getFrequency();
			else
				return -1.0;
		}
	}

	/**
	 * A link-speed leaf is always added; with no connection info its value is just "Mbps". The
	 * frequency leaf is added only when a frequency was found, so 72 and 2437.0 give "72Mbps" and
	 * "2437.0MHz".
	 */
	private void recordWifiDetails(WiFiNetwork wifi, OMAccumulator accumlator)
	{
		OMWifiInfo wifiInfo=  ConnectionManagerSM.getInstance(sContext).getWifiConnectionInfo();
		String s =  (wifiInfo != null) ? String.valueOf(wifiInfo.getLinkSpeed()):"";

		OMLeafAccumulator leaf = new OMLeafAccumulator("linkSpeed", s+"Mbps");
		accumlator.addLeafAccumulator(leaf);

		double frequency= mOnIpAcquired.getFrequency(wifi);
		// -1.0f widens to exactly -1.0, so the missing-info value from IPAcquired_API21 is caught
		// here.
		if(frequency!=-1.0f)
		{
			leaf = new OMLeafAccumulator("frequency", String.valueOf(frequency + "MHz"));
			accumlator.addLeafAccumulator(leaf);
		}
	}

	public int calculateSignalLevel(int signal,int numLevels) {
		int signalLevel = WifiManager.calculateSignalLevel(signal, numLevels);
		return signalLevel;
	}

	/**
	 * Returns null when the collection has no active info. It reads without taking the lock.
	 */
	public WiFiNetwork getActiveNetwork()
	{
		ActiveNetworkInfo activeNetInfo = mNetworkColxn.getActiveNetworkInfo();
		return (activeNetInfo != null ? activeNetInfo.getNetwork() : null);
	}

	public ActiveNetworkInfo getActiveNetworkInfo()
	{
		return mNetworkColxn.getActiveNetworkInfo();
	}
	public MdsNetwork getMdsNetwork()
	{
		return mNetworkColxn.getMdsNetwork();
	}

	public List<String> getAssociatedBSSIDs(String ssid)
	{
		return mOMNetworksColxn.getAssociatedBSSIDs(ssid);
	}

	/**
	 * Called when a provision event occurs.
	 */
	public void onProvisionCallback(OMProvisionEvent provisionEvent) {
		ProvisionManager.ProvisionOperationState provisionState = provisionEvent
				.getOperationState();
		ProvisionManager.ProvisionResult result = provisionEvent.getResult();
		if(provisionState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
		{
			if( result == ProvisionManager.ProvisionResult.SUCCESS)
			{
				Log.i(TAG, "provision completed event received, will update network collection");
				ProvisionCompleteHelper provisionCompleteHelper = new ProvisionCompleteHelper();
				provisionCompleteHelper.updateNetworks();

				// Initialize if NetworkCharacterization is not init.
				if (!mIsNetworkCharaInit && !mIsSuspendState) {
					mThemisHandler = new ThemisHandler(sContext);				
					registerEventsOnActivated();
					mIsNetworkCharaInit = true;
				}
			}
		}
	}

	//---------------------------OpenMobile Themis Handler --------------------
	public boolean isSsidInCache(String strSSID)
	{
		return (mThemisHandler != null) ? mThemisHandler.isSsidInCache(strSSID) : false;
	}

	/*
	 * Deletes all Themis cached data.
	 */
	public void deleteAllCachedData()
	{
		if(mThemisHandler != null){
			Log.i(TAG, "Deleting Themis cached data");
			mThemisHandler.deleteAllCachedData();
		}

	}

	//----------------------------------network broadcasters-------------------------------
	private class WiFiRadioEventReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent wifiStateEvent) {
			WiFiRadioEvent evt = new WiFiRadioEvent(wifiStateEvent.getCurrentWiFiState());
			postEvent(evt);
		}
	}

	/**
	 * Copies every field of the internal event into the public event and delivers it on the main
	 * thread.
	 */
	private void broadcastConnectionProgress(ConnectionEvent event) {
		OMConnectionProgressEvent evt = new OMConnectionProgressEvent( event.mConnectionStatus,event.mNetwork, event.mConnectionMode, event.mStatusCode,
				event.mAccumulator, event.mCurrentSessionId,event.mExtras);
		EventCenter.getInstance().broadcastOnMainThread(evt);
	}

	//------------------------------Event handling classes for NetworkService -------------------------------
	private class WiFiRSSIReceiver extends OMEventReceiver<OMWiFiRssiEvent> {
		@Override
		public void onEvent(OMWiFiRssiEvent rssiChangedEvent) {
			WiFiRssiChangeEvent evt = new WiFiRssiChangeEvent(rssiChangedEvent.getRssi());
			postEvent(evt);
		}
	}

	/**
	 * Ignores null events. The request list, the responses and the code are posted together so
	 * onThemisScanListResponse can pick a path.
	 */
	private class ThemisFindAPsResponseReceiver extends  OMEventReceiver<OMThemisFindAPResponseEvent>	{
		@Override
		public void onEvent(OMThemisFindAPResponseEvent event) {
			if(event!=null) {
				Log.i(TAG, "OMThemisFindAPResponseEvent received ");
				ThemisScanListResponseEvent evt = new ThemisScanListResponseEvent(event.getNetworkRequestList(),
						event.getScanListResponse(), event.getResponseCode());
				postEvent(evt);
			}
		}
	}

	/**
	 * For the three listed ACA outcomes it clears the network list cache and rebuilds on the
	 * publisher's thread; the rebuild itself takes the service lock. Other states are ignored.
	 */
	private class ACAStateChangeReceiver extends OMEventReceiver<OMAcaStateChangeEvent>{
		@Override
		public void onEvent(OMAcaStateChangeEvent event) {
			if(event!=null) {
				OMAcaStateChangeEvent.AcaStateType acaState = event.getAcaState();
				if(acaState == OMAcaStateChangeEvent.AcaStateType.aca_success ||
						acaState == OMAcaStateChangeEvent.AcaStateType.reverted_to_manual_assigned ||
						acaState == OMAcaStateChangeEvent.AcaStateType.aca_reissue_success) {
					// Need to clear fhis network list cache,
					// when the ACA state changed successfully
					Log.i(TAG, "received OMAcaStateChangeEvent AcaStateType = ", acaState, " , update networks");
					IpassNwListStore.getInstance(sContext).clearCache();
					ProvisionCompleteHelper provisionCompleteHelper = new ProvisionCompleteHelper();
					provisionCompleteHelper.updateNetworks();
				}
			}
		}
	}

	/**
	 * The list is passed on as is. A null list reaches updateOMNetworkList, which treats it like
	 * an empty scan.
	 */
	private class WiFiScanResultReceiver extends OMEventReceiver<OMWiFiScanResultEvent> {
		@Override
		public void onEvent(OMWiFiScanResultEvent scanEvent) {
			List<ScanResult> netList = scanEvent.getNetworkScanList();
			ScanCompleteEvent evt = new ScanCompleteEvent(netList);
			postEvent(evt);
		}
	}

	private class ConnectionManagerEventReceiver extends OMEventReceiver<OMConnectionEvent> {
		@Override
		public void onEvent(OMConnectionEvent event) {
			ConnectionEvent evt = new ConnectionEvent( event.getStatus(),event.getNetwork(), event.getConnectionMode(), event.getStatusCode(),
					event.getAccumulator(), event.getCurrentSessionId(),event.getExtras());
			postEvent(evt);
		}
	}

	/**
	 * Runs on the publisher's thread without the lock. It finds the shown entry by exact SSID and
	 * calls OnLoginSuccess only for the four listed status codes; any other code is ignored.
	 */
	private class RecentConnectionHistoryReceiver extends OMEventReceiver<OMRecentConnectionHistoryEvent> {
		@Override
		public void onEvent(final OMRecentConnectionHistoryEvent event) {
			if(event != null) {
				Log.i(TAG, "received recent history event");
				WiFiNetwork wifiNetwork =	mNetworkColxn.getNetwork(event.getConnectionRecord().getSsid());
				if(wifiNetwork!=null)
				{
					int connStatusCode = event.getConnectionRecord().getConnectionStatusCode();
					// status codes treated as a successful login
					if (connStatusCode == 18050
							|| connStatusCode == 17050
							|| connStatusCode == 22000
							|| connStatusCode == 26050) {
						wifiNetwork.OnLoginSuccess();
					}
				}
			}
		}
	}

	/**
	 * Marks the shown entry found by case-insensitive SSID. The preferred-in-scan flag is not
	 * recomputed until the next scan.
	 */
	private class PreferredWifiNetworkChangeReceiver extends OMEventReceiver<OMPreferredNetworkEvent> {
		@Override
		public void onEvent(OMPreferredNetworkEvent event) {
			if(event != null){
				String ssid = event.getSsid();
				boolean isPreferred = event.isPreferred();
				Log.d(TAG, "ssid:",ssid, ", isPreferred:",isPreferred);
				WiFiNetwork wifiNetwork = mNetworkColxn.getNetworkCaseInsensitive(ssid);

				if(wifiNetwork != null){
					wifiNetwork.setPreferred(isPreferred);
				}
			}
		}
	}

	/**
	 * Runs on the publishing thread; only the filtered clear takes the service lock. Only the
	 * shown entry gets the new flag. Turning exclusive off empties the filtered collection, because filterNetwork depends
	 * on isExclusive(). The next getNetwork for those pairs then rebuilds and refilters them.
	 */
	private class WiFiNetworkExclusiveChangeReceiver extends OMEventReceiver<OMWiFiNetworkExclusiveChangeEvent> {
		@Override
		public void onEvent(OMWiFiNetworkExclusiveChangeEvent event) {
			if( event != null ){
				String ssid = event.getSsid();
				boolean isExclusiveOn = event.isExclusiveOn();
				Log.d( TAG, "exclusive ssid: ", ssid, ", isExclusiveOn: ", isExclusiveOn );
				WiFiNetwork wifiNetwork = mNetworkColxn.getNetworkCaseInsensitive(ssid);

				if( wifiNetwork != null ){
					wifiNetwork.setExclusive(isExclusiveOn);
				}
				if (!isExclusiveOn) {
					synchronized (NetworkService.this) {
						mFilteredNetworksColxn.clear();
					}
				}
			}
		}
	}
	//-------------- Classes for OpenMobile Broadcasters that will be handled by this class ----------------------------------

	private class ScanCompleteEvent extends AbstractEvent {

		/**
		 * Holds the scan list reference unchanged until the handler thread processes it.
		 */
		private final List<ScanResult> mRawNetwors;
		public ScanCompleteEvent(List<ScanResult> netList)
		{
			super("ScanCompleteEvent");
			mRawNetwors = netList;
		}
		public List<ScanResult> getScannedNetworks (){
			return mRawNetwors;
		}


	}

	private class WiFiRadioEvent extends AbstractEvent{
		private final int mWiFiState;

		public WiFiRadioEvent(int newWiFiState)	{
			super("WiFiRadioEvent");
			mWiFiState = newWiFiState;
		}

		public int getRadioState(){
			return mWiFiState;

		}

	}

	private class WiFiRssiChangeEvent extends AbstractEvent{
		private final int mRssi;

		public WiFiRssiChangeEvent(int rssi)	{
			super("WiFiRssiChangeEvent");
			mRssi = rssi;
		}

		public int getRssi(){
			return mRssi;

		}

	}

	/**
	 * Carries a connection update to the handler thread. The outer class reads its fields
	 * directly.
	 */
	private class ConnectionEvent extends AbstractEvent {

		private final EnumConnectionStatus mConnectionStatus;
		private final BaseNetwork mNetwork;
		private final EnumConnectionMode mConnectionMode;
		private final int mStatusCode;
		private final OMAccumulator  mAccumulator;
		private final String mCurrentSessionId;
		private final Object mExtras;

		public ConnectionEvent(EnumConnectionStatus newStatus,
				BaseNetwork network,EnumConnectionMode connectionMode,int statusCode,OMAccumulator accumulator,String currentSessionId,Object extras) {
			super("ConnectionEvent");
			mConnectionStatus = newStatus;
			mNetwork = network;
			mConnectionMode = connectionMode;
			mStatusCode = statusCode;
			mAccumulator = accumulator;
			mCurrentSessionId = currentSessionId;
			mExtras = extras;
		}
	}

	private class FhisDebugModeChangeEvent extends AbstractEvent{

		public FhisDebugModeChangeEvent(){
			super("FhisDebugModeChangeEvent");
		}
	}

	private class DSDebugModeChangeEvent extends AbstractEvent{

		public DSDebugModeChangeEvent(){
			super("DSDebugModeChangeEvent");
		}

	}

	private class ThemisScanListResponseEvent extends AbstractEvent{
		/**
		 * These defaults are replaced by the constructor arguments, including null ones.
		 */
		ArrayList<ThemisAPResponse> mAPsResponseList = new ArrayList<ThemisAPResponse>();
		ArrayList<ThemisAPRequest> mNetworkRequestList = new ArrayList<ThemisAPRequest>();
		int mResponseCode = -1;

		public ThemisScanListResponseEvent(ArrayList<ThemisAPRequest> networkRequestList,
				ArrayList<ThemisAPResponse> aPsResponseList, int responseCode)
		{
			super("ThemisScanListResponseEvent");
			mNetworkRequestList = networkRequestList;
			mAPsResponseList = aPsResponseList;
			mResponseCode = responseCode;
		}

		public ArrayList<ThemisAPRequest> getNetworkRequestList()
		{
			return mNetworkRequestList;
		}

		public ArrayList<ThemisAPResponse> getScanListResponse()
		{
			return mAPsResponseList;
		}

		public int getResponseCode(){
			return mResponseCode;
		}
	}

	/**
	 * An FHIS change posts a rebuild on every event, even if the value did not change, and marks a
	 * turn-off for the one-shot cache clear. A DS change posts only when the value differs.
	 */
	private class FhisDebugModeStatusReceiver extends OMEventReceiver<OMPreferenceCheckedEvent>{
		@Override
		public void onEvent(OMPreferenceCheckedEvent event){

			if(event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE)){
				mFhisDebugModeON = event.isEnabled();

				if(!mFhisDebugModeON)
					mFhisDebugModeEventOFF = true;

				//handle network list
				FhisDebugModeChangeEvent evt = new FhisDebugModeChangeEvent();
				postEvent(evt);
			}
			else if(event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE)){
				boolean dsDebugModeON = event.isEnabled();
				if(mDSDebugModeON != dsDebugModeON){
					mDSDebugModeON = dsDebugModeON;
					DSDebugModeChangeEvent evt = new DSDebugModeChangeEvent();
					postEvent(evt);
				}
			}
		}
	}

	/**
	 * Full rebuild. It clears all three collections, reruns updateOMNetworkList on the platform's
	 * current scan results, and repoints the active info at the rebuilt network object. Because
	 * updateOMNetworkList already broadcasts ScanCompleted, listeners receive that first and then
	 * ProvisionCompleted.
	 */
	private class ProvisionCompleteHelper{
		void updateNetworks() {
			Log.i(TAG, "updating networks after profile/DB update");
			synchronized(NetworkService.this) {
				mNetworkColxn.clear();
				mFilteredNetworksColxn.clear();
				mOMNetworksColxn.clear();
				updateOMNetworkList(WifiUtil.getsInstance(sContext).getScanResult());
				ActiveNetworkInfo activeNetworkInfo = mNetworkColxn.getActiveNetworkInfo();
				if( activeNetworkInfo != null ) {
					updateActiveNetwork(activeNetworkInfo);
				}
				reportNetworks(EnumUpdateType.ProvisionCompleted);
			}
			Log.i(TAG, "networks updated after profile/DB update");
		}

		/**
		 * Lookup order for the rebuilt active network: the shown list by SSID, then the filtered
		 * list by SSID and security, then the old object itself. The old connection status is
		 * carried onto the result.
		 */
		private void updateActiveNetwork(ActiveNetworkInfo activeNetworkInfo) {
			WiFiNetwork activeNetwork = activeNetworkInfo.getNetwork();
			WiFiNetwork newNetwork = mNetworkColxn.getNetwork(activeNetwork.mSsid);
			if(newNetwork == null) {
				Log.i(TAG, "network not found in scanned collection, looking in filtered list");
				newNetwork = mFilteredNetworksColxn.getNetwork(activeNetwork.mSsid, activeNetwork.mSecurity);
			}
			if (newNetwork == null) {
				Log.e(TAG, "network not found in filtered collection, will use older active network");
				newNetwork = activeNetwork;
			}
			newNetwork.setConnectionStatus(activeNetwork.getConnectionStatus());
			activeNetworkInfo.resetNetwork(newNetwork);
			Log.i(TAG, "updated active network information with new configuration");
		}

	}

	/**
	 * A new minimum ranking can change rankings and filtering, so the whole list is rebuilt on the
	 * publisher's thread.
	 */
	private class OMMinThemisRankingChangedReceiver extends OMEventReceiver<OMMinThemisRankingChangedEvent>{

		@Override
		public void onEvent(
				OMMinThemisRankingChangedEvent minThemisRankingChangedEvent) {
			Log.i(TAG, "received minimum ranking changed event, updating networks.");
			ProvisionCompleteHelper provisionCompleteHelper = new ProvisionCompleteHelper();
			provisionCompleteHelper.updateNetworks();

		}

	}

	/**
	 * Reflects only the most recent list update. It is reset at the start of each update and set
	 * when any first AP of an SSID is preferred.
	 */
	public boolean isPreferredNetworkInScanList()
	{
		return mIsPreferredNetworkInScanList;
	}
	public OMNetwork getOMNetwork(String ssid)
	{
		return mOMNetworksColxn.getOMNetwork(ssid);
	}
	/**
	 * Shown networks come first, then filtered ones, in a new list built under the lock.
	 */
	public synchronized List<WiFiNetwork> getAllWiFiNetworks(){
		List<WiFiNetwork> allWiFiNetworks = new ArrayList<WiFiNetwork>();

		if(mNetworkColxn != null){
			ArrayList<WiFiNetwork> shownNetworks = mNetworkColxn.getAllNetworks();
			if(shownNetworks != null){
				allWiFiNetworks.addAll(shownNetworks);
			}
		}

		if(mFilteredNetworksColxn != null){
			ArrayList<WiFiNetwork> filteredNetwork = mFilteredNetworksColxn.getAllFilteredNetwork();
			if(filteredNetwork != null){
				allWiFiNetworks.addAll(filteredNetwork);
			}
		}

		return allWiFiNetworks;
	}

}
