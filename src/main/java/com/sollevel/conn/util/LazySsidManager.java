/*
 * Watches connection progress events and delays the removal of Wi-Fi configurations after a
 * disconnect. On DISCONNECTED, the receiver posts the network to LazyRemovalHandler. The handler
 * decides whether to add its SSID to the shared lazy list, and if so it schedules a delayed
 * message that asks the Wi-Fi state machine to remove the listed networks. On AMION_FAILED, a
 * cached SSID whose mode is not USER_CONN is deleted at once and dropped from the list. The
 * context, handler and list are static, so each new instance replaces them for all instances. The
 * subscription stays active until unregisterReceiver is called.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the lazy removal of SSIDs after a Wi-Fi disconnect. Qualifying networks are
 * queued in a lazy cache and a delayed message removes their configurations after the
 * expiration period.
 */
public class LazySsidManager
{
    private static final String TAG = "OM.LazySsidManager";

    private static Context  sContext;

    private DisconnectEventReceiver          mDisconnectEventReceiver;

    private static LazyRemovalHandler mHandler;
    private static ArrayList<LazySsidInfo> mLazyFlushList;

    private static final int HMSG_LAZY_CHECK = 1;
    private static final int HMSG_LAZY_REMOVAL = 2;

    /**
     * 9 * 60 * 1000 = 540000 ms, so each queued SSID is removed nine minutes after the disconnect
     * is handled.
     */
    private static final int LAZY_REMOVAL_PERIOD = 9 * 60 * 1000;

    // this is wrapper class for lazy WifiNetworks
    public class LazySsidInfo {
        public String           ssid;
        public long             expireTime;
        public EnumConnectionMode  connectMode;

        /**
         * With a null SSID the other arguments are ignored: expireTime stays 0 and the mode stays
         * UNINITIALIZED.
         */
        public LazySsidInfo(String wifiSsid, long expiration, EnumConnectionMode connMode) {
            expireTime = 0;
            connectMode = EnumConnectionMode.UNINITIALIZED;
            if (wifiSsid != null) {
                ssid = wifiSsid;
                expireTime = expiration;
                connectMode = connMode;
            }
        }

        @Override
        public String toString() {
             // expireTime is epoch milliseconds, formatted in the device's local time.
             String date = DateFormat.format("yyyy/MM/dd HH:mm:ss", expireTime).toString();
             String info = "Lazy ssid:" + ssid +" expiration:" + date + " mode:" + connectMode.toString();
             return info;
        }
    }
    
