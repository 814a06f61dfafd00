package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.update.ProvisionManager;

import java.util.HashMap;

/**
 * Cache of the directory records looked up per network, in front of the directory database. The
 * cache is emptied by clearCache() and, once initialize() has run, after every successful
 * provisioning (the profile and its directories may have changed).
 */
public class IpassNwListStore implements ProvisionReceiver.Callback
{
    private static IpassNwListStore sInstance;

    private final Context mContext;
    private final HashMap<String, IpassNwRecordList> mCache = new HashMap<String, IpassNwRecordList>();
    private ProvisionReceiver mProvisionReceiver;

    private IpassNwListStore(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized IpassNwListStore getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new IpassNwListStore(context);
        }
        return sInstance;
    }

    /**
     * Starts following provisioning; calling it again does nothing.
     */
    public synchronized void initialize()
    {
        if (mProvisionReceiver == null)
        {
            mProvisionReceiver = new ProvisionReceiver();
            mProvisionReceiver.register(this);
        }
    }

    public synchronized void clearCache()
    {
        mCache.clear();
    }

    /**
     * The directory records of the network, best priority first.
     *
     * @param security the Android-style security of the network ("Open", "WEP", ...)
     * @return null if no directory has the network (or no directory is loaded)
     */
    public synchronized IpassNwRecordList getNetworkRecord(String ssid, String security)
    {
        String key = ssid + "|" + security;
        IpassNwRecordList list;
        if (mCache.containsKey(key))
        {
            list = mCache.get(key);
        }
        else
        {
            list = WifiNetworkHelper.getInstance(mContext)
                    .select(ssid, WiFiNetwork.android2ipassWifiEncryption(security));
            if (list != null && list.isEmpty())
            {
                list = null;
            }
            mCache.put(key, list);
        }
        // Read each time: the user may change it while the records stay cached.
        if (list != null)
        {
            list.setExclusive(ApplicationPrefs.getInstance(mContext).foundInExclusivesPrefEx(ssid));
        }
        return list;
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
        {
            clearCache();
        }
    }
}
