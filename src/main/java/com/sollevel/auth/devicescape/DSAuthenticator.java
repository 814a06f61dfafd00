/*
 * Relays login, logout and terms-and-conditions results from a helper component to the rest of the
 * app. login and logoff delegate to the DSHelper singleton, which answers asynchronously through
 * broadcast intents. The receiver registered in the constructor turns those intents into
 * OMAuthenticatorEvent broadcasts on the EventCenter, and for login results it also writes status
 * leaves into the accumulator supplied by setAccumulator. The receiver stays registered until
 * uninitialize, which must run exactly once per instance, because unregistering twice throws.
 */
package com.sollevel.auth.devicescape;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.TimeUtil;

public class DSAuthenticator implements ServiceConnection, IDSAuthenticator
{
    private static String TAG = "OM.DSAuthenticator";
    public static final String AUTH_METHOD = "DS";

    private Context mContext;

    private OMAccumulator mAccumulator;

    private DSHelper mDsHelper;

    /**
     * Set by each login call and read when a login result arrives later, to choose between success
     * codes 18407 and 18050.
     */
    private boolean mLoginAfterAmIon = false;

    public DSAuthenticator(Context context)
    {
        super();
        mContext = context;
        mDsHelper = DSHelper.getInstance(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.iPass.intent.DSLoginStatus");
        filter.addAction("com.iPass.intent.DSLogoutStatus");
        filter.addAction("com.iPass.intent.DS.login_started");
        // From API 33 the export flag is required. Registering as not exported means only
        // broadcasts from within the app or from the system reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mContext.registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mContext.registerReceiver(_receiver, filter);
        }
    }

    public void initialize ()
    {
        Log.i(TAG, "initialized DSAuthenticator");
    }

    public void uninitialize ()
    {
        mContext.unregisterReceiver(_receiver);
        Log.i(TAG, "uninitialized DSAuthenticator");
    }

    public void login(BaseLoginInfo loginInfo)
    {
        Log.i(TAG, "DS login entry");
        // A null loginInfo is treated as a login that does not come after AmIon.
        mLoginAfterAmIon = (loginInfo != null) ? loginInfo.isLoginAfterAmIon() : false;
        mDsHelper.login(mLoginAfterAmIon);
        Log.i(TAG, "DS login exit");
    }

    public void logoff(String logoffURL)
    {
        Log.i(TAG, "DS logout entry");
        mDsHelper.logout();
        Log.i(TAG, "DS logout exit");
    }

    /**
     * Nothing is cancelled here; true is returned unconditionally.
     */
    public boolean abort ()
    {
        return true;
    }

    public void setUserCreds (String un, String pwd, boolean hasDynPwdd)
    {
    }

    public void setAccumulator(OMAccumulator accumulator)
    {
        mAccumulator = accumulator;
    }

    public void onServiceConnected(ComponentName className, IBinder service)
    {
        Log.i(TAG, "service connected");
    }

    public void onServiceDisconnected(ComponentName className)
    {
        Log.i(TAG, "service disconnected");
    }

    protected void notifyConnectionManager(int responseCode)
    {
        // Codes 50 to 53 count as success. Example: code 51 after a login flagged as after AmIon
        // records status "1" and code 18407 and asks the helper to update the location; code 17
        // records "0" and 18100, with no location update.
        String connStatus = isAuthSucceeded(responseCode) ? "1" : "0";
        int successCode = isAuthSucceeded(responseCode) ?  getSuccessCode() : 18100;
        if (successCode == 18407 || successCode == 18050)
        {
            mDsHelper.updateLocation();
        }
        addAuthenticationResult(successCode, connStatus);
        // The event carries the raw helper code, not the mapped code written to the accumulator.
        OMAuthenticatorEvent evt = new OMAuthenticatorEvent(new DSAuthNotification(responseCode));
        EventCenter.getInstance().broadcast(evt);
    }

    private int getSuccessCode()
    {
        if(mLoginAfterAmIon)
        {
            Log.i(TAG, "DS inherited connection detected");
            return 18407;
        }
        return 18050;
    }

    protected void notifyDisconnect(int responseCode)
    {
        // Logout results are broadcast only and are never written to the accumulator.
        OMAuthenticatorEvent evt = new OMAuthenticatorEvent(new DSAuthNotification(responseCode));
        EventCenter.getInstance().broadcast(evt);
    }

