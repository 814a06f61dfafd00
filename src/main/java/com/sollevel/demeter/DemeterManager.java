/*
 * Collects Wi-Fi and cellular connection data into records and writes them as files for later
 * upload. Receivers wrap bus events into private AbstractEvent subclasses and post them. The
 * overridden onEvent sends each one to a handler. Wi-Fi connection progress fills contexts that
 * become an active record per connection attempt, then a session record that lasts until
 * disconnect. Perceptron scans collected while off Wi-Fi become inactive records. Cell usage, VPN
 * records, ratings and the open session are kept in DemeterPrefs between events. initialize
 * registers every receiver, so nothing is recorded until it runs after getInstance.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumActivityType;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.PreferenceProfile;
import com.sollevel.demeter.record.AccessPointRecord;
import com.sollevel.demeter.record.ActiveRecord;
import com.sollevel.demeter.record.ActivityRecognitionRecord;
import com.sollevel.demeter.record.AssociationRecord;
import com.sollevel.demeter.record.CellUsageRecord;
import com.sollevel.demeter.record.DeviceRecord;
import com.sollevel.demeter.record.GeoRecord;
import com.sollevel.demeter.record.InActiveRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.MotionActivityRecord;
import com.sollevel.demeter.record.NetworkRecord;
import com.sollevel.demeter.record.RecordFactory;
import com.sollevel.demeter.record.ScanListRecord;
import com.sollevel.demeter.record.ScanRecord;
import com.sollevel.demeter.record.SessionRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.events.UserRatingEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OMDetectedActivity;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.iPassHandlerThread;
import com.sollevel.util.iPassThread;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The constructor starts this handler thread. postEvent and postDelayedEvent hand AbstractEvent
 * instances to it, and the overridden onEvent receives them. Most handlers, and some receivers
 * that change state directly, synchronize on this instance.
 */
public class DemeterManager extends iPassHandlerThread
{

	private static final String TAG = "DemeterManager";

	/**
	 * Created in initialize, not in the constructor, so every path that writes a record file needs
	 * initialize to have run.
	 */
	private DemeterRecorder mDemeterRecorder;
	private ProvisionReceiver mProvisionReceiver;
	private DemeterUploader mUploader;
	private DemeterPerceptronController mDemeterPerceptronController;
	/**
	 * Scan records gathered since the last written record. Active, inactive and session record
	 * creation copy them and then clear them; recordCurrentCacheWiFiNetworks appends to them.
	 */
	private List<ScanRecord> mScanRecordList;
	/**
	 * Hop-on access point records filled by createHopOnApRecord just before a session ends, then
	 * copied into the session and cleared in createSessionRecord.
	 */
	private List<AccessPointRecord> mAPRecordList;
	/**
	 * Refreshed from mMobileRecordHelper whenever a perceptron scan record or a cellular speed
	 * record is built, so it reflects cellular state at that moment.
	 */
	private MobileRecord mMobileRecord;
	private ActivityRecognitionRecord.Builder mActivityRecognitionRecordBuilder;
	/**
	 * Latest result from ActivityReceiver. It is null until the first activity update and is
	 * attached to every scan record built after that.
	 */
	private ActivityRecognitionRecord mActivityRecognitionRecord;
	/**
	 * Chosen in initialize by Android SDK level; null before initialize.
	 */
	private MobileRecordHelper mMobileRecordHelper;
	/**
	 * Replaced wholesale by each location event. It is null until one arrives and is attached
	 * as-is to scan, active, speed and session records.
	 */
	private GeoRecord mGeoRecord;
	private SessionRecord mSessionRecord;
	// Optimum record size of 700KB
	private final int OPTIMUM_REC_SIZE = 700 * 1024;
	private Context mContext;
	/**
	 * Attached to start, inactive and session records. It is rebuilt on provisioning success and
	 * on preference profile change, and rebuilt from the builder on locale change.
	 */
	private DeviceRecord mDeviceRecord;
	/**
	 * Shared across rebuilds: getDeviceRecord and onLocaleEvent both build from this same builder
	 * instance.
	 */
	private DeviceRecord.Builder mDeviceRecordBuilder;

	private boolean mIsPromiscuous; 
	/**
	 * Both Location objects are created in initialize, so the location accessors return null
	 * before then.
	 */
	private Location mLocation;
	private Location mPromiscuousLoc;

	private String mTimeStamp; // A time stamp to show when promiscuous mode was started...
	/**
	 * Non-null from buildInitialSessionRecord until DISCONNECTED or RE_LOGIN writes the session
	 * and sets it back to null. Its presence decides whether a disconnect writes a session record
	 * or an active record.
	 */
	private SessionRecord.Builder mSessionRecordBuilder;  // Used for Session Reporting.
	/**
	 * At most one upload runs at once, because uploadRecords starts a thread only when this one is
	 * null or no longer alive.
	 */
	private iPassThread mUploadThread; // Used to upload demeter records to backend.
	/**
	 * Each of these strings serves both as the label given to toEncoded and as the record kind
	 * passed to createRecordFile.
	 */
	public static String RECORD_ACTIVE = "active";
	public static String RECORD_INACTIVE = "inactive";
	public static String RECORD_SESSION = "session";

	/**
	 * Holds a Wi-Fi user rating until createSessionRecord consumes it. Cellular ratings never stay
	 * here, because the rating receiver moves them into prefs at once.
	 */
	private RatingRecord mRatingRecord;

	/**
	 * Context of the active record for the connection attempt in progress. The sub-contexts below
	 * are inner-class instances made with the outer .new syntax.
	 * handleLinkConnectingAndIPObtainingState recreates the start and associate ones, RECEIVED_IP
	 * the auth one, and the connectivity-check states the AmIOn one.
	 */
	private RecordContextBuilder.ActiveRecordContext mActiveRecContext;
	private RecordContextBuilder.ActiveRecordContext.StartContext mStartRecordContext;
	private RecordContextBuilder.ActiveRecordContext.AssociateContext mAssocContext;
	private RecordContextBuilder.ActiveRecordContext.AmIOnContext mAmIOnContext;
	private RecordContextBuilder.ActiveRecordContext.AuthContext mAuthContext;
	/**
	 * Gathers VPN fields from START through END. performVpnActionEnd replaces it with a fresh
	 * context each time it stores a record.
	 */
	private RecordContextBuilder.VpnRecordContext mVpnRecordContext;
	/**
	 * Created lazily by the first getInstance call.
	 */
	private static DemeterManager mInstance;
	/**
	 * Networks from the latest perceptron event not yet turned into a scan record. collectNetworks
	 * stores the event's own list object here, so clearing this field clears that list.
	 */
	private List<WiFiNetwork> mCachedWifiNetworks = new ArrayList<WiFiNetwork>();
	/**
	 * Status code strings compared in the CONNECTED case with
	 * RecordContextBuilder.getConnStatusCode. The inherited and personal codes select the AmIOn
	 * types "inherited" and "personal".
	 */
	private static String INHERITED_CONNECTION_CODE = Integer.toString(14407);
	private static String PERSONAL_CONNECTION_CODE = Integer.toString(23000);
	/**
	 * Record type being gathered: 2 during an active connection attempt, 14 while collecting
	 * inactive data, 30 once a session builder exists. The values 14 and 30 are also the
	 * RecordFactory builder ids cast to InActiveRecord.Builder and SessionRecord.Builder. -1 only
	 * lasts until the constructor picks 2 or 14.
	 */
	private int mCurrentRecordType = -1;
	/**
	 * Set by an MDS CONNECTED and cleared by MDS DISCONNECTED, Wi-Fi RECEIVED_IP or
	 * endExistingCellRecords. It decides whether speed records go to prefs, and whether link
	 * connecting closes out cell usage.
	 */
	private boolean mIsCellularConnected = false;

	/**
	 * Third code checked in CONNECTED. It selects the "8021x" AmIOn type and also builds the auth
	 * record there.
	 */
	private static String EAP_CONNECTION_SUCCESS = Integer.toString(21050);
	/**
	 * In-memory speed records waiting for the next active, inactive or session record. Each of
	 * those copies this list and then clears it.
	 */
	private List<SpeedRecord> mSpeedRecords = new ArrayList<SpeedRecord>();
	/**
	 * Wi-Fi and cell traffic counters. Wi-Fi is reset when an IP is obtained and after a re-login
	 * session is written; cell is reset after each cell usage flush or dump.
	 */
	private DemeterUsageHelper mDemeterUsageHelper;

	// We are checking the usages every 5 mins and saving the usages in the
	// shared preference.
	private static final long USAGE_COUNTER_INCREMENT_INTERVAL = 5 * 60 * 1000L; // 5
																					// Minutes
	// 14400000 MILIS = 4 hours. Any cell usage data that is in the shared pref
	// that is older than this time will be flushed into an InactiveRecord.
	private long mLastUsageRecordDump = 0;
	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 ms, computed in int arithmetic, which stays well below the
	 * int limit.
	 */
	private static final long USAGE_DUMP_INTERVAL = 4 * 60 * 60 * 1000; // 240
																		// Minutes
																		// or
																		// 14400000
																		// MILIS
	private String mPackageName; // used as a part of the SDK info added to device record.
	private String mAppName; // used as a part of the SDK info added to device record.
	private String mAppVersionName; // used as a part of the SDK info added to device record.

