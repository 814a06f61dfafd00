/*
 * Decides whether joining a Wi-Fi network should first raise a roaming alert, and shows or
 * dismisses that alert through a core UI callback. initialize() reads the partner policy XML into
 * alerts keyed by authentication method, each with networks exempt from it, plus an enabled flag.
 * Pre-connect and pre-login handling asks isRoaming, which finds the alert whose auth method
 * prefixes the network's and checks its exemptions; a match leads to showAlert. At most one alert
 * is tracked as current, together with a connected-event listener that dismisses it, and accepting
 * an alert resumes the connection through a callback.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.WiFiRoamingAlertXml;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.OMEventListener;
import com.sollevel.eventcenter.OnConnectedEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.uicallbacks.INotificationsInteractCallback;
import com.sollevel.util.Log;
import com.sollevel.util.MacAddressUtil;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * RoamingAlertPolicy loads policy file and displays roaming network alerts.
 */
public class RoamingAlertPolicy
{
	private static final String TAG = RoamingAlertPolicy.class.getSimpleName();
	private static final String BG_ALERT_SUFFIX = "_BG";
	private static final OMFilename PARTNER_CMPOLICY_XML_FILENAME = new OMFilename ("PartnerCMPolicy","XML");

	/**
	 * Pairs an SSID with an optional MAC passed through MacAddressUtil.convertToOMFormat, so
	 * exemptions from the file compare against a candidate network's BSSID in one format.
	 */
	class Network {
		private String mSsid;
		private String mMacAddress;
		
		public Network(String ssid, String macAddress) {
			mSsid = ssid;
			mMacAddress = MacAddressUtil.convertToOMFormat (macAddress);
		}
		
		/**
		 * Returns a match flag, not an ordering, and is asymmetric: the receiver is the exempt
		 * entry, and only its MAC decides whether MACs are compared at all. Example: an entry for
		 * "Lounge" with no MAC matches "LOUNGE" on any BSSID, while an entry with a MAC needs the
		 * argument's MAC to be non-null and equal ignoring case.
		 */
		public boolean compareTo(Network nw)
		{
			boolean matched = false;
			if (mSsid.compareToIgnoreCase(nw.mSsid)==0) {
			    /**
			     Without a MAC address the network matches by SSID only.
			     */
			    if (StringUtil.isNullOrEmpty(this.mMacAddress)) {
                    matched = true;
			    }
			    else if (nw.mMacAddress != null) {
	                if (mMacAddress.compareToIgnoreCase(nw.mMacAddress) == 0)  {
	                    matched = true;
	                }
                }
			  
			}
			return matched;
		}
		
		@Override
		public String toString() {
			return (mMacAddress == null) ? mSsid : mSsid + " <" + mMacAddress + ">";
		}
	}

	class RoamingAlert 
	{
		private String mNotificationId=null;
		private String mAuthMethod=null;
		/**
		 * Starts empty and is filled by exludeNetwork callbacks while the policy file is parsed.
		 */
		private List<Network> mExcludedNetworks=null;
		
		RoamingAlert (String authMethod, String dialogId)
		{
			mAuthMethod = authMethod;
			mNotificationId = dialogId;
			mExcludedNetworks = new LinkedList<Network>();
		}
		
		String getAuthMethod()
		{
			return mAuthMethod;
		}
		
		/**
		 * Returns true as soon as any exemption matches the network's SSID and BSSID; an alert
		 * with no exemptions never excludes a network.
		 */
		boolean isNetworkExcluded (RoamingAlert alert, WiFiNetwork ntw) 
		{
			boolean excluded = true;
					
			Network toConnect = new Network (ntw.mSsid, ntw.mBssid);
						
			for (Network nw : mExcludedNetworks) {
							
				if (nw.compareTo(toConnect)) {
					Log.i (TAG, new Object[] { "Network " + toConnect.toString() + "is excluded from roaming alerts..." });
					return excluded;
				}				
			}

			excluded = false;
			
			return excluded;
		}
	
		void excludeNetwork(Network excludedNW)
		{
			mExcludedNetworks.add(excludedNW);
		}
	}

	public interface IProceedConnectionCallback
	{
		public void proceedConnect (WiFiNetwork ntw, EnumConnectionMode connMode);
	}
	