    protected void notifyConnectionManagewithTC(int responseCode, String tcMsg)
    {
        OMAuthenticatorEvent evt = new OMAuthenticatorEvent(new DSAuthNotification(responseCode, tcMsg));
        EventCenter.getInstance().broadcast(evt);
    }

    private BroadcastReceiver _receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                Log.i(TAG, "onReceive: ", intent.getAction());
                if (action.equals("com.iPass.intent.DSLoginStatus"))
                {
                    // A missing results extra reads as 0, which is not a success code, so it is
                    // recorded as failure 18100.
                    int res = intent.getIntExtra("results", 0);
                    Log.i(TAG, "EXTRA_LOGIN_RESULT: " + res);
                    // terms and conditions acceptance needed
                    if (res == 106)
                    {
                        // Result 106 only broadcasts the event with the terms message; no
                        // accumulator entries or sequence number are written for it.
                        String tcString = intent.getStringExtra("tcmessage");
                        Log.i(TAG, "EXTRA_TC_MESSAGE: " + tcString);
                        notifyConnectionManagewithTC(res, tcString);
                    }
                    else
                    {
                        // The sequence number is added before the result, so it appears in the
                        // accumulator next to the status leaves.
                        setSequenceNumber(intent);
                        notifyConnectionManager(res);
                    }
                }
                else if (action.equals("com.iPass.intent.DSLogoutStatus"))
                {
                    int res = intent.getIntExtra("results", 0);
                    Log.i(TAG, "EXTRA_LOGOUT_RESULT: " + res);
                    // The logout event always uses code 20; the received result is only logged.
                    notifyDisconnect(20);
                }
                else if (action.equals("com.iPass.intent.DS.login_started"))
                {
                    setSequenceNumber(intent);
                }
            }
        }

        private void setSequenceNumber(Intent intent)
        {
            final long sequence = intent.getLongExtra("sequence", -1);
            Log.i(TAG, "EXTRA_HOTSPOTLOGIN_SEQUENCE: " + sequence);
            // A missing extra defaults to -1, so it is skipped along with zero and negative
            // values.
            if(sequence > 0)
            {
                String dsSequence = String.valueOf(sequence);
                addSequenceNumber(dsSequence);
            }
        }
    };

    private void addAuthenticationResult(int responseCode, String connStatus)
    {
        // Without an accumulator, login results are only broadcast and not recorded. Otherwise
        // four leaves are added: the mapped code, the status flag, and the end time as text and in
        // milliseconds.
        if (mAccumulator != null)
        {
            mAccumulator.addLeafAccumulator(
                    new OMLeafAccumulator("connectionStatusCode", String
                            .format("%d", responseCode)));
            Log.i(TAG, "SQM_CODE: ", responseCode);
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator(
                    "connectionStatus", connStatus));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator(
                    "ConnectionEndTime", TimeUtil.getCurrentTime()));
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator(
                    "ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        }
    }

    private void addSequenceNumber(String sequence)
    {
        if(mAccumulator != null && sequence != null)
        {
            mAccumulator.addLeafAccumulator(new OMLeafAccumulator(
                    "dsLoginSequence", sequence));
        }
    }

    private boolean isAuthSucceeded(int responseCode)
    {
        boolean res = false;
        switch (responseCode)
        {
            case 50:
            case 51:
            case 52:
            case 53:
                res = true;
                break;
        }
        return res;
    }

    public void setAuthTimeout(int timeoutSecs)
    {
    }

    public void setTLSProtocols(String[] tlsProtocols)
    {
    }

    public void setAllowedInSecureLogin(boolean allowedInSecureLogin)
    {
    }

    public void setNetworkTCAcceptance()
    {
        Log.i(TAG, "DS NetworkTC Acceptance entry");
        // Passes the user's acceptance to the helper, which follows a 106 result that was
        // broadcast with its terms message.
        mDsHelper.setNetworkTCAccepted();
        Log.i(TAG, "DS NetworkTC Acceptance exit");
    }

    public void setAuthRetryEnabled(boolean authRetryEnabled)
    {
    }
}
