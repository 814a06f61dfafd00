/*
 * Keeps one process-wide instance that owns two EventCenter receivers. initReceiver subscribes a
 * fresh pair and uninitReceiver unsubscribes and drops them, so between the two nothing is
 * recorded or sent. A false positive hands the active connection accumulator and its baseSessionId
 * to SQMFalsePositiveHelper, and a Wi-Fi CONNECTED progress event asks the same helper to send
 * what is queued.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;

/**
 * SQM false-positive reporting. While its receivers are registered (SQM enabled), each
 * OMFalsePositiveEvent writes a false-positive record from the current connection accumulator,
 * and the queued records are sent once Wi-Fi is connected.
 */
public class SQMHelper
{
    private static final String TAG = "OM.SQMHelper";

    /**
     * Created on the first getInstance call and kept afterwards; the Context from that first call
     * is the one used, and later Context arguments are ignored.
     */
    private static SQMHelper sInstance;

    private final Context mContext;
    private FalsePositiveReceiver mFalsePositiveReceiver;
    private ConnectionProgressReceiver mConnectionProgressReceiver;

    /**
     * Outcome of the connection attempt an SQM connection record describes.
     */
    public enum SQMRecordType
    {
        SUCCESS,
        FAILURE,
        CANCEL
    }

    private SQMHelper(Context context)
    {
        mContext = context;
    }

    /**
     * Synchronized on the class so that two concurrent first calls cannot build two instances.
     */
    public static synchronized SQMHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new SQMHelper(context);
        }
        return sInstance;
    }

    /**
     * Registers the receivers; calling it again keeps a single registration.
     */
    public synchronized void initReceiver()
    {
        // Dropping any earlier pair first keeps a repeated call from leaving old receivers
        // subscribed alongside the new ones.
        uninitReceiver();
        mFalsePositiveReceiver = new FalsePositiveReceiver();
        mConnectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMFalsePositiveEvent.class, mFalsePositiveReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
    }

    public synchronized void uninitReceiver()
    {
        if (mFalsePositiveReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mFalsePositiveReceiver);
            // Nulling each field makes a second uninitReceiver call, or one made before
            // initReceiver, do nothing.
            mFalsePositiveReceiver = null;
        }
        if (mConnectionProgressReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
            mConnectionProgressReceiver = null;
        }
    }

    /**
     * An inner class rather than a static one, so it can reach the helper's mContext.
     */
    private class FalsePositiveReceiver extends OMEventReceiver<OMFalsePositiveEvent>
    {
        @Override
        public void onEvent(OMFalsePositiveEvent event)
        {
            OMAccumulator accumulator = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
            // Without an active accumulator there is no connection data to build a record from, so
            // the event is only logged.
            if (accumulator == null)
            {
                Log.e(TAG, "no connection accumulator for false positive ", event.getSsid());
                return;
            }
            SQMFalsePositiveHelper.getInstance(mContext).createFalsePositiveRecord(accumulator,
                    accumulator.getValue("baseSessionId"));
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // Both tests must hold: a CONNECTED event on another network type, or any other status
            // on Wi-Fi, sends nothing.
            if (event.getStatus() == EnumConnectionStatus.CONNECTED
                    && event.getNetworkType() == EnumOMNetworkType.WIFI)
            {
                SQMFalsePositiveHelper.getInstance(mContext).sendFalsePositiveRecords();
            }
        }
    }
}