	/**
	 * Set only by the parser's enableAlerts callback and not reset by initialize(), so it keeps
	 * its last value if a later file never reports it.
	 */
	private boolean mAlertsEnabled = false;
	private Map <String, RoamingAlert> mAlerts = null;
	private ICoreCallback mPolicyAlertCallback=null;
	/**
	 * Non-null only while an alert shown by showAlert is up; mConnectedListener is attached
	 * alongside it and cleared with it.
	 */
	private RoamingAlert mCurrentAlert=null;
	private OMEventListener<OnConnectedEvent> mConnectedListener=null;
	
	
	boolean isEnabled()
	{
		return this.mAlertsEnabled;
	}
	
	void initialize(Context ctx, ICoreCallback callback)
	{
		Config config = Config.getInstance (ctx);
	
		// A fresh map on each call discards alerts from an earlier initialization, even when no
		// file is found this time.
		mAlerts = new HashMap <String, RoamingAlert>();
	
		/*
		 * we parse partner policy file to load policies.
		 */

		Config.EnumFileLocation [] fileLocations = {
				Config.EnumFileLocation.AppProfile_PartnerConfig,
				Config.EnumFileLocation.AppProfile,
				Config.EnumFileLocation.AppBundle_PartnerConfig,
		};
		
		// If none of the three locations holds the file, no alerts exist and isRoaming returns
		// false for every network.
		File configFile = config.findConfigFile(fileLocations,PARTNER_CMPOLICY_XML_FILENAME);
		
		if (configFile != null) {
			load(configFile);
			Log.i(TAG, new Object[] { "Loading from path = " + configFile.getPath() });
		} else{
			Log.i(TAG, new Object[] { "File not found fileName = "+ PARTNER_CMPOLICY_XML_FILENAME });
		}
		
		// While this is null, showAlert reports failure and no alert is ever tracked.
		mPolicyAlertCallback = callback;
		
	}
	

	/*
	 * Load the roaming AP policy from the policy file.
	 */
	private boolean load(File file)
	{
		// Failures are logged and turned into false; alerts parsed before the failure remain in
		// mAlerts.
		boolean loaded = false;				
		if (file.exists()) {
			try
			{
				loadFile (file);
				loaded = true;
			} catch (Exception e)
			{
				Log.e(TAG,"Exception occured while loading file...");				
				e.printStackTrace();
			}

		}
		
		return loaded;
	}
	
	private  void loadFile (File file) throws FileNotFoundException, Exception 
	{	
		WiFiRoamingAlertXml xmlReader = new WiFiRoamingAlertXml(new WiFiRoamingAlertXml.IRoamingAlertMgr() {
				
			@Override
			public void addAlert(String authMethod, String dialogId) {
				RoamingAlert alert = new RoamingAlert (authMethod, dialogId);
				// Keyed by auth method, so a repeated method replaces the earlier alert together
				// with its exemptions.
				mAlerts.put(authMethod, alert);
			}

			@Override
			public void enableAlerts(boolean enable) {
				mAlertsEnabled = enable;
			}

			@Override
			public void exludeNetwork(String authMethod, String ssid,
					String macAddress) {
				// An exemption for an auth method that has no alert yet is dropped, so the parser
				// must report each alert before its exclusions.
				RoamingAlert alert = mAlerts.get (authMethod);
				if (alert != null) {
					alert.excludeNetwork (new Network(ssid,macAddress));
				}				
			}
				
		});
			
		FileInputStream fis = null;
				
		try
		{
			fis = new FileInputStream (file);							
			xmlReader.readXML(fis);							

		} catch(Exception e)
		{	
			// Rethrown so load() can log it and return false.
			throw e;
		} finally {
			/*
			 * The file handle is closed here; any exception is passed on to the caller.
			 */
			close(fis);			
		}	

	}


	public boolean isRoaming(WiFiNetwork ntw) 
	{
		boolean result = false;
		
		// Exclusive networks never trigger a roaming alert.
		if (!ntw.isExclusive()) {		
			RoamingAlert alert = getRoamingAlert(ntw.getAuthMethod());
		
			if (alert != null) {
				result = !alert.isNetworkExcluded(alert, ntw);
			}		
		}		
		return result;
	}