    /**
     * The no-argument Handler binds to the Looper of the calling thread, so the constructor must
     * run on a thread that has one.
     */
    public LazySsidManager(Context context) {
        sContext = context;
        mHandler = new LazyRemovalHandler ();
        mLazyFlushList = new ArrayList<LazySsidInfo>();
        mDisconnectEventReceiver = new DisconnectEventReceiver();

        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                                            mDisconnectEventReceiver);
    }

    public void unregisterReceiver() {
        // Until this is called, the event center keeps a reference to the receiver and disconnects
        // keep being queued.
        EventCenter.getInstance().unsubscribe(mDisconnectEventReceiver);
    }

    /* returns the lazy cache entry for ssid, or null if it is not cached */
    public LazySsidInfo getLazyInfo(String ssid) {
        LazySsidInfo ssidCache = null;
        // A null SSID or an empty list returns null. If the same SSID was queued twice, the first
        // entry added wins.
        if (ssid != null && mLazyFlushList != null && mLazyFlushList.size() > 0) {
             Iterator<LazySsidInfo> iterator = mLazyFlushList.iterator();
             while (iterator.hasNext()) {
                  LazySsidInfo lazyCache = iterator.next();
                  String lazySsid = lazyCache.ssid;
                  if (lazySsid != null && lazySsid.equals(ssid)) {
                       Log.i(TAG, ssid, "is in lazy cache");
                       ssidCache = lazyCache;
                       break;
                  }
             }
        }
        return ssidCache;
    }

    // Handler to process lazy ssid removal
    private class LazyRemovalHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HMSG_LAZY_CHECK:
                     {
                          LazySsidCheck obj = (LazySsidCheck)msg.obj;
                          // The check runs here, on the handler's thread, rather than on the
                          // thread that delivered the event.
                          checkLazyRemoval (obj.wiFiNetwork, obj.connectionMode);
                     }
                     break;    
                case HMSG_LAZY_REMOVAL:
                     // Each removal message passes the whole list, whatever the expireTime of each
                     // entry.
                     flushLazyEntries();
                     break;
            }
        }

        // ask the Wi-Fi state machine to remove the lazy ssid's
        private void flushLazyEntries() {
             // The shared list itself is handed to the state machine. Nothing in this class clears
             // it after the call.
             ConnectionManagerSM.getInstance(sContext).getWifiSM().removeConfiguredNetworks(mLazyFlushList);
        }

        /* queues a disconnected network for lazy removal if it supports authentication, or is an
         * open network connected by the user, and its configuration still exists. The configuration
         * is removed after the expiration period */
        private void checkLazyRemoval(WiFiNetwork network, final EnumConnectionMode connMode) {
            synchronized(this) {
                 // A network qualifies only if it has a non-empty SSID and a configuration that
                 // still exists, and it either supports authentication or is open and was
                 // connected by the user. For example, an open network in USER_CONN mode is
                 // queued, while the same open network in any other mode is not.
                 if (network != null && !StringUtil.isNullOrEmpty(network.mSsid) &&
                      (network.supportsAuthentication() || 
                      (connMode == EnumConnectionMode.USER_CONN && !network.hasSecurity())) &&
                      WifiUtil.getsInstance(sContext).isConfigurationExists(network)) {
                     Log.i(TAG, "queue lazy removal: ", network.mSsid, "mode:", connMode);
                     // current time plus configured timer
                     long expireTime = System.currentTimeMillis() + LAZY_REMOVAL_PERIOD;
                     LazySsidInfo lazyNet = new LazySsidInfo(network.mSsid, expireTime, connMode);
                     // No check for an existing entry is made, so a second disconnect from the
                     // same SSID appends another entry and schedules another removal message.
                     mLazyFlushList.add(lazyNet);
                     // queue deletion for later
                     mHandler.sendEmptyMessageDelayed(HMSG_LAZY_REMOVAL, LAZY_REMOVAL_PERIOD);
                }
            }
        }
    }

    private class LazySsidCheck {
        public final WiFiNetwork wiFiNetwork;
        public final EnumConnectionMode  connectionMode;
 
        public LazySsidCheck(WiFiNetwork network, EnumConnectionMode connMode) {
            wiFiNetwork = network;
            connectionMode = connMode;
        }
    }

    /**
     * Handles disconnected and amion failed events
     */
    private class DisconnectEventReceiver extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                event.getNetworkType();
                BaseNetwork network = event.getNetwork();
                if (network != null && network instanceof WiFiNetwork) {
                     WiFiNetwork wifiNetwork = (WiFiNetwork)network;
                     EnumConnectionStatus connectionStatus = event.getStatus();
                     EnumConnectionMode connectionMode = event.getConnectionMode();
                     // Only DISCONNECTED and AMION_FAILED are acted on; every other status is
                     // ignored.
                     if (connectionStatus == EnumConnectionStatus.DISCONNECTED) {
                          LazySsidCheck obj = new LazySsidCheck(wifiNetwork, connectionMode);
                          Message msg = new Message();
                          msg.obj = obj;
                          msg.what = HMSG_LAZY_CHECK;
                          mHandler.sendMessage(msg);
                     }
                     else if (connectionStatus == EnumConnectionStatus.AMION_FAILED) {
                          // Need to remove lazy cache profile when AMION_FAILED is received
                          LazySsidInfo lazySsidInfo = getLazyInfo(wifiNetwork.mSsid);
                          // Networks the user connected are kept in the cache and left for the
                          // timed removal instead of being deleted now.
                          if (lazySsidInfo != null && connectionMode != EnumConnectionMode.USER_CONN) {
                              Log.i(TAG, "remove profile:", wifiNetwork.mSsid);
                              ConnectionManagerSM.getInstance(sContext).delete(wifiNetwork, false);
                              // The entry leaves the list after the profile is deleted, so a later
                              // flush no longer includes this SSID.
                              mLazyFlushList.remove(lazySsidInfo);
                          }
                     } 
                }
            }
        }
    }

}
