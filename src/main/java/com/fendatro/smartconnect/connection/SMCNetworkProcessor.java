/*
 * Listens to SDK events (network scans, connection progress, Wi-Fi radio state, screen, probe
 * start, preference profile and account changes) and, for each completed scan, either hands the
 * networks to a network selector for auto-connect or reports a numeric no-connect reason to the
 * connection manager. The constructor creates the receivers and subscribes them. onProvisioned
 * loads the active profile and creates the selector. onSuspendState pauses the selector,
 * unsubscribes most receivers and drops the selector and POI handler. The receivers share
 * mIsSDKManagedDisconnect, mSuspendTime and mHasAuthFailed, which decide whether auto-connect is
 * suspended and whether credential-based networks are skipped.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.R;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.OMEventListener;
import com.sollevel.eventcenter.OnAccountInfoChangedEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMThemisProbeStarted;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

class SMCNetworkProcessor
{
	private static final String TAG = "SMCNetworkProcessor";
	
	private final Context mContext;
	
	private AvailableNetworksEventReceiver mAvailableNetworksEventReceiver;
	private ConnectionProgressReceiver mConnectionProgressReceiver;
	private WiFiRadioEventReceiver mWiFiRadioEventReceiver;
	private ScreenEventListener mScreenEventListener;
	private ScreenTracker mScreenTracker;
	private PreferenceProfileChangeReceiver mPreferenceProfileChangeReceiver;
	private OMEventListener<OnAccountInfoChangedEvent> mAccountChangedEvent;
	private ThemisProbeStartReceiver mThemisProbeStartReceiver;
	
	/**
	 * Rewritten on every Wi-Fi state event; true only when the reported state equals
	 * WIFI_STATE_ENABLED.
	 */
	private boolean mIsWiFiEnabled;
	
	/**
	 * Non-null only between onProvisioned and onSuspendState; the scan receiver treats null as
	 * "not in Activated state", and the other receivers check it before forwarding.
	 */
	private SMCNetworkSelector mSMCNetworkSelector;
	private ISMCPreferenceProfile mPreferenceProfile;
	/**
	 * Holds the collection from the last completed scan, or from an assessment update that passed
	 * the retry-login check.
	 */
	private NetworkCollection mNetworkCollection;
	
	private final SMCConnectionManager mSMCConnectionManager;
	/**
	 * Exists only while the active profile enables Wi-Fi POI; created or dropped in
	 * onPreferenceProfileChanged.
	 */
	private SMCPOIHandler mSMCPOIHandler;
	
	// Period to suspend autoconnect interval in milliseconds, [ms]
	private final long mUserSuspendInterval;
	// Short suspend interval after the device loses association to a network. [ms]
	private final long mDisconnectLagInterval;
	
	// Whether the last disconnect was driven by the SDK rather than the user
	private boolean mIsSDKManagedDisconnect = true;
	// Time until which autoconnect is suspended
	private long mSuspendTime = System.currentTimeMillis();
	
	/**
	 * Set to true when a login with user-entered credentials is rejected with 17100, directly or
	 * during failover. Cleared on account change or after a successful login to a
	 * username/password Wi-Fi network. Passed to the selector on every scan it handles.
	 */
	private boolean mHasAuthFailed = false;
	
	// Listener notified of the available networks
    private SMCConnectionManager.ISMCNetworkProcessor mISMCNetworksProcessor;
	
	SMCNetworkProcessor(final Context context, final SMCConnectionManager connectionManager)
	{
	    mContext = context;
		mSMCConnectionManager = connectionManager;
		
		// note: interval_sec to ms conversion
		mUserSuspendInterval = mContext.getResources().getInteger(
				R.integer.autoconnect_user_suspend_interval) * 1000;
		mDisconnectLagInterval = mContext.getResources().getInteger(
				R.integer.autoconnect_disconnect_lag_interval) * 1000;
		
		mAvailableNetworksEventReceiver = new AvailableNetworksEventReceiver();
		mConnectionProgressReceiver = new ConnectionProgressReceiver();
		mThemisProbeStartReceiver = new ThemisProbeStartReceiver();
		mWiFiRadioEventReceiver = new WiFiRadioEventReceiver();
		mScreenEventListener = new ScreenEventListener();
		mScreenTracker = new ScreenTracker();
		mPreferenceProfileChangeReceiver = new PreferenceProfileChangeReceiver();
		
		mISMCNetworksProcessor = null;
		
		// The account listener is attached at construction, so an account change clears
		// mHasAuthFailed even before provisioning.
		registerAccountChangedEvent();

		
		/*
		 * Event subscriptions eligible for accross all SDK states
		 */
		EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, mAvailableNetworksEventReceiver);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
		EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, mWiFiRadioEventReceiver);
		EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
		EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, mThemisProbeStartReceiver);
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
	}

	/**
	 * Called when the SDK is provisioned
	 */
	void onProvisioned()
	{
		// Fetch preference profile and configure the provisioned controller
		onPreferenceProfileChanged();
		// Register for account changed event
		registerAccountChangedEvent();
		
		// Created after the profile is loaded, and given the shared ScreenTracker so the selector
		// can query screen state and darkness.
		mSMCNetworkSelector = new SMCNetworkSelector(mContext, mSMCConnectionManager, mScreenTracker);
		
		/*
		 * Event subscriptions for provisioned state off network processor
		 */
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
		EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, mWiFiRadioEventReceiver);
		EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
		EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, mThemisProbeStartReceiver);
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
	}
	
	/**
	 * Called when SDK is about to suspend
	 */
	void onSuspendState()
	{
		// Requires a prior onProvisioned; with no selector this line throws NullPointerException.
		// The available-networks and profile receivers remain subscribed, so later scans take the
		// not-activated path and report 15.
		mSMCNetworkSelector.pauseAutoConnect();
		
		EventManager.getInstance().detachListener(mAccountChangedEvent);
		EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
		EventCenter.getInstance().unsubscribe(mWiFiRadioEventReceiver);
		EventCenter.getInstance().unsubscribe(mScreenEventListener);
		EventCenter.getInstance().unsubscribe(mThemisProbeStartReceiver);
		
		mSMCNetworkSelector.onSuspendState();
		
		if(mSMCPOIHandler != null)
		{	
			mSMCPOIHandler.onSuspendState();			
		}
		
		// Nulling the selector is what later event handlers use to detect the suspended state.
		mSMCNetworkSelector = null;
		mSMCPOIHandler = null;
	}
	
	private void onPreferenceProfileChanged()
	{
		try
		{
			ISMCPreferenceProfileManager smcPreferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
			if(smcPreferenceProfileManager != null)
			{
				// If getActive throws SMCException, the catch below only logs it and the previous
				// profile and POI handler stay in place. If it returns null, the profile is
				// cleared but the POI handler is left untouched.
				mPreferenceProfile = smcPreferenceProfileManager.getActive();
				
				if(mPreferenceProfile != null)
				{
					if(mPreferenceProfile.getIsMotionTrackingEnabled())
					{
						//set motion flag 
						ActivityDetectionUtil.setMovingConfigFlag(mPreferenceProfile.getMotionFlag());
					}
					//initialize POI handler only if POI feature is enable. 
					if(mPreferenceProfile.getIsWiFiPOIEnable())
					{
						// A new handler replaces any previous one. When POI is disabled, the
						// existing handler is stopped and dropped.
						mSMCPOIHandler = new SMCPOIHandler(mContext, mSMCConnectionManager, this);	
					}
					else if(mSMCPOIHandler != null)
					{
						mSMCPOIHandler.onSuspendState();
						mSMCPOIHandler = null;
					}
				}
			}
		}
		catch(SMCException ex)
		{
			Log.e(TAG, "Exception in PreferenceProfileChangeReceiver" + ex.toString());			
		}
	}
	
	private void onAssessmentCompletedRetryLogin(OMAvailableNetworksEvent availableNetworkEvent)
	{
		// Triggered by assessment updates while auto-connect is on. A retry is only requested when
		// status code is 107, the active network is Wi-Fi, and that SSID and security pair is
		// found in the new collection with a non-empty Themis response.
		SMCConnectionState connectionState = mSMCConnectionManager.getConnectionState();
		SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();
		
		// Check the connection status code and that the active network is a WiFi network
		if(connectionState.getConnectionStatusCode() == 107 && activeNetwork != null &&
				activeNetwork instanceof SMCWiFiNetwork)
		{
			mNetworkCollection = availableNetworkEvent.getNetworkList();
			WiFiNetwork currNetwork = mNetworkCollection.getNetwork(((SMCWiFiNetwork)activeNetwork).getSsid(),
					((SMCWiFiNetwork)activeNetwork).getSecurity());
			// If current connected network is there and Themis network response isn't empty, login again
			if(currNetwork != null && !currNetwork.hasEmptyThemisNetworksResponse())
			{
				// The collection is stored only when the status and network checks pass, so
				// getCurrentNetworkCollection may still return an older scan.
				mSMCConnectionManager.retryConnection(3);
			}
		}
	}
	
	/**
	 * Set the ISMCNetworkProcessor listener
	 * 
	 * @param networksProcessor
	 */
	void setISMCNetworksProcessor(SMCConnectionManager.ISMCNetworkProcessor networksProcessor)
    {
        mISMCNetworksProcessor = networksProcessor;
    }
	
	/**
	 * Get the current network collection from NetworkProcessor
	 * 
	 * @return the last received network collection
	 */
	NetworkCollection getCurrentNetworkCollection()
	{
		return mNetworkCollection;
	}
	
	/**
	 * Detaching before replacing keeps a single account listener attached across the constructor
	 * call and each onProvisioned call.
	 */
	private void registerAccountChangedEvent()
	{
		// Each call detaches the listener held in the field before replacing it with a new one.
		if (mAccountChangedEvent != null)
			EventManager.getInstance().detachListener(mAccountChangedEvent);
		mAccountChangedEvent = new OMEventListener<OnAccountInfoChangedEvent>
		(OnAccountInfoChangedEvent.class)
		{
			@Override
			public void onEvent(OnAccountInfoChangedEvent evt)
			{
				com.sollevel.jsonlog.connection.Log.i(TAG, "account changed");
				mHasAuthFailed = false;

				if (mSMCNetworkSelector != null)
					mSMCNetworkSelector.onAccountChange();
			}
		};

		EventManager.getInstance().attachListener(mAccountChangedEvent);
	}
	
	/**
	 * Every progress event resets the POI timer first, whatever the status.
	 */
	private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			EnumConnectionStatus connStatus = event.getStatus();

			if(mSMCPOIHandler != null)
			{
				mSMCPOIHandler.resetTimer();
			}
			
			switch (connStatus)
			{
            case RECEIVED_IP:
                // Marks the coming disconnect as not SDK-driven, so a later DISCONNECTED event is
                // judged as user- or device-caused.
                mIsSDKManagedDisconnect = false;
                break;

            case LOGIN_FAILED:
				if(mSMCPOIHandler != null)
				{
					mSMCPOIHandler.updatePoiItem(event.getNetwork());
				}
				
				// 17100 with user-entered credentials blocks credential networks. 21001 with
				// auto-assigned credentials in a client-initiated mode marks the disconnect as
				// SDK-managed. Any other code is checked for a 17100 in the failover error list.
				long failedStatusCode = event.getStatusCode();
				
				if (failedStatusCode == 17100)
                {
					boolean autoAssignedCreds = UserPref.getInstance(mContext).isAutoAssignedCredentials();
					if (!autoAssignedCreds)
	                {
						// Not an auto assigned credential based login, disable autoconnect
	                	Log.i(TAG, "Login failed. Disabling AutoConnect for credential based networks");
	                    mHasAuthFailed = true;
	                }
                }
                else if(failedStatusCode == 21001)
                {
                	if((UserPref.getInstance(mContext)).isAutoAssignedCredentials() &&
                			isClientInitiated(event.getConnectionMode()))
                	{
                		mIsSDKManagedDisconnect = true;
                	}
                }
                else 
				{
					// Disable autoconnect if the auth is rejected in failover
					checkFailoverLoginReject(event.getExtras(), UserPref.getInstance(mContext)
							.isAutoAssignedCredentials());
				}
				break;
			case LOGIN_SUCCESS:
				// The flag is cleared only for user-entered credentials on a Wi-Fi network that
				// requires a username and password; other successful logins leave it as it is.
				if (!UserPref.getInstance(mContext).isAutoAssignedCredentials()
						&& event.getNetwork()!= null
						&& event.getNetwork() instanceof WiFiNetwork)
				{
					WiFiNetwork network = (WiFiNetwork) event.getNetwork();
					if (network.requiresUsernamePassword())
						mHasAuthFailed = false;
				}
				break;

            case DISCONNECTING:
            case AUTO_DISCONNECT:
                // SDK-driven disconnects set the flag so the following DISCONNECTED event does not
                // suspend auto-connect.
                mIsSDKManagedDisconnect = true;
                break;

            case ASSOCIATION_FAILED:
            case IP_CONFIG_FAILED:
            case CERTIFICATE_EXPIRED:
            case WIFI_KEY_INVALID:
            case CONNECTION_FAILED:
				if(mSMCPOIHandler != null)
				{
					mSMCPOIHandler.updatePoiItem(event.getNetwork());
				}
				
                EnumConnectionMode connectionMode = event.getConnectionMode();

                // A failed attempt made by the client itself counts as SDK-managed, so its
                // teardown is not read as a user disconnect.
                if (isClientInitiated(connectionMode))
                {
                    mIsSDKManagedDisconnect = true;
                }
			    break;
			
			case DISCONNECTED:
                if(event.getNetwork() != null && event.getNetwork() instanceof WiFiNetwork)
				{
					WiFiNetwork network = (WiFiNetwork) event.getNetwork();
					
                    // Only disconnects that follow RECEIVED_IP without an SDK-managed event in
                    // between are handled. With no saved configuration, auto-connect is suspended
                    // for the user interval and the flag is set, so further disconnects do not
                    // extend it until the next IP. With a saved configuration, only the short lag
                    // interval applies and the flag stays false.
                    if (!mIsSDKManagedDisconnect)
					{
						if(!(mSMCConnectionManager).hasSavedWifiConfigurations(network))
						{
							// No entry in the saved network database => user initiated disconnect
							Log.i(TAG, "User initiated native disconnect. Suspending AutoConnect ",
									network.getSSID());
							suspendAutoConnect(true);
							mIsSDKManagedDisconnect = true;
						}
						else
						{
							Log.i(TAG, "Device has lost association to the network. Suspending AutoConnect"
									+	" for a short interval");
							// For example, a lag resource of 5 seconds sets mSuspendTime to now
							// plus 5000 ms.
							suspendAutoConnect(mDisconnectLagInterval);
						}
					}
				}
				
				break;
			}
		}

		/**
		 * Only AUTO_CONN, FORCED_CONN and USER_CONN count as client-initiated; any other mode,
		 * including null, returns false.
		 */
		private boolean isClientInitiated(EnumConnectionMode connectionMode)
		{
			return connectionMode == EnumConnectionMode.AUTO_CONN
					|| connectionMode == EnumConnectionMode.FORCED_CONN
					|| connectionMode == EnumConnectionMode.USER_CONN;
		}

		/**
		 * Can only set mHasAuthFailed, never clear it. For example, an error list [17100] with
		 * user-entered credentials sets it, while null extras, a null list, or auto-assigned
		 * credentials leave it unchanged.
		 */
		private void checkFailoverLoginReject(Object extras, boolean isAutoAssignedCreds)
		{
			boolean isAuthRejectedInFailOver = false;
			
			if(extras != null && extras instanceof LoginFailedExtras)
			{
				List<Integer> failOverErrorList = ((LoginFailedExtras) extras).getFailoverErrorList();
				
				if(failOverErrorList != null && failOverErrorList.contains(17100))
				{
					isAuthRejectedInFailOver = true;
				}
				else
				{
					isAuthRejectedInFailOver = false;
				}
			}
			
			if(isAuthRejectedInFailOver && !isAutoAssignedCreds)
			{
				com.sollevel.jsonlog.connection.Log.i(TAG,
						"Login failed during failover. Disabling AutoConnect for credential based networks");
				mHasAuthFailed = true;
			}
		}
	}

	private class ThemisProbeStartReceiver extends OMEventReceiver<OMThemisProbeStarted>
	{
		@Override
		public void onEvent(OMThemisProbeStarted event)
		{	
			// A Themis probe disconnect is managed by the SDK
			mIsSDKManagedDisconnect = true;
		}		
	}	
	
	private class WiFiRadioEventReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent wifiStateEvent)
		{
			// A null event is treated as Wi-Fi enabled.
			int curWiFiState = WifiManager.WIFI_STATE_ENABLED;
			if(wifiStateEvent != null)
			{
				curWiFiState = wifiStateEvent.getCurrentWiFiState();
			}
			mIsWiFiEnabled = (curWiFiState == WifiManager.WIFI_STATE_ENABLED);
			onWifiStateChange(mIsWiFiEnabled);
		}		
	}

	/**
	 * Enabling Wi-Fi notifies the selector, if present, and ends any suspension by moving
	 * mSuspendTime to now. A disabled state changes nothing beyond mIsWiFiEnabled.
	 */
	private void onWifiStateChange(boolean isEnabled)
	{
		if(isEnabled)
		{
			if(mSMCNetworkSelector != null)
			{
				mSMCNetworkSelector.onWifiStateEnabled();
			}
			
			suspendAutoConnect(false);
		}
	}

	/**
	 * Each completed scan goes through ordered gates. The external listener may consume it first.
	 * Then come not activated (15), a non-zero POI result, connecting or connected (14),
	 * auto-connect off (10), suspended (4), and finally the selector. The first gate that applies
	 * reports its reason and stops.
	 */
	private class AvailableNetworksEventReceiver extends
			OMEventReceiver<OMAvailableNetworksEvent>
	{
		@Override
		public void onEvent(OMAvailableNetworksEvent omanEvent)
		{
			// For events other than Scan Completed, only
			// assessment updates are handled.
			if(omanEvent.getUpdateType() != OMAvailableNetworksEvent.EnumUpdateType.ScanCompleted)
			{
				boolean autoConnectEnabled = Config.getInstance(mContext).isAutoConnect();
				// AutoConnect is enabled and update type is 
				// assessment update.
				if(autoConnectEnabled  && omanEvent.getUpdateType() == OMAvailableNetworksEvent.EnumUpdateType.AssessmentUpdate)
				{
					onAssessmentCompletedRetryLogin(omanEvent);
				}
				return;
			}
			
			// Stored before the listener runs, so getCurrentNetworkCollection reflects this scan
			// even when the listener consumes it.
			mNetworkCollection = omanEvent.getNetworkList();
			List<WiFiNetwork> networksList = mNetworkCollection.getAllNetworks();
		    
			if(mISMCNetworksProcessor != null)
			{
			    ArrayList<SMCWiFiNetwork> networks = new ArrayList<>();
			    if(mNetworkCollection != null)
			    {
			        for (WiFiNetwork network : networksList)
			        {
			        	if(network != null)
			        	{
			        		// Null entries in the scan list are skipped when wrapping networks for
			        		// the listener.
			        		networks.add(new SMCWiFiNetwork(network));
			        	}
			        }
			    }
			    
			    // When the listener returns true, no reason is reported and activity detection
			    // keeps running.
			    if (mISMCNetworksProcessor.onNetworksAvailable(networks))
			        return; // the listener handled the networks
			}
			
			/*
			 * All further operation should only proceed if SDK is in Activated State
			 */
			
			if(mSMCNetworkSelector == null)
			{
				// This event is coming when SDK is not in Activated state, 
				reportNetworks(15, true);
				Log.i(TAG, "SDK is not in Activated state, don't process networks for selection");
				return;
			}
			
			// Let the Points of interest handler process the scan update first
			if(mSMCPOIHandler != null)
			{
				// A non-zero POI result wins over every later check; zero lets processing
				// continue.
				int noConnectReasonConstant = mSMCPOIHandler.onUpdateScanList(networksList);
				if(noConnectReasonConstant != 0)
				{
					Log.d(TAG, String.format("NoConnectReasonConstant from Network Selector = %d", noConnectReasonConstant));
					reportNetworks(noConnectReasonConstant, true);
					return;
				}
			}
			
			// Check whether the device is in connecting phase or connected state
			boolean		isConnectingPhase = mSMCConnectionManager.isConnectingPhase();
			if(isConnectingPhase)
			{
				Log.d(TAG, "Device is in connecting phase or already connected");
				reportNetworks(14, true);
			}
			else
			{
				// Check if AutoConnect is enabled
				boolean autoConnectEnabled = Config.getInstance(mContext).isAutoConnect();
				if(!autoConnectEnabled)
				{
					Log.d(TAG, "AutoConnect is disabled, don't do any action for selecting the network");
					reportNetworks(10, true);
				}
				else
				{
					// Suspended while the current time is strictly before mSuspendTime;
					// mSuspendTime starts at construction time, so there is no initial suspension.
					boolean isSuspended = (System.currentTimeMillis() < mSuspendTime);
					
					if(isSuspended)
					{
						Log.d(TAG, "AutoConnect is suspend because of user interaction");
						reportNetworks(4, true);
					}
					else
					{
						int noConnectReasonConstant = mSMCNetworkSelector.onUpdateScanList(networksList, mPreferenceProfile, mHasAuthFailed);
						// Only values of zero or more are reported, and unlike every other path
						// here this one leaves activity detection running.
						if(noConnectReasonConstant > -1)
						{
							Log.d(TAG, String.format("NoConnectReasonConstant from Network Selector %d", noConnectReasonConstant));
							reportNetworks(noConnectReasonConstant, false);
						}
					}
				}
			}
		}
		
		/**
		 * Gates that block selection also stop activity detection before the reason reaches the
		 * connection manager.
		 */
		private void reportNetworks(int noConnectReason, boolean stopActivityDetection)
		{
			if(stopActivityDetection)
			{
				stopActivityDetection();
			}
			
			mSMCConnectionManager.reportNetworks(noConnectReason);
		}
		
		private void stopActivityDetection()
		{
			ActivityDetectionUtil.stopDetection(mContext);
		}
	}
	
	void suspendAutoConnect(boolean userSuspend)
	{
		// true suspends for the user interval; false sets mSuspendTime to now, ending any
		// suspension at once. For example, a user resource of 600 gives now plus 600000 ms.
		suspendAutoConnect(userSuspend ? mUserSuspendInterval : 0);
	}

	private void suspendAutoConnect(long suspendInterval)
	{
		mSuspendTime = System.currentTimeMillis() + suspendInterval;
	}
	
	/**
	 * With no active Wi-Fi network this always returns true. Otherwise it returns false while
	 * suspended or when the candidate has the same SSID as the active network.
	 */
	boolean canConnectToNetwork(WiFiNetwork network)
	{
        SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();
        if ((activeNetwork != null) && (activeNetwork instanceof SMCWiFiNetwork))
        {
            // Check if we are suspended or the network is same as the active
            // network
			boolean isSuspended = (System.currentTimeMillis() < mSuspendTime);
			return !(isSuspended || network.isSsidSame(((SMCWiFiNetwork) activeNetwork)
															.getSsid()));
        }

        return true;
	}
	
	private class PreferenceProfileChangeReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent>
	{
		@Override
		public void onEvent(OMPreferenceProfileChangeEvent prefEvent)
		{
			Log.i(TAG, "Preference profile is changed");
			// Reloads the profile and may create or drop the POI handler, but does not recreate
			// the selector.
			onPreferenceProfileChanged();
		}
	}
	
	/**
	 * Forwards screen changes to the selector only while it exists; this receiver does not update
	 * ScreenTracker itself.
	 */
	private class ScreenEventListener extends OMEventReceiver<OMScreenEvent>
	{
		@Override
		public void onEvent(OMScreenEvent screenEvent)
		{
			if(screenEvent != null)
			{
				boolean isScreenOn = screenEvent.isScreenOn();
				
				if(mSMCNetworkSelector != null)
				{
					mSMCNetworkSelector.onScreenStateChanged(isScreenOn);
				}
			}
		}
	}

	/**
	 * Shared with the selector. A screen-on change ends any auto-connect suspension.
	 */
	class ScreenTracker
	{
		private boolean mScreenOn;
		/**
		 * Starts at construction time with the screen marked off, so isDark becomes true two
		 * minutes after construction if no screen event arrives.
		 */
		private long mLastScreenEventTs = System.currentTimeMillis();

		/**
		 * 2 * 60 * 1000 = 120000 ms.
		 */
		private final long DARK_PERIOD = 2 * 60 * 1000; /* 2 minutes */

		public void onScreenStateChanged(boolean isScreenOn)
		{
			mScreenOn = isScreenOn;
			mLastScreenEventTs = System.currentTimeMillis();
			
			if(isScreenOn)
			{
				suspendAutoConnect(false);	
			}
		}

		/**
		 * True only when the screen is off and more than 120000 ms have passed since the last
		 * screen change; for example, off at t and queried at t + 130000 returns true.
		 */
		public boolean isDark()
		{
			return !mScreenOn
					&& (System.currentTimeMillis() - mLastScreenEventTs > DARK_PERIOD);
		}

		public boolean isScreenOn()
		{
			return mScreenOn;
		}
	}
}