	/*
	 * Process pre-connect event and decide proceed to login.
	 * @param evt the pre-connect event.
	 * @param callback to invoke login from modal alert OK button event.
	 * @return true if the connection may proceed, false if a roaming alert is shown.
	 */
	public boolean processPreconnectEvent(OMPreConnectEvent evt, IProceedConnectionCallback callback)
	{
		boolean result = false;		
		
		WiFiNetwork ntw = evt.getWifiNetwork();
		EnumConnectionMode connMode = evt.getConnectionMode();
		
		boolean roamingAlertShown = false;
		
		// Cleared up front, so a flag from an earlier attempt does not survive when no alert is
		// shown this time.
		ntw.setRoamingAlertShown(false);
		
		if (isRoaming(ntw)) {
		
			roamingAlertShown = showAlert (ntw, evt.getConnectionMode(), callback) ;
		}
		
		// Also true when an alert was due but could not be shown, for example with no UI callback
		// set.
		if (!roamingAlertShown) {
			result = true;		
		}
				
		return result;		
	}
	
	/*
	 * Process prelogin event and show a roaming alert if needed.
	 * @param evt the prelogin event.
	 * @return always false.
	 */
	public boolean processPreloginEvent (OMPreLoginEvent evt)
	{
		boolean result = false;		
		
		WiFiNetwork ntw = evt.getWifiNetwork();	
		
		if (isRoaming(ntw)) {
			
			// Accepting this alert resumes by broadcasting a login event for the network.
			showAlert(ntw,evt.getConnectionMode(),
					new IProceedConnectionCallback() {
						public void proceedConnect(WiFiNetwork ntw, EnumConnectionMode connMode) 
						{							
							EventCenter.getInstance().broadcast(new OMLoginEvent (ntw));
			               
						}						
				});
		}

		return result;	
	}

	private boolean showAlert(final WiFiNetwork ntw, final EnumConnectionMode connMode, final IProceedConnectionCallback callback)
	{
		// Non-null here, because both callers reach this only after isRoaming found an alert for
		// the same auth method.
		RoamingAlert currAlert = getRoamingAlert (ntw.getAuthMethod());
		
		boolean alertShownSuccessfully = false;
		
		INotificationsInteractCallback actionCallback = new INotificationsInteractCallback() {
			
			@Override
			public void onReject() {
				//do nothing in reject case.
			}
			
			@Override
			public void onDefault() {
				/*
				 * No explicit answer: broadcast OMIgnoreConnectEvent for this network.
				 */
				final OMIgnoreConnectEvent evt = new OMIgnoreConnectEvent (ntw);
				EventCenter.getInstance().broadcast (evt);
			}
			
			@Override
			public void onAccept() {
				callback.proceedConnect (ntw, connMode);				
			}
		};
	
		// Dismissed first so that only one alert, and one connected listener, is tracked at a
		// time.
		dismissCurrentAlert();
		
		if (mPolicyAlertCallback != null) {
		
			alertShownSuccessfully = mPolicyAlertCallback.showAlert(currAlert.mNotificationId, actionCallback);
		
			if (alertShownSuccessfully) {
				
				addConnectedListener();
				
				mCurrentAlert = currAlert;
							
				ntw.setRoamingAlertShown(true);
			}
		}		
		
		return alertShownSuccessfully;
		
	}
	
	private RoamingAlert getRoamingAlert (String authMethod)
	{
		RoamingAlert alert = null;
		
		if (authMethod != null && authMethod.length() > 0)
		{
			Collection <RoamingAlert> as = mAlerts.values();
			
			for (RoamingAlert a: as)
			{
				// Prefix match: an alert for "EAP" also covers "EAP-TLS". When several prefixes
				// match, the pick follows HashMap iteration order, which is unspecified.
				if (authMethod.startsWith(a.mAuthMethod)) {
					alert = a;
					break;
				}
			}
		}
		
		return alert;
	}
	

	private void addConnectedListener()
	{
		/*
		 * This is to clean up current listener
		 */
		EventManager.getInstance ().detachListener(mConnectedListener);
		
		mConnectedListener = new OMEventListener<OnConnectedEvent> (OnConnectedEvent.class) {
			
			@Override
			public void onEvent(OnConnectedEvent event) {
				// dismiss current alert.
				dismissCurrentAlert ();
			}
		};
		
		EventManager.getInstance ().attachListener(mConnectedListener);
		
	}

	private void dismissCurrentAlert() 
	{
		// Does nothing when no alert is tracked, so a second call after a dismissal has no further
		// effect.
		if (mCurrentAlert != null) {

			if (mPolicyAlertCallback != null) {
				mPolicyAlertCallback.dismissAlert(mCurrentAlert.mNotificationId);
			}
			
			mCurrentAlert = null;
			
			EventManager.getInstance().detachListener (mConnectedListener);
						
			mConnectedListener = null; 
		}
	}

	private void close(FileInputStream fileInputStream) {
		if (fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException: ", e.getMessage());
			}
		}
	}
}
