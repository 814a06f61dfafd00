package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Turns the result of each Wi-Fi connection into a record of the recent connection history
 * (SSID and the connection status code it ended with), broadcast as
 * OMRecentConnectionHistoryEvent. Subscribed once, when first asked for.
 */
public class EventReciverClientHistory extends OMEventReceiver<OMConnectionResultEvent>
{
    private static EventReciverClientHistory sInstance;

    private EventReciverClientHistory()
    {
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, this);
    }

    public static synchronized EventReciverClientHistory getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new EventReciverClientHistory();
        }
        return sInstance;
    }

    @Override
    public void onEvent(OMConnectionResultEvent event)
    {
        if (event != null && event.getNetwork() instanceof WiFiNetwork)
        {
            WiFiNetwork network = (WiFiNetwork) event.getNetwork();
            OMRecentConnectionHistoryEvent.ConnectionRecord record =
                    new OMRecentConnectionHistoryEvent.ConnectionRecord(network.mSsid, event.getStatusCode());
            EventCenter.getInstance().broadcast(new OMRecentConnectionHistoryEvent(record));
        }
    }
}
