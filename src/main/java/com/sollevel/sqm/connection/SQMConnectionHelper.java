/*
 * Turns Wi-Fi connection progress into SQM start and stop records. Progress events from the event
 * center are copied into private events and posted to this handler thread, so all record writing
 * runs in order on one thread; location events only set two fields, which are later stamped into
 * start records. A start record is written for failures, qualifying cancellations, walled or
 * blocked states and successful connections, and each one first flushes any stop record left in
 * preferences. While a session is open, a delayed counter event repeats every 15 seconds and
 * rewrites the saved stop record with current byte counts. Disconnect or re-login writes the final
 * stop record and clears the saved one, and a separate migration event folds a legacy log file
 * into a new queued record file.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.usageV2.WifiUsageCounter;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class SQMConnectionHelper extends iPassHandlerThread {
    private static final String TAG = "SMC.SQMConnectionHelper";

    /**
     * Created lazily under the class lock by getInstance; the Context from the first call is kept,
     * and arguments of later calls are ignored.
     */
    private static SQMConnectionHelper mInstance;

    private ConnectionProgressReceiver mConnectionProgressReceiver;

    private LocationEventReceiver mLocationEventReceiver;

    /**
     * Written on the event center's delivery thread by LocationEventReceiver and read on the
     * handler thread by createStartRecord; it stays null until the first location event arrives,
     * and that null is passed to the writer as is.
     */
    private String mLocation;

    private String mLocationSource;

    /**
     * Together with mNetwork, the snapshot of the open session used by the 15-second refresh; it
     * is set on CONNECTED or on a walled failure and cleared on disconnect, on re-login and
     * whenever a progress event cancels a pending refresh.
     */
    private OMAccumulator mAccumulator;

    private Context mContext;

    /**
     * Refresh period in milliseconds, both for the first refresh after a session starts and for
     * each repost from handleCounterIncrement.
     */
    private static final int COUNTER_INCREMENT_DELAY = 15 * 1000;

    /**
     * Created on RECEIVED_IP, or on CONNECTED if none exists yet; it is set back to null after
     * internet loss, disconnect or re-login, so each session counts bytes with a fresh counter.
     */
    private WifiUsageCounter mUsageCounter;

    private WiFiNetwork mNetwork;

    /**
     * True between a session start (CONNECTED, or a walled FAILURE record) and its stop record;
     * while it is true a repeated CONNECTED writes nothing, and every standalone failure or cancel
     * record sets it back to false.
     */
    private boolean mCreateStopRecordNext = false;

    private SQMConnectionUploader mSQMConnectionUploader;

    public static synchronized SQMConnectionHelper getInstance(Context context) {
        if (null == mInstance)
            mInstance = new SQMConnectionHelper(context);

        return mInstance;
    }

    /**
     * The location receiver is subscribed here, so location updates are collected before
     * initialize is called; progress events are only received after initialize.
     */
    private SQMConnectionHelper(Context context) {
        super("SMC.SQMConnectionHelper");
        super.setEventLoggingEnabled(false);

        mContext = context;
        mSQMConnectionUploader = new SQMConnectionUploader(context);
        mLocationEventReceiver = new LocationEventReceiver();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationEventReceiver);

        // The thread starts last, so events posted to it find the uploader and receivers already
        // set.
        super.start();
    }

    /*
     * SQM: create SQM connection records when connection status is available
     */
    public void initialize() {
        // initialize may be called more than once; dropping the old subscription first keeps a
        // single receiver, so each progress event is posted only once.
        unregisterConnectionProgressReceiver();
        mConnectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
    }

    /**
     * Unregisters the <code>mConnectionProgressReceiver</code> from the <code>EventCenter</code>
     * 
     */
    private void unregisterConnectionProgressReceiver() {
        if (mConnectionProgressReceiver != null) {
            EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
            mConnectionProgressReceiver = null;
        }
    }

    public void migrateRecords() {
        // Posting moves the file I/O onto the handler thread instead of the caller's thread.
        super.postEvent(new MigrateRecordEvent());
    }

    @Override
    protected void onEvent(AbstractEvent evt) {
        if (evt instanceof ConnectionProgressEvent) {
            handleConnectionProgressEvent((ConnectionProgressEvent) evt);
        } else if (evt instanceof CounterIncrementEvent) {
            handleCounterIncrement();

        } else if (evt instanceof MigrateRecordEvent) {
            migrateRecord();
        }
    }

    /**
     * Maps one connection status to the SQM records it needs, using and updating the session state
     * shared with handleCounterIncrement.
     */
    private void handleConnectionProgressEvent(ConnectionProgressEvent evt) {
        // Any new progress event cancels the pending refresh and drops the accumulator snapshot,
        // which alone stops handleCounterIncrement; the branches that keep a session open set it
        // again and post a new refresh.
        if (super.hasDelayedEvent()) {
            super.removeDelayedEvent();
            mAccumulator = null;
        }
        EnumConnectionStatus connStatus = evt.mCurrentStatus;
        EnumOMNetworkType netType = evt.mNetworkType;
        EnumConnectionMode connMode = evt.mConnectionMode;
        int statusCode = evt.mStatusCode;
        OMAccumulator accumulator = evt.mAccumulator;
        // Only WIFI and MDS events are handled, and a WIFI event's network is cast to WiFiNetwork
        // without a check.
        if (netType.equals(EnumOMNetworkType.WIFI)) {
            WiFiNetwork network = (WiFiNetwork) evt.mNetwork;
            switch (connStatus) {
                case ASSOCIATION_FAILED:
                case LOGIN_FAILED:
                case IP_CONFIG_FAILED:
                case CERTIFICATE_EXPIRED:
                case AMION_FAILED:
                    // User-probe connections never get a record; in any mode other than OS_CONN,
                    // all five failure statuses produce a FAILURE start record, for example a
                    // manual ASSOCIATION_FAILED.
                    if (network.isUserProbeEnabled())
                        Log.i(TAG, "UserProbe connection found. Not creating SQM record");
                    else if (connMode == EnumConnectionMode.OS_CONN
                            && connStatus != EnumConnectionStatus.LOGIN_FAILED)
                        // For OS connections only login failures get a record
                        Log.i(TAG, "Not creating SQM Records for " + connStatus.toString()
                                + " since connection mode is " + connMode.toString());
                    else {
                        Log.i(TAG, "creating SQM record for state: ", connStatus.toString());
                        createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                        // A failure record stands alone with no stop record after it, and clearing
                        // the flag lets the next CONNECTED write its own start.
                        mCreateStopRecordNext = false;
                    }
                    break;

                case RECEIVED_IP:
                    // Byte counting starts at IP acquisition; a later CONNECTED reuses this
                    // counter instead of creating one.
                    mUsageCounter = new WifiUsageCounter(mContext);
                    break;

                case CONNECTION_CANCELLED:
                    if (network.isUserProbeEnabled())
                        Log.i(TAG, "UserProbe connection found. Not creating SQM record");
                    else {
                        // Only a cancellation with status code 23003 writes a CANCEL record; any
                        // other code writes nothing.
                        if (statusCode == 23003) {
                            createStartRecord(accumulator, network, SQMHelper.SQMRecordType.CANCEL);
                            mCreateStopRecordNext = false;
                        }
                    }
                    break;

                case CONNECTED_WALLED:
                    // A Boolean in the extras marks an internet-loss report: true ends the session
                    // with a stop record using reason code -1500, and false does nothing at all;
                    // without a Boolean the event is treated as walled-network detection.
                    if (evt.mExtras != null && evt.mExtras instanceof Boolean) {
                        boolean isInternetConnectivityLost = ((Boolean) evt.mExtras).booleanValue();
                        if (isInternetConnectivityLost) {
                            if (mUsageCounter != null) {
                                mUsageCounter.updateIncremental();
                                SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(
                                        mContext);
                                // Create stop record on internet lost
                                recordWriter.createWifiStopRecord(
                                        -1500,
                                        accumulator, network, mUsageCounter.getBytesTx(),
                                        mUsageCounter.getBytesRx());
                                // The stop record has just been written, so the saved copy is
                                // removed so that the next start record does not flush it a second
                                // time.
                                SQMConnectionPrefs.clearSQMStopRecord(mContext);
                            }
                            // The session counts as ended even when no counter existed and so no
                            // stop record was written.
                            mCreateStopRecordNext = false;
                            mUsageCounter = null;
                        }
                    } else {
                        if (network.isIpassIdentifiedNetwork()
                                || connMode == EnumConnectionMode.OS_CONN) {
                            // Connected / Cellular Connected -- no need to
                            // create a
                            // record for 'walled' networks in these instances
                        } else {
                            if (network.isUserProbeEnabled()) {
                                Log.i(TAG,
                                        "UserProbe connection found not creating SQM record");
                            } else {
                                // A walled, non-identified network gets a FAILURE start that a
                                // stop record must follow; the snapshot and the refresh are set
                                // up, but a stop record is saved only if a counter already exists,
                                // for example from RECEIVED_IP.
                                createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                                mAccumulator = accumulator;
                                mNetwork = network;

                                // stop record must follow start failure record
                                mCreateStopRecordNext = true;
    
                                super.postDelayedEvent(new CounterIncrementEvent(),
                                        COUNTER_INCREMENT_DELAY);
                            }
                        }
                    }
                    break;

                case PRE_AUTH_RESULT_ACTION:
                    // Unlike the other failure cases, this one checks neither user probe nor
                    // connection mode.
                    createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                    mCreateStopRecordNext = false;
                    break;

                case CONNECTED:
                    // A true flag means a session is already open, so a repeated CONNECTED must
                    // not write a second start record.
                    if (mCreateStopRecordNext) {
                        Log.i(TAG,
                                "Cannot create start record as stop record is next");
                    } else {
                        mAccumulator = accumulator;
                        mNetwork = network;

                        mCreateStopRecordNext = true;
                        Log.i(TAG, "creating SQM record for state: ", connStatus.toString());
                        createStartRecord(accumulator, network, SQMHelper.SQMRecordType.SUCCESS);
                        // The upload starts only after the start record, and any pending stop
                        // record it flushed, have been written.
                        mSQMConnectionUploader.uploadRecords();
                        SQMConnectionRecordWriter connectionRecordWriter = new SQMConnectionRecordWriter(
                                mContext);
                        // we just call the getWifiStopRecord method and write it
                        // to the preferences. The stop record itself
                        // will be created in the RE_LOGIN or DISCONNECTED state
                        String sqmStopRecord = connectionRecordWriter.getWifiStopRecord(
                                1, accumulator, network, 0, 0);
                        SQMConnectionPrefs.saveSQMStopRecord(sqmStopRecord, mContext);
                        // A counter from RECEIVED_IP is kept, so bytes sent and received since IP
                        // acquisition are included.
                        if (mUsageCounter == null)
                            mUsageCounter = new WifiUsageCounter(mContext);

                        // The first refresh comes 15 seconds later, and handleCounterIncrement
                        // then reposts itself for as long as the session stays open.
                        super.postDelayedEvent(new CounterIncrementEvent(),
                                COUNTER_INCREMENT_DELAY);
                    }
                    break;

                case NETWORK_REQUEST_BLOCKED:
                    Log.i(TAG, "creating SQM record for state: ", connStatus.toString());
                    createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                    mCreateStopRecordNext = false;
                    break;

                case RE_LOGIN:
                case DISCONNECTED:
                    mSQMConnectionUploader.stopUpload();
                    
                    // The reason code is 1 by default and becomes 5 when the Wi-Fi session limit
                    // reports that the session has ended.
                    int disconnectReasonCode = 1;
                    CMPolicyManager policyMgr = CMPolicyManager.getInstance();
                    if (policyMgr.getWIFISessionLimit().isSessionEnded())
                        disconnectReasonCode = 5;
                    
                    mAccumulator = null;
                    mNetwork = null;
                    // The stop record uses this event's accumulator and network, not the snapshot;
                    // if the flag is true but no counter exists, nothing is written and the saved
                    // stop record stays until the next start record flushes it.
                    if ((mCreateStopRecordNext == true) && (mUsageCounter != null)) {
                        mUsageCounter.updateIncremental();
                        Log.i(TAG, "creating SQM record for state: ", connStatus.toString());
                        SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(
                                mContext);
                        recordWriter.createWifiStopRecord(disconnectReasonCode,
                                accumulator, network, mUsageCounter.getBytesTx(), mUsageCounter
                                        .getBytesRx());
                        // The final stop record replaces the saved placeholder, so the saved one
                        // is removed.
                        SQMConnectionPrefs.clearSQMStopRecord(mContext);
                    }
                    mCreateStopRecordNext = false;
                    mUsageCounter = null;
                    break;
            }
        } else if (netType.equals(EnumOMNetworkType.MDS)) {
            // For MDS only CONNECTED has an effect, which is to stop uploading; every other status
            // is ignored.
            switch (connStatus) {
                case CONNECTED:
                    mSQMConnectionUploader.stopUpload();
                    break;

                default:
            }
        }

    }

    private void createStartRecord(OMAccumulator accumulator, WiFiNetwork network,
            SQMHelper.SQMRecordType recordType) {
        // Flushing first puts a previous session's unfinished stop record in the queue before this
        // new start record.
        createPendingSQMStopRecord();
        SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(mContext);
        recordWriter.createWifiStartRecord(accumulator, network, recordType, mLocation, mLocationSource);
    }

    private void createPendingSQMStopRecord() {
        String sqmStopRecord = SQMConnectionPrefs.getSQMStopRecord(mContext);
        // The saved string is written as it is; when it is absent or empty, nothing is written.
        if (!StringUtil.isNullOrEmpty(sqmStopRecord)) {
            Log.i(TAG, "Creating pending stop record");
            SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(mContext);
            recordWriter.createWifiStopRecord(sqmStopRecord);
            SQMConnectionPrefs.clearSQMStopRecord(mContext);
        }
    }

    private void handleCounterIncrement() {
        // we write the sqm stop record in the preferences in case a crash or some thing
        // happens even before DISCONNECTED or RE_LOGIN states are reached
        if ((mAccumulator != null) && (mNetwork != null) && (mUsageCounter != null)) {
            mUsageCounter.updateIncremental();
            SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(mContext);
            String sqmStopRecord = recordWriter.getWifiStopRecord(1,
                    mAccumulator, mNetwork, mUsageCounter.getBytesTx(), mUsageCounter
                            .getBytesRx());
            // An empty record from the writer also ends the chain, because the repost happens only
            // inside this branch.
            if (!StringUtil.isNullOrEmpty(sqmStopRecord)) {
                // Replace the saved stop record with the current counters.
                SQMConnectionPrefs.clearSQMStopRecord(mContext);
                SQMConnectionPrefs.saveSQMStopRecord(sqmStopRecord, mContext);
                super.postDelayedEvent(new CounterIncrementEvent(), COUNTER_INCREMENT_DELAY);
            }
        }
    }

    /**
     * Moves the legacy single-file log into a new timestamped queue file, wrapped in the
     * connectionList header and footer, then deletes the legacy file.
     */
    private void migrateRecord() {
        try {
            // Check and see if there are any entries and upgrade them to the new format
            SQMWifiConnectionRecord rec = new SQMWifiConnectionRecord();
            File baseFile = new File(rec.getSQMLogFileName(mContext));
            String targetFileName = rec.getFileName(mContext);
            File targetFile = new File(targetFileName);
            if (baseFile.exists()) {
                Log.i(TAG, "SQM Migrating File " + baseFile.getName() + " To " + targetFileName);
                long len = baseFile.length();
                // A file that is empty or larger than 750000 bytes is deleted without migrating,
                // for example a file of 800000 bytes.
                if (len > 750000L || len == 0) {
                    baseFile.delete();
                    Log.e(TAG, baseFile.getName()
                            + " SQM file  is too large, ignoring  and deleting existing contents");
                    return;
                }
                FileReader reader = new FileReader(baseFile);
                BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile, true));
                // The extra 100 characters leave room for the header and footer, and the int cast
                // cannot overflow because the length is at most 750000.
                StringBuilder strBuf = new StringBuilder((int) baseFile.length() + 100);
                strBuf.append(rec.getXMLHeader());
                // copy the old file to a temp buffer
                char[] buf = new char[1024];
                int count;
                // FileReader decodes with the platform default charset, and the loop stops when
                // read returns -1.
                while ((count = reader.read(buf)) > 0) {
                    strBuf.append(buf, 0, count);
                }
                strBuf.append(rec.getXMLFooter());
                writer.write(strBuf.toString());
                writer.flush();
                writer.close();
                reader.close();
                // If write is successful, old file can be deleted
                baseFile.delete();

            }
        } catch (Exception e) {
            // If an exception is thrown before the delete, the legacy file stays in place and is
            // considered again on the next migration.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Stops progress handling and any pending refresh; the location subscription and the thread
     * stay active.
     */
    public void uninitialize() {
        unregisterConnectionProgressReceiver();
        super.removeDelayedEvent();
    }

    /**
     * Values are captured on the delivering thread, so the handler thread works from a fixed copy
     * of each progress event.
     */
    private class ConnectionProgressEvent extends AbstractEvent {
        private final EnumConnectionStatus mCurrentStatus;

        private final EnumOMNetworkType mNetworkType;

        private final EnumConnectionMode mConnectionMode;

        private final BaseNetwork mNetwork;

        private final int mStatusCode;

        private final OMAccumulator mAccumulator;

        private final Object mExtras;

        private ConnectionProgressEvent(EnumConnectionStatus currentStatus,
                EnumOMNetworkType networkType, EnumConnectionMode connectionMode,
                BaseNetwork network, int statuscode, OMAccumulator accumulator, Object extras) {
            super("ConnectionProgressEvent");
            mCurrentStatus = currentStatus;
            mNetworkType = networkType;
            mConnectionMode = connectionMode;
            mNetwork = network;
            mStatusCode = statuscode;
            mAccumulator = accumulator;
            mExtras = extras;
        }

    }

    private class CounterIncrementEvent extends AbstractEvent {

        CounterIncrementEvent() {
            super("CounterIncrementEvent");
        }
    }

    private class MigrateRecordEvent extends AbstractEvent {

        MigrateRecordEvent() {
            super("MigrateRecordEvent");
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        /*
         * This method will receive the OMConnectionProgressEvent and notify the
         * SQMConnectionHelper class
         * 
         * @see com.sollevel.receiver.OMEventReceiver#onEvent(com.sollevel.events.OMEvent)
         */
        @Override
        public void onEvent(OMConnectionProgressEvent evt) {
            ConnectionProgressEvent conProgEvent = new ConnectionProgressEvent(evt.getStatus(),
                    evt.getNetworkType(), evt.getConnectionMode(), evt.getNetwork(),
                    evt.getStatusCode(), evt.getAccumulator(), evt.getExtras());
            // Posting from the receiver puts progress events in the handler queue in the order
            // they were delivered.
            SQMConnectionHelper.super.postEvent(conProgEvent);
        }
    }

    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent> {
        /*
         * This method will receive the OMLocationEvent and notify the SQMConnectionHelper
         * class
         * 
         * @see com.sollevel.receiver.OMEventReceiver#onEvent(com.sollevel.events.OMEvent)
         */
        @Override
        public void onEvent(OMLocationEvent evt) {
            // Any provider other than "gps" in any letter case, including null or empty, maps to
            // "Other"; for example "network" gives "Other".
            mLocationSource = (!StringUtil.isNullOrEmpty(evt.getProvider()) && evt.getProvider().equalsIgnoreCase("GPS")) ? "GPS" : "Other";
            // The latitude and longitude are joined with a comma, as returned by the event.
            mLocation = evt.getLat() + "," + evt.getLong();
        }
    }
}