	/**
	 * The first caller's Context is kept. Later calls ignore their argument and return the same
	 * instance.
	 */
	public static DemeterManager getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new DemeterManager(context);
		return mInstance;
	}

	/***
	 * Private constructor since this is a singleton.
	 * 
	 * @param context
	 */
	private DemeterManager(Context context)
	{
		super(TAG);
		mContext = context;
		// The starting record type follows the current Wi-Fi state: connected gives 2, otherwise
		// 14. So a perceptron STOP soon after start writes inactive records only when not on
		// Wi-Fi.
		if (WifiUtil.getsInstance(mContext).isConnected())
		{
			mCurrentRecordType = 2;
		} else
		{
			mCurrentRecordType = 14;
		}
		mScanRecordList = new ArrayList<ScanRecord>();
		mAPRecordList = new ArrayList<AccessPointRecord>();
		// The sub-contexts need an enclosing ActiveRecordContext because they are inner classes of
		// it.
		mActiveRecContext = new RecordContextBuilder.ActiveRecordContext();
		mStartRecordContext = mActiveRecContext.new StartContext();
		mAssocContext = mActiveRecContext.new AssociateContext();
		mAmIOnContext = mActiveRecContext.new AmIOnContext();
		mAuthContext = mActiveRecContext.new AuthContext();
		mVpnRecordContext = new RecordContextBuilder.VpnRecordContext();
		mPackageName = mContext.getPackageName();
		// These Util values are fallbacks. The PackageManager lookup below overwrites both when
		// the package is found; on NameNotFoundException they remain.
		mAppName = Util.getProductName(mContext);
		mAppVersionName = Util.getProductVersion(mContext);
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(mPackageName, 0);
			mAppVersionName = packageInfo.versionName;
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mPackageName, 0);
			// getApplicationLabel returns a CharSequence, hence the cast. "unknown" is used only
			// when getApplicationInfo returns null.
			mAppName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "unknown");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException", e.getMessage());
		}
    	
		mDemeterUsageHelper = new DemeterUsageHelper(mContext);
		// Starts the handler thread here, so it is already running when initialize registers
		// receivers that post to it.
		super.start();
	}

	/**
	 * Must run after getInstance. It creates the recorder, uploader, Location objects and device
	 * builder that the handlers dereference, and it registers receivers only after
	 * mProvisionReceiver exists. The test flag goes only to DemeterRecorder.
	 */
	public void initialize(boolean test)
	{
		mDemeterRecorder = new DemeterRecorder(test, mContext);
		mProvisionReceiver = new ProvisionReceiver();
		mUploader = new DemeterUploader(mContext);
		mDemeterPerceptronController = new DemeterPerceptronController(mContext);
		// Empty provider name; only latitude and longitude of these two objects are ever set.
		mLocation = new Location("");
		mPromiscuousLoc = new Location("");
		// Builder id 0 is cast to DeviceRecord.Builder. It has to exist before getDeviceRecord
		// runs a few lines below, which builds through it.
		mDeviceRecordBuilder = (DeviceRecord.Builder) RecordFactory.createBuilder(0);
		registerEvents();
		mDeviceRecord = getDeviceRecord();
		// Platform Check: API level 18 and up use the newer helper.
		if (DeviceInfo.getAndroidSdkVersion() >= 18)
		{
			mMobileRecordHelper = new MobileRecordHelper_API18(mContext);
		} else
		{
			mMobileRecordHelper = new MobileRecordHelper();
		}

		mMobileRecord = mMobileRecordHelper.getMobileRecord();
		// A current cell snapshot left in prefs from an earlier run is appended to the stored list
		// and then cleared, so it is reported once along with the other cell usage.
		CellUsageRecord cellUsageRecord = DemeterPrefs.getCurrentCellRecord(mContext);
		if (cellUsageRecord != null)
		{
			DemeterPrefs.addCellUsageRecord(mContext, cellUsageRecord);
			DemeterPrefs.clearCurrentCellRecord(mContext);
		}

		// Starts the self-rescheduling usage loop; each onCounterIncrementEvent posts the next
		// one.
		postDelayedCounterIncrementEvent();
	}

	/***
	 * Register for the events whose information goes into the records.
	 */
	private void registerEvents()
	{
		mProvisionReceiver.register(new ProvisionEventReceiver());
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(OMPreferenceProfileChangeEvent.class,
				new PreferenceProfileChangeReceiver());
		eventCenter.subscribe(OMConnectionProgressEvent.class, new ConnectionProgressReceiver());
		eventCenter.subscribe(OMLocaleEvent.class, new LocaleChangeReceiver());
		eventCenter.subscribe(OMDemeterPerceptronEvent.class, new DemeterPerceptronEventReceiver());
		eventCenter.subscribe(OMLocationEvent.class, new LocationEventReceiver());
		eventCenter.subscribe(OMThemisProbeEvent.class, new ThemisProbeDoneEventReceiver());
		eventCenter.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestCompleteReceiver());
		eventCenter.subscribe(OMActivityUpdateEvent.class, new ActivityReceiver());
		eventCenter.subscribe(UserRatingEvent.class, new UserRatingEventReceiver());
		eventCenter.subscribe(OMVpnActionEvent.class, new VpnActionReceiver());
	}

	/**
	 * Forwards provisioning results to the handler thread as ProvisionEvent; null callbacks are
	 * dropped.
	 */
	private class ProvisionEventReceiver implements ProvisionReceiver.Callback
	{
		@Override
		public void onProvisionCallback(OMProvisionEvent event)
		{
			Log.i(TAG, "onProvisionCallback");
			if (event != null)
			{
				ProvisionManager.ProvisionOperationState provisionState = event.getOperationState();
				ProvisionManager.ProvisionResult result = event.getResult();
				postEvent(new ProvisionEvent(provisionState, result));
			}
		}
	}

	private class ProvisionEvent extends AbstractEvent
	{
		ProvisionManager.ProvisionOperationState mProvisionState;
		ProvisionManager.ProvisionResult mResult;

		public ProvisionEvent(ProvisionManager.ProvisionOperationState operationState,
				ProvisionManager.ProvisionResult result)
		{
			super("ProvisionEvent");
			mProvisionState = operationState;
			mResult = result;
		}
	}

	/**
	 * Takes nothing from the event except its arrival. It reads Locale.getDefault at receipt time
	 * and posts that value.
	 */
	private class LocaleChangeReceiver extends OMEventReceiver<OMLocaleEvent>
	{
		@Override
		public void onEvent(OMLocaleEvent event)
		{
			Log.i(TAG, "received locale change event");
			if (event != null)
			{
				String locale = Locale.getDefault().toString();
				postEvent(new LocaleEvent(locale));
			}
		}
	}

	private class LocaleEvent extends AbstractEvent
	{
		private String mLocale;

		public LocaleEvent(String locale)
		{
			super("LocaleEvent");
			mLocale = locale;
		}
	}
    /***
     * 
     * Process the provision event
     * @param event
     */
	private void onProvisionEvent(ProvisionEvent event)
	{
		// Only PROVISION_COMPLETED together with SUCCESS rebuilds the device record, which picks
		// up the profile id and version now in Config. Every other combination is ignored.
		synchronized (this)
		{
			ProvisionManager.ProvisionOperationState provisionState = event.mProvisionState;
			ProvisionManager.ProvisionResult result = event.mResult;
			if (provisionState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
					&& result == ProvisionManager.ProvisionResult.SUCCESS)
			{
				mDeviceRecord = getDeviceRecord();
			}
		}
	}
    
	/***
	 * Turns the cached networks from the perceptron into a scan record and
	 * adds it to the scan record list, then clears the cache.
	 */

	private void recordCurrentCacheWiFiNetworks()
	{
		// The cache is copied before building, so the network records do not share the list. The
		// cache is cleared afterwards, so each perceptron batch is recorded once. An empty cache
		// returns early, which leaves mMobileRecord unchanged.
		if (mCachedWifiNetworks.isEmpty())
		{
			Log.i(TAG, "CachedWifiNetworks list is empty");
			return;
		}
		List<NetworkRecord> networkRecordList = RecordContextBuilder
				.buildNetworkRecordList(new ArrayList<WiFiNetwork>(mCachedWifiNetworks));
		ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(networkRecordList);
		mMobileRecord = mMobileRecordHelper.getMobileRecord();
		ScanRecord scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord, mGeoRecord,
				mMobileRecord, mActivityRecognitionRecord);
		if (mScanRecordList != null)
		{
			mScanRecordList.add(scanRecord);
		}
		mCachedWifiNetworks.clear();

	}

	/**
	 * Only lists of more than 10 scan records are measured. For those, every record is serialized
	 * into one JSON array and its UTF-8 byte length is compared with OPTIMUM_REC_SIZE. Example: 12
	 * records totalling 800,000 bytes exceed 716,800 and return true; 10 records return false
	 * whatever their size.
	 */
	private boolean isRecordSizeReached(List<ScanRecord> scanRecordList)
	{
		boolean isReached = false;
		if (scanRecordList.size() > 10)
		{
			ScanRecord scanRec;
			JSONArray scanList = new JSONArray();
			for (int i = 0; i < scanRecordList.size(); i++)
			{
				scanRec = scanRecordList.get(i);
				scanList.put(scanRec.getJSONObject());
			}
			String jsonData = scanList.toString();
			// One byte over the limit. If UTF-8 encoding throws, the list counts as full and an
			// inactive record gets written.
			int totalSize = 700 * 1024 + 1;
			if (jsonData != null)
			{
				try
				{
					totalSize = jsonData.getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException ex)
				{
					Log.e(TAG, "UnsupportedEncodingException:", ex.getMessage());
				}
			} else
			{
				totalSize = 0;
			}
			if (totalSize > OPTIMUM_REC_SIZE)
			{
				isReached = true;
			}
		}
		return isReached;
	}

	/**
	 * On RESTART the previous cache is flushed first and then replaced by the new list. On STOP
	 * the new list is stored first and then flushed. Any other event type only replaces the cache,
	 * which is flushed later by a record writer. A null event type changes nothing.
	 */
	private void collectNetworks(EnumDemeterEventType eventType, List<WiFiNetwork> wifiNetworkList,
			String sessionId)
	{
		if (eventType == null)
		{
			Log.e(TAG, "event type cannot be null");
			return;
		}
		// Before starting perceptron get any remaining networks that might be
		// in the list and create an inactive record.
		if (eventType == EnumDemeterEventType.RESTART)
		{
			recordCurrentCacheWiFiNetworks();
			// On RESTART an inactive record is written only while in type 14 and once the scan
			// list has passed the size threshold. Scans therefore build up across several
			// restarts.
			if (mCurrentRecordType == 14
					&& isRecordSizeReached(mScanRecordList))
			{
				createInActiveRecord(sessionId, false);
			}

		}

		mCachedWifiNetworks = wifiNetworkList;
		if (eventType == EnumDemeterEventType.STOP)
		{
			// If we are stopping the perceptron due to connection process
			// successfully then do not create an inactive record.
			recordCurrentCacheWiFiNetworks();
			// STOP always tries an inactive record in type 14. createInActiveRecord returns
			// without writing when there are no scans and nothing is forced.
			if (mCurrentRecordType == 14)
			{
				createInActiveRecord(sessionId, false);
			}

		}

	}

	/**
	 * Called by createInActiveRecord after the scans have been copied into the builder.
	 */
	private void clearScanRecordList()
	{
		if (mScanRecordList != null && mScanRecordList.size() > 0)
		{
			mScanRecordList.clear();
		}
	}

	/**
	 * Carries the perceptron's network list, session id and event type from the bus receiver to
	 * onPerceptronEvent.
	 */
	private class DemeterPerceptronEvent extends AbstractEvent
	{
		private final List<WiFiNetwork> mWiFiNetworkList;
		private final String mSessionId;
		private final EnumDemeterEventType mEventType;
		private final int mNoConnectReason;

		public DemeterPerceptronEvent(List<WiFiNetwork> wiFiNetworkList, String sessionId,
				EnumDemeterEventType eventType, int noConnectReason)
		{
			super("DemeterPerceptronEvent");
			mWiFiNetworkList = wiFiNetworkList;
			mSessionId = sessionId;
			mEventType = eventType;
			mNoConnectReason = noConnectReason;
		}
	}

	/**
	 * Wraps each perceptron bus event and posts it; the work happens in onPerceptronEvent.
	 */
	private class DemeterPerceptronEventReceiver extends
			OMEventReceiver<OMDemeterPerceptronEvent>
	{
		@Override
		public void onEvent(OMDemeterPerceptronEvent event)
		{
			DemeterPerceptronEvent perceptronEvent = new DemeterPerceptronEvent(
					event.getWifiNetworkList(), event.getCurrentSessionId(), event.getEventType(),
					event.getNoConnectReason());
			postEvent(perceptronEvent);
		}
	}
    /***
     * Process the demeter perceptron events
     * @param evt
     */
	private void onPerceptronEvent(DemeterPerceptronEvent evt)
	{
		// Holds the instance lock because several receivers change the same fields directly inside
		// blocks synchronized on this instance.
		synchronized (this)
		{
			collectNetworks(evt.mEventType, evt.mWiFiNetworkList, evt.mSessionId);
		}
	}

	/***
	 * Receive connection progress notifications.
	 * 
	 */
	private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			// Each non-null bus event becomes a ConnectionEvent snapshot handled by
			// onConnectionEvents.
			if (event != null)
			{
				ConnectionEvent connEvent = new ConnectionEvent(event.getStatus(),
						event.getNetwork(), event.getConnectionMode(), event.getNetworkType(),
						event.getStatusCode(), event.getAccumulator(), event.getCurrentSessionId(),
						event.getExtras());
				postEvent(connEvent);
			}
		}
	}

	/***
	 * Push the connection event to the demeter worker thread.
	 * 
	 */
	private class ConnectionEvent extends AbstractEvent
	{
		/**
		 * mExtras depends on the status. It is a Boolean for CONNECTED_WALLED, an Integer connect
		 * reason for CONNECTED, and an Integer disconnect reason for AUTO_DISCONNECT and
		 * USER_DISCONNECT.
		 */
		private final EnumConnectionStatus mConnectionStatus;
		private final BaseNetwork mNetwork;
		private final EnumConnectionMode mConnectionMode;
		private final EnumOMNetworkType mNetworkType;
		private final int mStatusCode;
		private final OMAccumulator mAccumulator;
		private final String mCurrentSessionId;
		private final Object mExtras;

		public ConnectionEvent(EnumConnectionStatus newStatus, BaseNetwork network,
				EnumConnectionMode connectionMode, EnumOMNetworkType networkType, int statusCode,
				OMAccumulator accumulator, String currentSessionId, Object extras)
		{
			super("ConnectionEvent");
			mConnectionStatus = newStatus;
			mNetwork = network;
			mConnectionMode = connectionMode;
			mNetworkType = networkType;
			mStatusCode = statusCode;
			mAccumulator = accumulator;
			mCurrentSessionId = currentSessionId;
			mExtras = extras;
		}
	}

	/***
	 * Builds the geo record from a location event and keeps the last known
	 * location.
	 *
	 * @param event
	 */
	private void onLocationEvent(LocationEvent event)
	{
		// The geo record is stamped with the handling time, not the fix time. The same latitude
		// and longitude also go into the Location returned by getLastKnownLocation.
		synchronized (this)
		{
			// Builder id 1 is cast to GeoRecord.Builder.
			GeoRecord.Builder geoRecordBuilder = (GeoRecord.Builder) RecordFactory
					.createBuilder(1);
			geoRecordBuilder.addTimeStamp(System.currentTimeMillis());
			geoRecordBuilder.addLatitude(event.mLatitude);
			geoRecordBuilder.addLongitude(event.mLongitude);
			geoRecordBuilder.addSource(event.mSource);
			geoRecordBuilder.addAccuracy(event.mAccuracy);
			geoRecordBuilder.addAge(event.mAge);
			geoRecordBuilder.addAltitude(event.mAltitude);
			geoRecordBuilder.addBearing(event.mBearing);
			geoRecordBuilder.addSpeed(event.mSpeed);
			Log.i(TAG, "Location:", "Age=", event.mAge, ", Altitude=", event.mAltitude,
					", Bearing=", event.mBearing, ", Speed=", event.mSpeed);

			mGeoRecord = geoRecordBuilder.build();
			setLastKnownLocation(event.mLatitude, event.mLongitude);

		}
	}

	/**
	 * mEndTime comes from the bus event. The start time is read from the stats object when the
	 * record is built.
	 */
	private class SpeedTestEvent extends AbstractEvent
	{
		private final SMCSpeedTestStats mSMCSpeedTestStats;
		private final int mTestType;
		private final boolean mIsUserTriggered;
		private final int mStatusCode;
		private final BaseNetwork mBaseNetwork;
		private final long mEndTime;

		public SpeedTestEvent(SMCSpeedTestStats smcSpeedTestStats, int testType,
				boolean isUserTriggered, BaseNetwork baseNetwork, long endTime, int statusCode)
		{
			super("SpeedTestEvent");
			mSMCSpeedTestStats = smcSpeedTestStats;
			mTestType = testType;
			mIsUserTriggered = isUserTriggered;
			mStatusCode = statusCode;
			mBaseNetwork = baseNetwork;
			mEndTime = endTime;
		}
	}

	/**
	 * Builds one SpeedRecord per test. A WiFiNetwork gives media "Wi-Fi" plus a network record;
	 * any other network, including null, is treated as "Cellular" with a fresh mobile snapshot.
	 * Builder id 29 is cast to SpeedRecord.Builder.
	 */
	private void onSpeedTestEvent(SpeedTestEvent event)
	{
		synchronized (this)
		{
			SpeedRecord.Builder speedRecordBuilder = (SpeedRecord.Builder) RecordFactory
					.createBuilder(29);
			speedRecordBuilder.addTimeStamp(System.currentTimeMillis());
			speedRecordBuilder.addStartTimeStamp(event.mSMCSpeedTestStats.getStartTime());
			String media;
			if (event.mBaseNetwork != null && event.mBaseNetwork instanceof WiFiNetwork)
			{
				media = "Wi-Fi";
				speedRecordBuilder.addMedia(media);
				NetworkRecord networkRecord = RecordContextBuilder.buildNetworkRecord(
						(WiFiNetwork) event.mBaseNetwork, null);
				speedRecordBuilder.addNetworkRecord(networkRecord);
			} else
			{
				media = "Cellular";
				speedRecordBuilder.addMedia(media);
				mMobileRecord = mMobileRecordHelper.getMobileRecord();
				speedRecordBuilder.addMobileRecord(mMobileRecord);
			}
			speedRecordBuilder.addGeoRecord(mGeoRecord);
			// Mode is 1 for a user-triggered test and 0 otherwise.
			speedRecordBuilder.addMode(event.mIsUserTriggered ? 1 : 0);
			URL latencyServer = event.mSMCSpeedTestStats.getLatencyServer();
			// A missing latency server is stored as an empty string.
			speedRecordBuilder.addServerURL(latencyServer != null ? latencyServer.toString() : "");
			speedRecordBuilder.addLatency(event.mSMCSpeedTestStats.getLatency());
			speedRecordBuilder.addPacketLoss(event.mSMCSpeedTestStats.getPacketLossPercentage());
			speedRecordBuilder.addTestType(event.mTestType);
			speedRecordBuilder.addStatusCode(event.mStatusCode);
			// Throughput and byte/time fields are added only for a test type above 0. A type of 0
			// or below gives a record with latency and packet loss only.
			if (event.mTestType > 0)
			{
				speedRecordBuilder.addDownloadSpeed(event.mSMCSpeedTestStats
						.getAverageDownloadRate());
				speedRecordBuilder.addUploadSpeed(event.mSMCSpeedTestStats.getAverageUploadRate());
				speedRecordBuilder.addUploadDataBytes(event.mSMCSpeedTestStats.getUploadDataBytes());
				speedRecordBuilder.addUploadTimeTaken(event.mSMCSpeedTestStats
						.getUploadTimeTaken());
				speedRecordBuilder.addDownloadDataBytes(event.mSMCSpeedTestStats
						.getDownloadDataBytes());
				speedRecordBuilder.addDownloadTimeTaken(event.mSMCSpeedTestStats
						.getDownloadTimeTaken());
			}
			speedRecordBuilder.addEndTimeStamp(event.mEndTime);

			Log.i(TAG, "SpeedTest:", media, "Stats = ", event.mSMCSpeedTestStats.toString(),
					", ", "Mode = ", event.mIsUserTriggered, ", TestType = ", event.mTestType);

			SpeedRecord speedRecord = speedRecordBuilder.build();
			// While on cellular and collecting an inactive record, the new speed record is added
			// to the ones saved in prefs instead of the in-memory list.
			if (mIsCellularConnected && mCurrentRecordType == 14)
			{
				// On cellular while collecting inactive data, the stored list is read, extended by
				// this record and handed back to prefs. The next inactive record then picks it up
				// in updateInactiveSpeedRecords.
				List<SpeedRecord> newSpeedRecords = DemeterPrefs.getInActiveSpeedRecords(mContext);
				if (newSpeedRecords == null)
					newSpeedRecords = new ArrayList<SpeedRecord>();
				newSpeedRecords.add(speedRecord);
				DemeterPrefs.addInactiveSpeedRecords(mContext, newSpeedRecords);
			} else
			{
				// Otherwise the record waits in memory for the next active, inactive or session
				// record, or for a session snapshot.
				mSpeedRecords.add(speedRecord);
			}
		}
	}

	/**
	 * Null bus events are dropped; the rest become SpeedTestEvent for onSpeedTestEvent.
	 */
	private class SpeedTestCompleteReceiver extends OMEventReceiver<OMSpeedTestCompleteEvent>
	{
		@Override
		public void onEvent(OMSpeedTestCompleteEvent event)
		{
			if (event != null)
			{
				SpeedTestEvent speedTestEvent = new SpeedTestEvent(event.getSMCSpeedTestStats(),
						event.getTestType(), event.getIsUserTriggered(), event.getNetwork(),
						event.getEndTime(), event.getStatusCode());
				postEvent(speedTestEvent);
			}
		}
	}

	/**
	 * Location values copied off the bus event, so onLocationEvent works from a fixed snapshot.
	 */
	private class LocationEvent extends AbstractEvent
	{
		private double mLatitude;
		private double mLongitude;
		private String mSource;
		private float mAccuracy;
		private long mAge;
		private double mAltitude;
		private float mBearing;
		private float mSpeed;

		public LocationEvent(double latitude, double longitude, String source, float accuracy,
				long age, double altitude, float bearing, float speed)
		{
			super("LocationEvent");
			mLatitude = latitude;
			mLongitude = longitude;
			mSource = source;
			mAccuracy = accuracy;
			mAge = age;
			mAltitude = altitude;
			mBearing = bearing;
			mSpeed = speed;
		}
	}

	/**
	 * Latitude and longitude arrive as strings and are parsed here. A malformed value throws
	 * NumberFormatException in this receiver, before anything is posted.
	 */
	private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent>
	{
		@Override
		public void onEvent(OMLocationEvent event)
		{
			if (event != null)
			{
				double latitude = Double.parseDouble(event.getLat());
				double longitude = Double.parseDouble(event.getLong());
				String source = event.getProvider();
				float accuracy = event.getAccuracy();
				long age = event.getAge();
				double altitude = event.getAltitude();
				float bearing = event.getBearing();
				float speed = event.getSpeed();
				postEvent(new LocationEvent(latitude, longitude, source, accuracy, age, altitude,
						bearing, speed));
			}
		}
	}

	/***
	 * 
	 * Process the connection event.
	 * 
	 * @param event
	 */
	private void onConnectionEvents(ConnectionEvent event)
	{
		// Wi-Fi status changes fill the contexts state by state: link connecting, IP, connectivity
		// check, login. An active record is written at CONNECTED, CONNECTED_WALLED without extras,
		// user or OS LOGIN_FAILED, and a disconnect with no open session. A session starts after
		// those writes and is written on DISCONNECTED or RE_LOGIN. MDS events only track the
		// cellular flag and cell usage; other network types are ignored.
		synchronized (this)
		{
			EnumConnectionStatus connectionStatus = event.mConnectionStatus;
			EnumOMNetworkType netType = event.mNetworkType;
			EnumConnectionMode connMode = event.mConnectionMode;
			OMAccumulator accumulator = event.mAccumulator;
			if (netType == EnumOMNetworkType.WIFI)
			{
				// Cast without a type check; a WIFI event has to carry a WiFiNetwork or null.
				WiFiNetwork wifiNet = (WiFiNetwork) event.mNetwork;
				switch (connectionStatus)
				{

				case LINK_CONNECTING:
					// Cell usage is closed first, so usage up to this Wi-Fi attempt is in prefs
					// before any pending session is built from prefs.
					endExistingCellRecords();
					createPendingSessionRecord();
					// neither an OS connection nor the disabled state
					if (connMode != EnumConnectionMode.OS_CONN
							&& connMode != EnumConnectionMode.UNINITIALIZED)
					{
						// Modes other than OS and uninitialized start their active context here.
						// Those two start it at RECEIVED_IP instead.
						handleLinkConnectingAndIPObtainingState(event, wifiNet, true);
					}						
					break;

				case RECEIVED_IP:	
					// this also handles OS and disabled connections, whose
					// link connecting state was skipped above.
					if (connMode == EnumConnectionMode.OS_CONN || connMode == EnumConnectionMode.UNINITIALIZED )
					{
						handleLinkConnectingAndIPObtainingState(event, wifiNet, true);
					}
					// Forces a location update so a fresh geo record can reach the later records
					// of this connection.
					requestLocationUpdate();
					mIsCellularConnected = false;
					mAssocContext.result = "ValidIP";
					boolean is_wifi_icon = ApplicationPrefs.getInstance(mContext).reportWiFiIP();
					mAssocContext.ipStackRecord = RecordContextBuilder.buildIPStackRecord(
							accumulator, is_wifi_icon);
					// The association span runs from the connection start stored by
					// handleLinkConnectingAndIPObtainingState to the DHCP acquisition time.
					mAssocContext.endTimeStamp = DemeterUtil.getDhcpAcquiredTime(accumulator);
					AssociationRecord assocRecord = RecordContextBuilder
							.buildAssociationRecord(mAssocContext);
					mActiveRecContext.associationRecord = assocRecord;
					mActiveRecContext.networkRecord = RecordContextBuilder.buildNetworkRecord(
							wifiNet, accumulator);
					// A fresh auth context for each obtained IP, so a login result from an earlier
					// network does not carry over.
					mAuthContext = mActiveRecContext.new AuthContext();
					// Wi-Fi usage counting starts from the moment an IP is obtained.
					mDemeterUsageHelper.resetWiFiCounter();

					break;

				case ASSOCIATION_FAILED:
				case IP_CONFIG_FAILED:
					// Both failure states complete the association with "FailedIP" and the
					// connection end time. No active record is written here.
					mAssocContext.result = "FailedIP";
					mAssocContext.endTimeStamp = DemeterUtil.getConnectionEndTime(accumulator);

					boolean is_wifi_icon1 = ApplicationPrefs.getInstance(mContext).reportWiFiIP();
					mAssocContext.ipStackRecord = RecordContextBuilder.buildIPStackRecord(
							accumulator, is_wifi_icon1);
					AssociationRecord assocRecord1 = RecordContextBuilder
							.buildAssociationRecord(mAssocContext);
					mActiveRecContext.associationRecord = assocRecord1;
					mActiveRecContext.networkRecord = RecordContextBuilder.buildNetworkRecord(
							wifiNet, accumulator);
					// An auth record is built only for X8021 networks, since those authenticate
					// before IP.
					if (wifiNet != null && wifiNet.getAccessType() == EnumAuthenticationMethod.X8021)
					{
						mActiveRecContext.authRecord = RecordContextBuilder.buildAuthRecord(
								mAuthContext, accumulator);
					}

					break;
					
				case CHECKING_CONNECTVITY:
					// A new AmIOn context per connectivity check. Its start time is completed by
					// the later result states.
					mAmIOnContext = mActiveRecContext.new AmIOnContext();
					mAmIOnContext.startTimeStamp = DemeterUtil.getAmIOnTime(accumulator, true);
					break;

				case NETWORK_REQUEST_BLOCKED:
					mAmIOnContext = mActiveRecContext.new AmIOnContext();
					// A blocked request counts as a failed check (result 0). Both the AmIOn and
					// auth records are built from the current contexts.
					mAmIOnContext.result = 0;
					mActiveRecContext.amionRecord = RecordContextBuilder.buildAmIOnRecord(
							mAmIOnContext, false, accumulator);
					mActiveRecContext.authRecord = RecordContextBuilder.buildAuthRecord(mAuthContext,
							accumulator);
					break;

				case AMION_FAILED:
					mAmIOnContext.result = 0;
					mAmIOnContext.endTimeStamp = DemeterUtil.getAmIOnTime(accumulator, false);
					mActiveRecContext.amionRecord = RecordContextBuilder.buildAmIOnRecord(
							mAmIOnContext, false, accumulator);
					if (wifiNet != null && wifiNet.getAccessType() == EnumAuthenticationMethod.X8021)
					{
						mActiveRecContext.authRecord = RecordContextBuilder.buildAuthRecord(
								mAuthContext, accumulator);
					}
					break;

				case CONNECTED_WALLED:
					Log.i(TAG, "connection walled");
					// With a Boolean extra the walled state is only logged and nothing is
					// recorded. Only walled events without extras finish the AmIOn record and
					// write active and session records.
					if (event.mExtras != null)
					{
						Boolean lostInternetConnectivity = (Boolean) event.mExtras;
						if (lostInternetConnectivity)
						{
						}
						break;
					}
					mAmIOnContext.type = "captiveportal";
					mAmIOnContext.result = 1;
					mAmIOnContext.endTimeStamp = DemeterUtil.getAmIOnTime(accumulator, false);
					mActiveRecContext.amionRecord = RecordContextBuilder.buildAmIOnRecord(
							mAmIOnContext, false, accumulator);
					createActiveRecord(accumulator, event.mCurrentSessionId, wifiNet);
					buildInitialSessionRecord(wifiNet, accumulator, event.mCurrentSessionId);
					break;

				case CONNECTED:
					// Connection source is recomputed here and replaces the value set when the
					// attempt began. An Integer extra becomes the connect reason.
					mStartRecordContext.connectionSource = DemeterUtil.getConnectionSource(connMode,
							wifiNet.isUserProbeEnabled());
					if (event.mExtras != null && event.mExtras instanceof Integer)
					{
						mStartRecordContext.connectReason = (Integer) event.mExtras;
					}
					// The accumulator's status code picks the AmIOn type. An unrecognised code
					// still sets result and end time on the context, but keeps any AmIOn record
					// built earlier. A null code skips this block entirely.
					String status = RecordContextBuilder.getConnStatusCode(accumulator);
					boolean addRecord = true;
					if (status != null)
					{
						if (status.equals(INHERITED_CONNECTION_CODE))
						{
							mAmIOnContext.type = "inherited";
						} else if (status.equals(PERSONAL_CONNECTION_CODE))
						{
							mAmIOnContext.type = "personal";
						} else if (status.equals(EAP_CONNECTION_SUCCESS))
						{
							mAmIOnContext.type = "8021x";
							mActiveRecContext.authRecord = RecordContextBuilder.buildAuthRecord(
									mAuthContext, accumulator);
						} else
						{
							addRecord = false;
						}
						mAmIOnContext.result = 1;
						mAmIOnContext.endTimeStamp = DemeterUtil.getAmIOnTime(accumulator, false);
						if (addRecord)
						{
							mActiveRecContext.amionRecord = RecordContextBuilder.buildAmIOnRecord(
									mAmIOnContext, false, accumulator);
						}
					}
					// The order is needed. The active record consumes and clears the scan and
					// speed lists, an upload is then attempted, and only then is the session
					// builder started with the now-empty scan list.
					createActiveRecord(accumulator, event.mCurrentSessionId, wifiNet);
					uploadRecords();
					buildInitialSessionRecord(wifiNet, accumulator, event.mCurrentSessionId);
					break;
				case LOGGING_IN:
					// A login attempt means the connectivity check found a captive portal. The
					// AmIOn record is built with true as its second argument, as in the probe
					// path.
					mAmIOnContext.type = "captiveportal";
					mAmIOnContext.result = 1;
					mAmIOnContext.endTimeStamp = DemeterUtil.getAmIOnTime(accumulator, false);
					mActiveRecContext.amionRecord = RecordContextBuilder.buildAmIOnRecord(
							mAmIOnContext, true, accumulator);
					break;

				case LOGIN_SUCCESS:
					mAuthContext.result = 1;
					mActiveRecContext.authRecord = RecordContextBuilder.buildAuthRecord(
							mAuthContext, accumulator);
					break;

				case LOGIN_FAILED:
					mAuthContext.result = 0;
					mActiveRecContext.authRecord = RecordContextBuilder.buildAuthRecord(
							mAuthContext, accumulator);
					// Only user and OS connections write the active record and start a session on
					// login failure. Other modes leave the contexts for later events.
					if (connMode == EnumConnectionMode.USER_CONN || connMode == EnumConnectionMode.OS_CONN)
					{
						createActiveRecord(accumulator, event.mCurrentSessionId, wifiNet);
						buildInitialSessionRecord(wifiNet, accumulator, event.mCurrentSessionId);
					}
					break;

				case AUTO_DISCONNECT:
				case USER_DISCONNECT:
					// The disconnect reason is taken only from an Integer extra. It goes into the
					// active context and, when a session is open, into the session builder.
					if (event.mExtras != null && event.mExtras instanceof Integer)
					{
						mActiveRecContext.disconnectReason = (Integer) event.mExtras;
						if (mSessionRecordBuilder != null)
						{
							mSessionRecordBuilder
									.addWiFiDisconnectReason((Integer) event.mExtras);
						}
					}
					break;

				case RE_LOGIN:
					// Re-login closes the current period the way DISCONNECTED does: it cancels
					// uploads, counts traffic, finalizes cell usage and any VPN record, then
					// writes a session or active record.
					if (mUploader != null)
					{
						mUploader.cancelUpload();
					}
					mDemeterUsageHelper.updateWifiTrafficCounter();
					performFinalCellRecordActions();
					performVpnActionEnd();

					if (mSessionRecordBuilder != null)
					{
						Log.i(TAG, "HopOn Bssid size ",
								wifiNet.getHopOnAccessPointList().size());
						// Hop-on access points are recorded before createSessionRecord, so they
						// are included; they are then cleared on the network.
						createHopOnApRecord(wifiNet);
						createSessionRecord(accumulator, event.mCurrentSessionId);
						wifiNet.clearHopOnAccessPoints();
						mSessionRecordBuilder = null;// reset to null
						// Unlike DISCONNECTED, the Wi-Fi counter is reset because a new attempt on
						// this network starts right below.
						mDemeterUsageHelper.resetWiFiCounter();
					} else
					{
						if (mCurrentRecordType == 2)
						{
							createActiveRecord(accumulator, event.mCurrentSessionId, wifiNet);
						}
					}
					// Starts a new active context with isNotReLogin false, so no inactive record
					// is forced, and the record type becomes 2 again.
					handleLinkConnectingAndIPObtainingState(event, wifiNet, false);

					break;

				case DISCONNECTED:
					if (mUploader != null)
					{
						mUploader.cancelUpload();
					}

					mDemeterUsageHelper.updateWifiTrafficCounter();
					performFinalCellRecordActions();
					performVpnActionEnd();
					if (mSessionRecordBuilder != null)
					{
						Log.i(TAG, "HopOn Bssid size ",
								wifiNet.getHopOnAccessPointList().size());
						createHopOnApRecord(wifiNet);
						createSessionRecord(accumulator, event.mCurrentSessionId);
						wifiNet.clearHopOnAccessPoints();
						mSessionRecordBuilder = null;// reset to null
					} else
					{
						if (mCurrentRecordType == 2)
						{
							createActiveRecord(accumulator, event.mCurrentSessionId, wifiNet);
						}
					}
					// After any Wi-Fi disconnect the manager goes back to collecting inactive
					// data.
					mCurrentRecordType = 14;
					break;

				default:
					break;
				}
			} else if (netType == EnumOMNetworkType.MDS)
			{
				switch (connectionStatus)
				{
				case CONNECTED:
					// A cellular connect cancels a running upload and sets the flag that routes
					// speed records to prefs.
					if (mUploader != null)
					{
						mUploader.cancelUpload();
					}
					mIsCellularConnected = true;
					break;
				case DISCONNECTED:
					mIsCellularConnected = false;
					// A cellular disconnect clears the flag and moves its usage into the stored
					// cell usage list.
					performFinalCellRecordActions();
					break;
				default:
					break;

				}
			}
		}
	}

	/**
	 * Called on Wi-Fi link connecting. It ends an open cellular period so its usage is stored
	 * before Wi-Fi records begin, and does nothing when cellular is not flagged.
	 */
	private void endExistingCellRecords()
	{
		if (mIsCellularConnected)
		{
			performFinalCellRecordActions();
			mIsCellularConnected = false;
			
		}
	}

	/***
	 * Cell usage counter update and dumping data into shared pref. when a cell
	 * connection ends.
	 */
	private void performFinalCellRecordActions()
	{
		// The counter is updated before the record is built, so the latest traffic is included.
		// The current snapshot is cleared after the append, so initialize and
		// createPendingSessionRecord do not count it again. The counter is reset last.
		mDemeterUsageHelper.updateCellTrafficCounter();
		CellUsageRecord cellUsageRecord = RecordContextBuilder.buildCellUsageRecord(mContext,
				mDemeterUsageHelper);
		DemeterPrefs.addCellUsageRecord(mContext, cellUsageRecord);
		DemeterPrefs.clearCurrentCellRecord(mContext);
		mDemeterUsageHelper.resetCellCounter();
	}

	/***
	 * Generate an event to update the Cell usage counter.
	 * 
	 */
	private void postDelayedCounterIncrementEvent()
	{
		// Each handled counter event schedules the next, giving one usage update every 5 * 60 *
		// 1000 = 300,000 ms from initialize on.
		postDelayedEvent(new UsageCounterIncrementEvent(), USAGE_COUNTER_INCREMENT_INTERVAL);
	}

	/**
	 * Carries no data; its arrival alone triggers onCounterIncrementEvent.
	 */
	private class UsageCounterIncrementEvent extends AbstractEvent
	{

		public UsageCounterIncrementEvent()
		{
			super("UsageCounterIncrementEvent");
		}

	}

	/***
	 * Time to update the counters and save in shared pref. Update the cell
	 * usage data both inactive and incremental session records.
	 * 
	 * @param ev
	 */
	private void onCounterIncrementEvent(UsageCounterIncrementEvent ev)
	{
		// The cell snapshot in prefs is overwritten on each tick. It joins the stored list only
		// when initialize or updateCellUsageData appends it; performFinalCellRecordActions clears
		// it after storing a fresh record.
		mDemeterUsageHelper.updateCellTrafficCounter();
		// Add into a temp shared pref.
		DemeterPrefs.addCurrentCellUsageRecord(mContext,
				RecordContextBuilder.buildCellUsageRecord(mContext, mDemeterUsageHelper));
		if (mCurrentRecordType == 30)
		{
			// Update the Wi-Fi counters.
			// this is a session record with WiFi usage
			// Update the SessionRecord object with new data.
			mDemeterUsageHelper.updateWifiTrafficCounter();
			// Only in session type 30 are the Wi-Fi counters updated and the session snapshot in
			// prefs refreshed.
			buildIncrementalSessionRecord();
		}
		postDelayedCounterIncrementEvent();
	}

	
	/**
	 * With isNotReLogin true, a forced inactive record first writes pending scans and all stored
	 * cell usage, ignoring the 4-hour interval. A fresh ActiveRecordContext then gets start time,
	 * connection source, active network and decision source. Its scan list comes from
	 * getNetworkRecordList, or is just the active network when that list is null or empty.
	 */
	private void handleLinkConnectingAndIPObtainingState(ConnectionEvent event, WiFiNetwork wifiNet, boolean isNotReLogin)
	{		
		if (isNotReLogin)
			createInActiveRecord(event.mCurrentSessionId,true);
		
		EnumConnectionMode connMode = event.mConnectionMode;
		OMAccumulator accumulator = event.mAccumulator;
		mCurrentRecordType = 2;	
		String authType = "";
		String connSource = DemeterUtil.getConnectionSource(connMode, wifiNet.isUserProbeEnabled());
		long timeStamp = DemeterUtil.getConnectionStartTime(accumulator);
		// Auth type stays empty when the network has no mNwRec.
		if (wifiNet.mNwRec != null)
		{
			authType = DemeterUtil.getAuthType(wifiNet.mNwRec.getAuthMethod());
		}
		mActiveRecContext = new RecordContextBuilder.ActiveRecordContext();
		mStartRecordContext = mActiveRecContext.new StartContext();
		mStartRecordContext.timeStamp = timeStamp;
		mStartRecordContext.connectionSource = connSource;
		mStartRecordContext.activeNetworkRecord = RecordContextBuilder.buildNetworkRecord(wifiNet,
				accumulator);
		List<NetworkRecord> networkRecordList = RecordContextBuilder
				.getNetworkRecordList(mContext);
		if (networkRecordList == null || networkRecordList.size() == 0)
		{
			networkRecordList = new ArrayList<NetworkRecord>();
			networkRecordList.add(mStartRecordContext.activeNetworkRecord);
		}
		ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(networkRecordList);
		mStartRecordContext.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord,
				mGeoRecord, mMobileRecord, mActivityRecognitionRecord);
		mStartRecordContext.deviceRecord = mDeviceRecord;
		mStartRecordContext.authType = authType;
		mStartRecordContext.decisionSource = getDecisionSource(wifiNet);

		// The association context is recreated with the same start time. RECEIVED_IP or a failure
		// state completes it.
		mAssocContext = mActiveRecContext.new AssociateContext();
		mAssocContext.startTimeStamp = timeStamp;	
	}
	
	/**
	 * Creates one AccessPointRecord per hop-on access point, each with the network's SSID.
	 * Frequency goes through Double.toString, so 2412 becomes "2412.0".
	 */
	private void createHopOnApRecord(WiFiNetwork wifiNet) 
	{
		AccessPointRecord.Builder accessPointRecordBuilder;
		for(WiFiNetwork.AccessPoint apRecord : wifiNet.getHopOnAccessPointList())
		{
			accessPointRecordBuilder = new AccessPointRecord.Builder();
			accessPointRecordBuilder.addSSID(wifiNet.getSSID()); 
			accessPointRecordBuilder.addBSSID(apRecord.getBssid());
			accessPointRecordBuilder.addFrequency(Double.toString(apRecord.getFrequency())); 
			accessPointRecordBuilder.addSignalStrength(apRecord.getSignalLevel());
			mAPRecordList.add(accessPointRecordBuilder.build());
		}
	}
	
	/**
	 * Returns 0 when Themis data came from DNS or REST and 1 when it came from cache. It returns 2
	 * for a directory network that is not Themis-defined, and -1 otherwise, including a Themis
	 * network with any other source.
	 */
	private int getDecisionSource(WiFiNetwork wifiNet)
	{
		int decisionSource = -1;
		if (wifiNet.isThemisDefinedNetwork())
		{
			ThemisAPResponse.Source themisSource = wifiNet.getThemisDataSource();
			if (themisSource == ThemisAPResponse.Source.DNS
					|| themisSource == ThemisAPResponse.Source.REST)
			{
				decisionSource = 0;
			}
			else if (themisSource == ThemisAPResponse.Source.CACHE)
			{
				decisionSource = 1;
			}
		} else if (wifiNet.isDirectoryNetwork())
		{
			decisionSource = 2;
		}
		
		return decisionSource;
	}
	
	/**
	 * The new location arrives later through LocationEventReceiver and onLocationEvent, not as a
	 * return value.
	 */
	private void requestLocationUpdate()
	{
		OMLocationRequestEvent locationRequestEvent = new OMLocationRequestEvent(0, 0,
				true);
		locationRequestEvent.setForceUpdate(true);
		EventCenter.getInstance().broadcast(locationRequestEvent);

	}

	/**
	 * Pending perceptron networks are flushed first. The start record is then built with the
	 * session id and a recomputed decision source, and copies of the scan and speed lists are
	 * attached. Copies are needed because both lists are cleared right after, even when
	 * buildActiveRecord returns null and no file is written.
	 */
	private void createActiveRecord(OMAccumulator accumulator, String sessionId,
			WiFiNetwork wifiNetwork)
	{
		Log.v(TAG, "createActiveRecord");
		recordCurrentCacheWiFiNetworks();
		mStartRecordContext.baseSesionId = sessionId;
		mStartRecordContext.decisionSource = getDecisionSource(wifiNetwork);
		mActiveRecContext.startRecord = RecordContextBuilder
				.buildActiveStartRecord(mStartRecordContext);
		mActiveRecContext.scanRecordList = new ArrayList<ScanRecord>(mScanRecordList);
		mActiveRecContext.speedRecordList = new ArrayList<SpeedRecord>(mSpeedRecords);

		mActiveRecContext.geoRecord = mGeoRecord;
		mActiveRecContext.endTimeStamp = DemeterUtil.getConnectionEndTime(accumulator);
		ActiveRecord activeRecord = RecordContextBuilder.buildActiveRecord(mActiveRecContext);
		if (activeRecord != null)
		{
			String payload = activeRecord.toEncoded(RECORD_ACTIVE);
			mDemeterRecorder.createRecordFile(mContext, RECORD_ACTIVE, payload, sessionId);
		}
		mScanRecordList.clear();
		mSpeedRecords.clear();
	}

	/**
	 * Used for Themis probes. The caller supplies a complete context, so start, association, AmIOn
	 * and auth data come from it. Only scans, speeds and geo are added here, and the shared lists
	 * are cleared in the same way.
	 */
	private void createActiveRecord(RecordContextBuilder.ActiveRecordContext activeRecordContext,
			String sessionId)
	{
		Log.v(TAG, "createActiveRecord for Probe");
		recordCurrentCacheWiFiNetworks();
		activeRecordContext.scanRecordList = new ArrayList<ScanRecord>(mScanRecordList);
		activeRecordContext.speedRecordList = new ArrayList<SpeedRecord>(mSpeedRecords);
		activeRecordContext.geoRecord = mGeoRecord;
		ActiveRecord activeRecord = RecordContextBuilder.buildActiveRecord(activeRecordContext);
		if (activeRecord != null)
		{
			String payload = activeRecord.toEncoded(RECORD_ACTIVE);
			mDemeterRecorder.createRecordFile(mContext, RECORD_ACTIVE, payload, sessionId);
		}
		mScanRecordList.clear();
		mSpeedRecords.clear();
	}

	/***
	 * 
	 * @param sessionId
	 *            - Inactive records generally have sessionId's of active
	 *            records.
	 * @param forceDumpData
	 */
	private void createInActiveRecord(String sessionId, boolean forceDumpData)
	{
		// No file is written when there are no scans, unless forced with stored cell usage
		// present. Examples: 3 scans, not forced, gives a record. No scans, forced, with 2 stored
		// cell records gives a usage-only record. No scans, forced, with none stored gives
		// nothing. sessionId goes straight to createRecordFile.
		List<CellUsageRecord> cellUsageRecordList = DemeterPrefs.getCellUsageRecords(mContext);
		if (mScanRecordList.isEmpty() && (!forceDumpData || cellUsageRecordList == null || cellUsageRecordList.size() <= 0))
			return;
		
		InActiveRecord.Builder builder = (InActiveRecord.Builder) RecordFactory
				.createBuilder(14);
		if (!mScanRecordList.isEmpty())
		{
			builder.addScanRecords(new ArrayList<ScanRecord>(mScanRecordList));
		}
		// Rating, stored speeds, cell usage and VPN records are each read from prefs. Each is
		// cleared there only when present.
		updateCellularRating(builder);
		builder.addDeviceRecord(mDeviceRecord);
		updateInactiveSpeedRecords(builder, mSpeedRecords);
		clearScanRecordList();
		mSpeedRecords.clear();
		updateCellUsageData(builder, forceDumpData, cellUsageRecordList);
		updateVpnData(builder);
		InActiveRecord inActiveRecord = builder.build();
		String payload = inActiveRecord.toEncoded(RECORD_INACTIVE);
		mDemeterRecorder.createRecordFile(mContext, RECORD_INACTIVE, payload, sessionId);
	}

	/**
	 * Attaches and clears the stored VPN records. The in-progress VPN snapshot in prefs is left
	 * untouched.
	 */
	private void updateVpnData(InActiveRecord.Builder builder)
	{
		List<VpnRecord> vpnRecordList = DemeterPrefs.getVpnRecords(mContext);
		if (vpnRecordList != null && vpnRecordList.size() > 0)
		{
			builder.addVpnRecords(vpnRecordList);
			DemeterPrefs.clearVpnRecords(mContext);
		}		
	}

	/***
	 * add the speed records into inactive record
	 * @param builder
	 * @param newSpeedRecordList
	 */
	private void updateInactiveSpeedRecords(InActiveRecord.Builder builder,
			List<SpeedRecord> newSpeedRecordList)
	{
		// The in-memory list is copied, so clearing mSpeedRecords afterwards leaves the builder's
		// list intact. Stored records are appended after it and cleared from prefs only when some
		// existed.
		List<SpeedRecord> speedRecordArrayList = new ArrayList<SpeedRecord>();
		if (newSpeedRecordList != null && newSpeedRecordList.size() > 0)
		{
			speedRecordArrayList = new ArrayList<SpeedRecord>(newSpeedRecordList);
		}
			
		List<SpeedRecord> storedSpeedRecords = DemeterPrefs.getInActiveSpeedRecords(mContext);
		if (storedSpeedRecords != null && storedSpeedRecords.size() > 0)
		{
			speedRecordArrayList.addAll(storedSpeedRecords);
			DemeterPrefs.clearInactiveSpeedRecords(mContext);
		}

		if (speedRecordArrayList.size() > 0)
		{
			builder.addSpeedRecords(speedRecordArrayList);
		}		
	}

	private void updateCellularRating(InActiveRecord.Builder builder)
	{
		// -1 means no cellular rating is stored. A stored rating is attached once and then
		// cleared.
		int rating = DemeterPrefs.getCellularRating(mContext);
		if (rating != -1)
		{
			builder.addRating(rating);
			DemeterPrefs.clearCurrentCellularRating(mContext);
		}
	}

	/***
	 * Process the previous cellular usage data
	 * @param builder
	 * @param isConnectionDump
	 * @param cellUsageRecords
	 */
	private void updateCellUsageData(InActiveRecord.Builder builder, boolean isConnectionDump,
			List<CellUsageRecord> cellUsageRecords)
	{
		// Cell usage goes in when forced by a connection or when canDumpCellData allows it. The
		// current snapshot is appended to the stored list, both are cleared, and the dump time is
		// recorded. A null stored list skips all of this even when a current snapshot exists.
		if ((isConnectionDump || canDumpCellData()) && cellUsageRecords != null)
		{
			CellUsageRecord lastCellRecord = DemeterPrefs.getCurrentCellRecord(mContext);
			if (lastCellRecord != null)
			{
				cellUsageRecords.add(lastCellRecord);
				DemeterPrefs.clearCurrentCellRecord(mContext);
				mDemeterUsageHelper.resetCellCounter();
			}
			builder.addUsageRecords(cellUsageRecords);
			DemeterPrefs.clearCellUsageRecords(mContext);
			mLastUsageRecordDump = System.currentTimeMillis();
		}
	}

	/**
	 * A last-dump time of 0 means no dump yet and returns true. After a dump at time T, a
	 * non-forced dump needs now minus T above 14,400,000 ms. Exactly 4 hours later returns false;
	 * one millisecond more returns true.
	 */
	private boolean canDumpCellData()
	{  
		boolean ret = false;
		if (mLastUsageRecordDump == 0)
		{
			ret = true;
		} else
		{
			long currentTime = System.currentTimeMillis();
			// interval of 4 hours.
			if (currentTime - mLastUsageRecordDump > USAGE_DUMP_INTERVAL)
				ret = true;
		}
		return ret;
	}

	/**
	 * Starts the session after a connect. The builder is kept in mSessionRecordBuilder, the type
	 * switches to 30, and a first snapshot is saved with updateSessionRecord. The start time is
	 * the accumulator's connection end time. The builder receives mScanRecordList itself, not a
	 * copy.
	 */
	private void buildInitialSessionRecord(WiFiNetwork wifiNet, OMAccumulator accumulator,
			String sessionId)
	{
		mSessionRecordBuilder = (SessionRecord.Builder) RecordFactory
				.createBuilder(30);
		// Update the WiFi usage counter.
		mDemeterUsageHelper.updateWifiTrafficCounter();
		mCurrentRecordType = 30;
		long startSessionTime = DemeterUtil.getConnectionEndTime(accumulator);
		NetworkRecord networkRecord = RecordContextBuilder
				.buildNetworkRecord(wifiNet, accumulator);
		mSessionRecordBuilder.addStartTimeStamp(startSessionTime);
		mSessionRecordBuilder.addNetworkRecord(networkRecord);
		mSessionRecordBuilder.addBaseSessionId(sessionId);
		mSessionRecordBuilder.addDeviceRecord(mDeviceRecord);
		mSessionRecordBuilder.addGeoRecord(mGeoRecord);

		long endtime = System.currentTimeMillis();
		mSessionRecordBuilder.addEndTimeStamp(endtime);

		mSessionRecordBuilder.addScanRecords(mScanRecordList)
				.addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(mDemeterUsageHelper))
				.addEndTimeStamp(endtime);

		SessionRecord sessionRecord = mSessionRecordBuilder.build();
		if (sessionRecord != null)
			DemeterPrefs.updateSessionRecord(mContext, sessionRecord);

	}

	/**
	 * Called from the usage tick while in type 30; without a builder it does nothing. The builder
	 * is updated in place, so each snapshot saved to prefs carries the latest end time, usage,
	 * scans, speeds, rating, device and geo data.
	 */
	private void buildIncrementalSessionRecord()
	{

		if (mSessionRecordBuilder != null)
		{
			// Update session record builder and then re build into shared pref
			long endtime = System.currentTimeMillis();
			mSessionRecordBuilder.addEndTimeStamp(endtime);
			mSessionRecordBuilder.addSpeedRecords(mSpeedRecords);
			mSessionRecordBuilder
					.addScanRecords(mScanRecordList)
					.addWiFiUsageRecord(
							RecordContextBuilder.buildWifiUsageRecord(mDemeterUsageHelper))
					.addEndTimeStamp(endtime);
			if (mRatingRecord != null)
			{
				mSessionRecordBuilder.addRating(mRatingRecord.rating);
			}
			mSessionRecordBuilder.addDeviceRecord(mDeviceRecord);
			mSessionRecordBuilder.addGeoRecord(mGeoRecord);

			SessionRecord sessionRecord = mSessionRecordBuilder.build();
			if (sessionRecord != null)
			{
				DemeterPrefs.updateSessionRecord(mContext, sessionRecord);
			}
		}
	}

	/***
	 * Possible Pending Session records that we can create due to previous premature crashes.
	 * 
	 */
	private void createPendingSessionRecord()
	{
		// Runs on every Wi-Fi link connecting. The merged cell usage and merged VPN records are
		// handed to DemeterPrefs.getSessionRecord. When it returns a record, that record is
		// encoded and written. Reading a stored cell list also updates mLastUsageRecordDump, even
		// when no session results.
		List<CellUsageRecord> cellUsageRecords = getPendingCellUsageRecords();
		List<VpnRecord> vpnRecordList = getPendingVpnRecords();		
		SessionRecord sessionRecord = DemeterPrefs.getSessionRecord(mContext, cellUsageRecords, vpnRecordList);
        
		if (sessionRecord != null)
		{
			// Once a pending session is written, its VPN data, cell usage and the stored session
			// are cleared so they are not written again. The session id is not available here, so
			// null is passed.
			DemeterPrefs.clearCurrentVpnRecord(mContext);
			DemeterPrefs.clearVpnRecords(mContext);
			DemeterPrefs.clearPendingSessionRecord(mContext);
			DemeterPrefs.clearCellUsageRecords(mContext);
			DemeterPrefs.clearCurrentCellRecord(mContext);
			mDemeterUsageHelper.resetCellCounter();
			String payload = sessionRecord.toEncoded(RECORD_SESSION);
			mDemeterRecorder.createRecordFile(mContext, RECORD_SESSION, payload, null);
		}
	}

	/**
	 * Merges the stored VPN list with the in-progress record. It returns null when neither exists,
	 * and a one-element list when only the in-progress record exists; a stored list is extended in
	 * place.
	 */
	private List<VpnRecord> getPendingVpnRecords()
	{
		List<VpnRecord> vpnRecordList = DemeterPrefs.getVpnRecords(mContext);
		VpnRecord lastVpnRecord = DemeterPrefs.getCurrentVpnRecord(mContext);
		if (vpnRecordList != null)
		{
			if (lastVpnRecord != null)
			{
				vpnRecordList.add(lastVpnRecord);
			} 
		}else if (lastVpnRecord != null)
		{
			vpnRecordList = new ArrayList<VpnRecord>();
			vpnRecordList.add(lastVpnRecord);
		}
		return vpnRecordList;
	}
    /***
     * From a possible cellular crash, get any pending cellular records.
     * @return
     */
	private List<CellUsageRecord> getPendingCellUsageRecords()
	{
		// Same merge for cell usage. Finding a stored list also sets mLastUsageRecordDump to now,
		// which holds off the next non-forced dump for 4 hours even if the caller then writes
		// nothing.
		List<CellUsageRecord> cellUsageRecords = DemeterPrefs.getCellUsageRecords(mContext);
		CellUsageRecord lastCellRecord = DemeterPrefs.getCurrentCellRecord(mContext);
		if (cellUsageRecords != null)
		{
			if (lastCellRecord != null)
			{
				cellUsageRecords.add(lastCellRecord);
			}
			mLastUsageRecordDump = System.currentTimeMillis();
		} else if (lastCellRecord != null)
		{
			cellUsageRecords = new ArrayList<CellUsageRecord>();
			cellUsageRecords.add(lastCellRecord);
		}
		return cellUsageRecords;
	}

	/**
	 * Requires mSessionRecordBuilder to be non-null, which both callers check. A Wi-Fi rating is
	 * consumed (-1 when none) and the perceptron cache is flushed. Scans, speeds and hop-on APs
	 * are copied in and cleared, and the end time is the accumulator's disconnect time.
	 */
	private void createSessionRecord(OMAccumulator accumulator, String sessionId)
	{
		long endtime = DemeterUtil.getDisconnectEndTime(accumulator);
		int rating = -1;
		if (mRatingRecord != null)
			rating = mRatingRecord.rating;
		mRatingRecord = null;
		recordCurrentCacheWiFiNetworks();
		mSessionRecordBuilder.addRating(rating).addScanRecords(new ArrayList<ScanRecord>(mScanRecordList))
				.addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(mDemeterUsageHelper))
				.addSpeedRecords(new ArrayList<SpeedRecord>(mSpeedRecords)).addAPRecords(new ArrayList<AccessPointRecord>(mAPRecordList)).addEndTimeStamp(endtime);
		mSpeedRecords.clear();
		mScanRecordList.clear();
		mAPRecordList.clear();

		// The pending list includes the current snapshot, so the stored list, the snapshot and the
		// counter are cleared together once attached.
		List<CellUsageRecord> cellUsageRecords = getPendingCellUsageRecords();
		if (cellUsageRecords != null && cellUsageRecords.size() > 0)
		{
			mSessionRecordBuilder.addCellUsageRecord(cellUsageRecords);
			DemeterPrefs.clearCellUsageRecords(mContext);
			DemeterPrefs.clearCurrentCellRecord(mContext);
			mDemeterUsageHelper.resetCellCounter();
		}
		// Only stored VPN records are read here. Both callers run performVpnActionEnd first, which
		// moves an active VPN session into that stored list.
		List<VpnRecord> pendingVpnRecords = DemeterPrefs.getVpnRecords(mContext);
		if (pendingVpnRecords != null && pendingVpnRecords.size() > 0)
		{
			mSessionRecordBuilder.addVpnRecord(pendingVpnRecords);
			DemeterPrefs.clearVpnRecords(mContext);
		}

		mSessionRecordBuilder.addDeviceRecord(mDeviceRecord);
		mSessionRecordBuilder.addGeoRecord(mGeoRecord);

		// Clear out any pending session record since the final one is written now
		DemeterPrefs.clearPendingSessionRecord(mContext);

		SessionRecord sessionRecord = mSessionRecordBuilder.build();
		if (sessionRecord != null)
		{
			String payload = sessionRecord.toEncoded(RECORD_SESSION);
			mDemeterRecorder.createRecordFile(mContext, RECORD_SESSION, payload, sessionId);
		}
	}

	/***
	 * Get device record for the reporting.
	 * @return
	 */
	private DeviceRecord getDeviceRecord()
	{
		// Gathers device id, locale, OS release, profile, carrier, app and active preference
		// profile data into a DeviceRecordContext, then builds through the shared
		// mDeviceRecordBuilder.
		String deviceId = DeviceInfo.getSecuredDeviceId(mContext);
		String locale = Locale.getDefault().toString();
		String releaseVer = DeviceInfo.getAndroidRelease();
		Config cfg = Config.getInstance(mContext);
		String profileId = cfg.getProfileID();
		String profileVersion = cfg.getProfileVersion();
		// Example: profile version "3" becomes "V3" and "12" becomes "V12", because %1s only sets
		// a minimum width. Null or empty gives "V0".
		if (!StringUtil.isNullOrEmpty(profileVersion))
		{
			profileVersion = String.format("V%1s", profileVersion);
		} else
		{
			profileVersion = "V0";
		}
		String networkName = null;
		String carrierNumber = null;
		TelephonyManager manager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Carrier name and number stay null when no TelephonyManager is available.
		if (manager != null)
		{
			networkName = manager.getNetworkOperatorName();
			carrierNumber = manager.getSimOperator();
		}
		RecordContextBuilder.DeviceRecordContext deviceRecContext = new RecordContextBuilder.DeviceRecordContext();
		deviceRecContext.deviceId = deviceId;
		deviceRecContext.productName = mAppName;
		deviceRecContext.productVersion = mAppVersionName;
		deviceRecContext.locale = locale;
		deviceRecContext.osVer = releaseVer;
		deviceRecContext.profileId = profileId;
		deviceRecContext.profileVersion = profileVersion;
		deviceRecContext.networkName = networkName;
		deviceRecContext.mobCarrierNum = carrierNumber;
		deviceRecContext.mManufacturerName = Build.MANUFACTURER;
		deviceRecContext.mModelName = Build.MODEL;
		deviceRecContext.sdkVersion = "1.7.1.141";
		deviceRecContext.applicationId = mPackageName;

		try
		{
			ISMCPreferenceProfileManager smcPrefProfileMgr = SolleVel
					.getSMCPreferenceProfileManager();
			// Preference profile fields are filled only when a manager and an active profile
			// exist. An SMCException is logged and the record is built without them.
			if (smcPrefProfileMgr != null)
			{
				ISMCPreferenceProfile smcPrefProfile = smcPrefProfileMgr.getActive();
				if (smcPrefProfile != null)
				{
					deviceRecContext.preferenceProfileId = smcPrefProfile.getID();
					deviceRecContext.preferenceProfileName = smcPrefProfile.getName();
					PreferenceProfile prefProfile = (PreferenceProfile) smcPrefProfile;

					deviceRecContext.preferenceProfileType = prefProfile.getStrType();
				}
			}

		} catch (SMCException e)
		{
			Log.e(TAG, "SMCException:", e.getMessage());
		}
		return RecordContextBuilder.buildDeviceRecord(mDeviceRecordBuilder, deviceRecContext);

	}

	/**
	 * Handles every event posted by this class by its concrete type and ignores other types.
	 * Exceptions from a handler are caught and logged, so only that event is lost and later events
	 * are still processed.
	 */
	@Override
	protected void onEvent(iPassHandlerThread.AbstractEvent evt)
	{
		if (evt != null)
		{
			try
			{
				Log.v(TAG, "onEvent:", evt.getName());
				// this will process the events
				if (evt instanceof ConnectionEvent)
				{
					onConnectionEvents((ConnectionEvent) evt);
				} else if (evt instanceof LocationEvent)
				{
					onLocationEvent((LocationEvent) evt);
				} else if (evt instanceof LocaleEvent)
				{
					onLocaleEvent((LocaleEvent) evt);
				} else if (evt instanceof ProvisionEvent)
				{
					onProvisionEvent((ProvisionEvent) evt);
				} else if (evt instanceof SpeedTestEvent)
				{
					onSpeedTestEvent((SpeedTestEvent) evt);
				} else if (evt instanceof UsageCounterIncrementEvent)
				{
					onCounterIncrementEvent((UsageCounterIncrementEvent) evt);
				} else if (evt instanceof VpnActionEvent)
				{
					onVpnActionEvent((VpnActionEvent) evt);
				} else if (evt instanceof DemeterPerceptronEvent)
				{
					onPerceptronEvent((DemeterPerceptronEvent) evt);
				}
			} catch (Exception ex)
			{
				Log.e(TAG, "Exception:", ex.getMessage());
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	}

	/**
	 * Only the language on the shared builder changes; every other field stays as last set on it.
	 */
	private void onLocaleEvent(LocaleEvent event)
	{
		synchronized (this)
		{
			mDeviceRecordBuilder.addLanguage(event.mLocale);
			mDeviceRecord = mDeviceRecordBuilder.build();
		}
	}

	/**
	 * Filled by UserRatingEventReceiver. The default -1 matches the value createSessionRecord uses
	 * for no rating.
	 */
	private class RatingRecord
	{
		private int rating = -1;
		private EnumOMNetworkType networkType;
		private String ssid;
		private String bssid;

		RatingRecord(EnumOMNetworkType type, int star)
		{
			this.networkType = type;
			this.rating = star;
		}
	}

	public void setDemeterMode(boolean promiscuous)
	{
		mIsPromiscuous = promiscuous;
	}

	public boolean isPromiscuousMode()
	{
		return mIsPromiscuous;
	}

	/**
	 * Runs under the instance lock directly, without postEvent. Wi-Fi ratings stay in memory for
	 * the session. Any other network type replaces the stored cellular rating in prefs for the
	 * next inactive record and clears the field. Events without a network type are ignored.
	 */
	private class UserRatingEventReceiver extends OMEventReceiver<UserRatingEvent>
	{
		@Override
		public void onEvent(UserRatingEvent event)
		{
			synchronized (DemeterManager.this)
			{
				Log.i(TAG, "onRatingEvent");
				if (event != null && event.getNetworkType() != null)
				{
					mRatingRecord = new RatingRecord(event.getNetworkType(),
							event.getRating());
					if (mRatingRecord.networkType == EnumOMNetworkType.WIFI)
					{
						mRatingRecord.ssid = event.getSsid();
						mRatingRecord.bssid = event.getBssid();
					} else
					{
						DemeterPrefs.clearCurrentCellularRating(mContext);
						DemeterPrefs.addCellularRating(mContext, mRatingRecord.rating);
						mRatingRecord = null;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the device record only when an active preference profile exists; getDeviceRecord
	 * then reads that profile again itself. The instance lock is held only for the rebuild.
	 */
	private class PreferenceProfileChangeReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent>
	{
		@Override
		public void onEvent(OMPreferenceProfileChangeEvent event)
		{
			try
			{
				ISMCPreferenceProfileManager smcPrefProfileMgr = SolleVel
						.getSMCPreferenceProfileManager();
				if (smcPrefProfileMgr != null)
				{
					ISMCPreferenceProfile smcPrefProfile = smcPrefProfileMgr.getActive();
					if (smcPrefProfile != null)
					{
						synchronized (DemeterManager.this)
						{
							mDeviceRecord = getDeviceRecord();
						}
					}
				}
			} catch (SMCException e)
			{
				Log.w(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
			}
		}
	}

	/**
	 * Called on Wi-Fi CONNECTED after the active record is written. The last upload time is stored
	 * as the thread starts, so the one-hour wait counts from the start of each attempt.
	 */
	private void uploadRecords()
	{
		if (hasUploadTimeElapsed() == true)
		{
			if (mUploadThread == null || !mUploadThread.isAlive())
			{
				mUploadThread = new iPassThread(new Runnable()
				{
					@Override
					public void run()
					{
						ApplicationPrefs.getInstance(mContext).setLastDemeterUploadTime(
								System.currentTimeMillis());
						mUploader.uploadRecords("Demeter", "Queued/Records");
					}
				}, "OM.demeter.uploadThread");
				mUploadThread.start();
				Log.i(TAG, "uploadRecords");
			}
		}
	}

	/**
	 * Activation state 2 skips the throttle and always allows an upload. Otherwise more than
	 * 3,600,000 ms must have passed since the last upload: 59 minutes gives false, 61 minutes
	 * gives true.
	 */
	private boolean hasUploadTimeElapsed()
	{
		boolean timesUp = true;
		int appActivationState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();

		if (appActivationState != 2)
		{
			long lastUploadTime = ApplicationPrefs.getInstance(mContext).getLastDemeterUploadTime();
			long now = System.currentTimeMillis();
			if (now - lastUploadTime <= 60 * 60 * 1000)
			{
				timesUp = false;
			}
		}
		return timesUp;
	}

	/***
	 * Used to store the last known location update for promiscuous record.
	 * @param lat
	 * @param lon
	 */
	public void setLastKnownLocation(double lat, double lon)
	{
		// Writes into the Location created in initialize. getLastKnownLocation returns this same
		// object, so callers see later updates.
		mLocation.setLatitude(lat);
		mLocation.setLongitude(lon);
	}

	/***
	 * 
	 * @return - used for the promiscuous record for last latitude.
	 */
	public Location getLastKnownLocation()
	{
		return mLocation;
	}

	/***
	 * Set the promiscuous start time for the promiscuous mode.
	 */
	public void setPromiscuousStartTime()
	{
		// Pattern gives year/month/day with 24-hour time. Locale.US keeps the formatting
		// independent of the device locale.
		SimpleDateFormat sdf_time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		Calendar c_now = Calendar.getInstance();
		mTimeStamp = sdf_time.format(c_now.getTime());
	}
    /***
     * 
     * @return-  promiscuous start time.
     */
	public String getPromiscuousStartTime()
	{
		return mTimeStamp;
	}
    /***
     * Set the promiscuous start location lat / lon.
     */
	public void setPromiscuousStartLocation()
	{
		// Copies the coordinates into a separate Location, so later location events do not move
		// the start location.
		if (mLocation != null)
		{
			mPromiscuousLoc.setLatitude(mLocation.getLatitude());
			mPromiscuousLoc.setLongitude(mLocation.getLongitude());
		}
	}

	
	/***
	 * Get the promiscuous start location.
	 * @return
	 */
	public Location getPromiscuousStartLoc()
	{
		return mPromiscuousLoc;
	}

	/**
	 * Builds a new activity record on each update, with one motion record per probable activity
	 * and each confidence ranked through DemeterUtil. The moving flag comes from
	 * ActivityDetectionUtil, not from the event. Scan records built afterwards carry the result.
	 */
	private class ActivityReceiver extends OMEventReceiver<OMActivityUpdateEvent>
	{
		@Override
		public void onEvent(OMActivityUpdateEvent event)
		{
			synchronized (DemeterManager.this)
			{
				MotionActivityRecord motionActivityRecord;
				List<OMDetectedActivity> omActivities = event.getProbableActivities();
				boolean isMoving = ActivityDetectionUtil.isMoving();

				mActivityRecognitionRecordBuilder = new ActivityRecognitionRecord.Builder();
				mActivityRecognitionRecordBuilder = mActivityRecognitionRecordBuilder
						.addMoving(isMoving);
				for (int i = 0; i < omActivities.size(); i++)
				{
					MotionActivityRecord.Builder motionActivityRecordBuilder = new MotionActivityRecord.Builder();
					OMDetectedActivity omactivity = omActivities.get(i);
					EnumActivityType activityType = omactivity.getActivityType();
					int detectedActivity = DemeterUtil.getDetectedActivity(activityType);
					int confidence = DemeterUtil.getActivityRank(omactivity.getConfidence());
					motionActivityRecord = motionActivityRecordBuilder.addConfidence(confidence)
							.addDetectedActivity(detectedActivity).build();
					mActivityRecognitionRecordBuilder.addRecord(motionActivityRecord);
				}
				mActivityRecognitionRecordBuilder.addTimeStamp(event.getDetectionTime());
				// The end stamp uses the event's elapsed-real-time value, while the start stamp
				// uses its detection time.
				mActivityRecognitionRecordBuilder.addEndTimeStamp(event.getElapsedRealTimeMillis());
				mActivityRecognitionRecord = mActivityRecognitionRecordBuilder.build();
			}
		}
	}

	/**
	 * For a SUCCESSFUL probe, builds a complete active record from the probe's accumulator using
	 * fresh contexts, so the connection contexts stay untouched. Other completion types are
	 * ignored. Pending scans and speed records are still attached and cleared through
	 * createActiveRecord.
	 */
	private class ThemisProbeDoneEventReceiver extends OMEventReceiver<OMThemisProbeEvent>
	{
		@Override
		public void onEvent(OMThemisProbeEvent event)
		{
			synchronized (DemeterManager.this)
			{
				try
				{
					if (event == null)
						return;
					OMThemisProbeEvent.ProbeCompletionType completionType = event
							.getCompletionType();
					if (completionType == OMThemisProbeEvent.ProbeCompletionType.SUCCESSFUL)
					{
						Log.d(TAG, "OMThemisProbeDoneEvent received ");
						OMAccumulator accumulator = event.getAccumulator();
						WiFiNetwork wifiNet = event.getProbingNetwork();
						String sessionId = event.getSessionId();
		        		String connectionSource = "probe";
		        		String authType = NetworkUtil.getAccessProcedure(event.getAuthMethod());
		        		RecordContextBuilder.ActiveRecordContext activeRecordContext = new RecordContextBuilder.ActiveRecordContext();
		        		RecordContextBuilder.ActiveRecordContext.StartContext startContext = activeRecordContext.new StartContext();
		        		startContext.timeStamp = System.currentTimeMillis();
		        		startContext.connectionSource = connectionSource;
		        		startContext.baseSesionId = sessionId;
		        		startContext.activeNetworkRecord = RecordContextBuilder.buildNetworkRecord(
		        				wifiNet, accumulator);
		        		ScanListRecord scanListRecord = RecordContextBuilder
		        				.buildScanListRecord(RecordContextBuilder
		        						.getNetworkRecordList(mContext));
		        		startContext.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord,
		        				mGeoRecord, mMobileRecord, mActivityRecognitionRecord);
		        		startContext.deviceRecord = mDeviceRecord;
		        		startContext.authType = authType;
		        		startContext.decisionSource = getDecisionSource(wifiNet);
		        		RecordContextBuilder.ActiveRecordContext.AssociateContext associateContext = activeRecordContext.new AssociateContext();
		        		associateContext.startTimeStamp = DemeterUtil.getConnectionStartTime(accumulator);
		        		
		        		activeRecordContext.startRecord = RecordContextBuilder.buildActiveStartRecord(startContext);
		        		associateContext.result = "ValidIP";
		        		boolean is_wifi_icon = ApplicationPrefs.getInstance(mContext).reportWiFiIP();
		        		associateContext.ipStackRecord = RecordContextBuilder.buildIPStackRecord(accumulator, is_wifi_icon);
		        		associateContext.endTimeStamp = DemeterUtil.getDhcpAcquiredTime(accumulator);		        				        		
		        		AssociationRecord assocRecord = RecordContextBuilder.buildAssociationRecord(associateContext);
		        		activeRecordContext.associationRecord = assocRecord;
		        		activeRecordContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNet, accumulator);
		        		
		        		RecordContextBuilder.ActiveRecordContext.AmIOnContext amIOnContext = activeRecordContext.new AmIOnContext();
		        		amIOnContext.startTimeStamp = DemeterUtil.getAmIOnTime(accumulator, true);
		        		amIOnContext.type = "captiveportal";
		        		amIOnContext.result = 1;
		        		amIOnContext.endTimeStamp = DemeterUtil.getAmIOnTime(accumulator, false);
		        		activeRecordContext.amionRecord = RecordContextBuilder.buildAmIOnRecord(amIOnContext, true, accumulator);
		        		
		        		RecordContextBuilder.ActiveRecordContext.AuthContext authContext = activeRecordContext.new AuthContext();
		        		authContext.result = DemeterUtil.getLoginResult(accumulator);
		        		activeRecordContext.authRecord = RecordContextBuilder.buildAuthRecord(authContext, accumulator);
		        		
		        		// When ProbeEndTime yields 0 or less, the current time becomes the end
		        		// time.
		        		long endTime = NumberUtil.getLong(accumulator.getValue("ProbeEndTime"));
		        		if (endTime <= 0) {
		        			endTime = System.currentTimeMillis();
		        		}		        		
		        		activeRecordContext.endTimeStamp = endTime;
		        		
		        		createActiveRecord(activeRecordContext, sessionId);
					}
				} catch (Exception e)
				{
					// Any exception while building is logged and no probe record is written.
					Log.e(TAG, e);
				}
			}
		}
	}
	
	/**
	 * Wraps the bus event and posts it; VPN state itself changes only in onVpnActionEvent.
	 */
	private class VpnActionReceiver extends OMEventReceiver<OMVpnActionEvent>
	{
		@Override
		public void onEvent(OMVpnActionEvent event)
		{
			synchronized (DemeterManager.this)
			{
				VpnActionEvent vpnActionEvent = new DemeterManager.VpnActionEvent(event.getActionType(), event.getVpnInfo(), event.isConnectionSuccess(), event.getFailureReason(),
						event.getDuration(), event.getBytesTx(), event.getBytesRx());
				postEvent(vpnActionEvent);
			}			
		}
	}
	/**
	 * START fills the context, and a failed start is stored as a finished record at once. UPDATE
	 * and END copy duration and byte counts. END stores the record and starts a new context, while
	 * UPDATE only refreshes the in-progress record in prefs. Other action types are ignored.
	 */
	private void onVpnActionEvent(VpnActionEvent event)
	{
		switch (event.mActionType)
		{
			case START:
			{
				// The start time is the handling time, not a time from the event.
				mVpnRecordContext.mStartTimStamp = System.currentTimeMillis();
				SMCVpnInfo vpnInfo = event.mVpnInfo;
				if (vpnInfo != null)
				{
					mVpnRecordContext.mHostName = vpnInfo.getHost();
					mVpnRecordContext.mTunnelName = vpnInfo.getVpnName();
					mVpnRecordContext.mProvider = vpnInfo.getProvider();
					// The source enum's string is lower-cased using the default locale.
					mVpnRecordContext.mConnectionSource = vpnInfo.getVpnSource().toString().toLowerCase();
				}
				mVpnRecordContext.mIsConnectionSuccess = event.mIsConnectionSuccess;
				// A null or empty failure reason is stored as "".
				mVpnRecordContext.mFailureReason = StringUtil.isNullOrEmpty(event.mFailureReason) ? "" : event.mFailureReason;
				if (!event.mIsConnectionSuccess)
				{
					performVpnActionEnd();
				}

				break;
			}
			case UPDATE:
			case END:
				// Each UPDATE overwrites the earlier values, so the stored record carries the last
				// reported totals.
				mVpnRecordContext.mDuration = event.mDuration;
				mVpnRecordContext.mBytesRx  = event.mBytesRx;
				mVpnRecordContext.mBytesTx = event.mBytesTx;
				if (event.mActionType == OMVpnActionEvent.VpnActionType.END)
				{
					performVpnActionEnd();
				} else
				{
					updateCurrentVpnData();
				}
				break;
			default:
				break;

		}
	}

	/**
	 * A record is stored only when the host or tunnel name is set, so an END after a cleared
	 * context does nothing. The in-progress snapshot is removed first, the end time stamped and
	 * the finished record appended. The fresh context means the next START begins empty.
	 */
	private void performVpnActionEnd()
	{
		if (!StringUtil.isNullOrEmpty(mVpnRecordContext.mHostName) || !StringUtil.isNullOrEmpty(mVpnRecordContext.mTunnelName))
		{
			DemeterPrefs.clearCurrentVpnRecord(mContext);
			mVpnRecordContext.mEndTimeStamp = System.currentTimeMillis();
			DemeterPrefs.addVpnRecord(RecordContextBuilder.buildVpnRecord(mVpnRecordContext), mContext);
			mVpnRecordContext = new RecordContextBuilder.VpnRecordContext();
		}
	}

	private class VpnActionEvent extends AbstractEvent
	{
		private OMVpnActionEvent.VpnActionType mActionType;
		private SMCVpnInfo mVpnInfo;
		private boolean mIsConnectionSuccess;
		private String mFailureReason;
		private double mDuration;
		private double mBytesTx;
		private double mBytesRx;

		private VpnActionEvent(OMVpnActionEvent.VpnActionType actionType, SMCVpnInfo vpnInfo, boolean isConnectionSuccess,
		String failureReason, double duration, double bytesTx, double bytesRx)
		{
			super("VpnActionEvent");
			mActionType = actionType;
			mVpnInfo = vpnInfo;
			mIsConnectionSuccess = isConnectionSuccess;
			mFailureReason = failureReason;
			mDuration = duration;
			mBytesTx = bytesTx;
			mBytesRx = bytesRx;
		}
	}



	/**
	 * Requires both tunnel and host names, unlike performVpnActionEnd, which needs either one. The
	 * snapshot replaces the in-progress VPN record in prefs, which getPendingVpnRecords merges
	 * into a pending session.
	 */
	private void updateCurrentVpnData()
	{
		if(!StringUtil.isNullOrEmpty(mVpnRecordContext.mTunnelName) && !StringUtil.isNullOrEmpty(mVpnRecordContext.mHostName))
		{
			mVpnRecordContext.mEndTimeStamp = System.currentTimeMillis();
			VpnRecord vpnRecord = RecordContextBuilder.buildVpnRecord(mVpnRecordContext);
			DemeterPrefs.updateCurrentVpnRecord(vpnRecord, mContext);
		}
	}
}
