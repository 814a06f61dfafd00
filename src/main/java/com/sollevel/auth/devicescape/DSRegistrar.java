package com.sollevel.auth.devicescape;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.sollevel.data.DsPref;
import com.sollevel.jsonlog.connection.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DSRegistrar implements ServiceConnection
{
    private static String TAG = "OM.DSRegistrar";
    private CountDownLatch mRegDataAvailableSignal;
    private static final Object syncObj = new Object();
    private Context mContext;
    private Bundle mRegDataBundle;

    public DSRegistrar(Context context)
    {
        mContext = context;
    }

    /**
     * Initiate DSService Registration using contextual information as input
     *
     * @return boolean - Registration successful (true/false)
     */
    public boolean register(String dialerId)
    {
        boolean bRet = false;
        try
        {
            if (null == dialerId)
            {
                Log.e(TAG, "dialerId cannot be null");
                return bRet;
            }
            String email = normalize(dialerId) + "@registrar.example";
            String password = normalize(dialerId);
            if (email.startsWith("00000"))
            {
                Log.e(TAG, "default dialer ID, skipping registration");
                return bRet;
            }
            bRet = registerUsingAS(email, password);
        }
        catch (Exception ex)
        {
            // Do nothing, registration failed.
        }
        return bRet;
    }

    /**
     * Registers the DSService using the DS Registration API.
     * 
     * @param email - Registration email
     * @param password - Registration password
     * @return TRUE if registration is successful
     */
    private boolean registerUsingAS(String email, String password)
    {
        synchronized (syncObj)
        {
            boolean bRet = false;

            Log.i(TAG, "registerDSUsingAS called");

            final int iRet = registerDSUsingAS(email, password);

            Log.i(TAG, "registerDSUsingAS return=", iRet);

            if (1 == iRet)
            {
                bRet = true;
            }

            return bRet;
        }
    }

    /**
     * Hands over the Registration information to the SDK API for the registration of the Devicescape Module.
     * 
     * @param email
     * @param password
     * @return 1 for registration success, -1 if already registered or no registration data is available,
     *         otherwise the result of the registration API
     */
    private int registerDSUsingAS(String email, String password)
    {
        int iRet = -1;

        if (!DsPref.getInstance(mContext).isDsRegistered())
        {
            DSRegData regData = getDSRegData(email, password);
            if (regData != null)
            {
                DSRegistrationHelper dsRegistrationHelper = new DSRegistrationHelper();
                dsRegistrationHelper.registerCallback(new DSRegistrationCallback());
                iRet = dsRegistrationHelper.registerDSUsingAs(mContext, regData);
            }
            else
            {
                Log.e(TAG, "DS Registration data is null, registration cannot proceed!!!");
            }
        }
        return iRet;
    }

    /**
     * Receives the registration status and stores it.
     */
    private class DSRegistrationCallback implements DSRegistrationHelper.IDSRegistrationCallback
    {
        public void onDSRegistrationCallback(boolean regState)
        {
            setDSRegistered(regState);
        }

    }

    /**
     * This function returns an OBJECT that contains DS registration data gathered from user context and system context.
     * The back-end services require the same to register the DS module.
     * 
     * @param email - Registration email
     * @param password - Registration password
     * 
     * @return The registration data attributes collected from context information
     */
    public DSRegData getDSRegData(String email, String password)
    {
        DSRegData regData = null;

        if (!DsPref.getInstance(mContext).isDsRegistered())
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.iPass.intent.DSRegData_Available");

            HandlerThread handlerThread = new HandlerThread("DSRegData-Receiver");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            Handler handler = new Handler(looper);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                mContext.registerReceiver(_receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                mContext.registerReceiver(_receiver, filter, null, handler);
            }

            mRegDataBundle = null;
            mRegDataAvailableSignal = new CountDownLatch(1);

            DSHelper.getInstance(mContext).asyncGetRegData();

            waitForResult(5000L);
            mContext.unregisterReceiver(_receiver);
            handlerThread.quit();

            if (mRegDataBundle != null)
            {
                String hotspotUuid = mRegDataBundle.getString("uuid");
                String hotspotSig = mRegDataBundle.getString("sig");
                String hotspotEncKeyStr = mRegDataBundle.getString("enckey");
                String hotspotKeyStr = mRegDataBundle.getString("key");
                String typeStr = mRegDataBundle.getString("type");
                String model = mRegDataBundle.getString("model");
                String country = mRegDataBundle.getString("country");
                String locale = mRegDataBundle.getString("locale");

                regData = new DSRegData(typeStr, hotspotUuid, hotspotEncKeyStr, hotspotKeyStr, locale, model, country, email, password, hotspotSig);

                if (regData != null) {
                    try {
                        Log.i(TAG, "Registration data:uuid=", regData.muuid != null ? URLDecoder.decode(regData.muuid, "UTF-8") : "", "Email=", regData.mEmail != null ? regData.mEmail : "");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }

        return regData;
    }

    /**
     * Waits for specified time for a pre-determined signal
     * 
     * @param iTimeout - Time to wait
     */
    private void waitForResult(long iTimeout)
    {
        try
        {
            Log.d(TAG, "Waiting for Regdata Result...");
            mRegDataAvailableSignal.await(iTimeout, TimeUnit.MILLISECONDS);
            Log.d(TAG, "Waiting for Regdata Result Done");
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex);
        }
    }

    /**
     * Sets a predetermined signal to release the wait currently in progress
     */
    private void setDataAvailableSignal()
    {
        Log.d(TAG, "Setting Data Available Signal");
        mRegDataAvailableSignal.countDown();
    }

    /**
     * Appends to the input one character per input character: 'L' for a lowercase letter, 'X' otherwise.
     */
    private String normalize(String inString)
    {
        StringBuffer buf = new StringBuffer(20);
        for (int i = 0; i < inString.length(); i++)
        {
            if ((inString.charAt(i) >= 'a') && (inString.charAt(i) <= 'z'))
            {
                buf.append('L');
            }
            else
            {
                buf.append('X');
            }
        }
        return inString + buf.toString();
    }

    /**
     * Receiver for the intent containing the registration data
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            Log.i(TAG, "onReceive: " + intent.getAction());

            if (action.equals("com.iPass.intent.DSRegData_Available"))
            {
                // This is reponse for Reg Data
                Bundle responseBundle = intent.getExtras();
                mRegDataBundle = responseBundle;
                setDataAvailableSignal();
                Log.i(TAG, "response bundle received");
            }
        }

    };

    /**
     * marks the devicescape registered flag in client and ds preference files
     * 
     * @param regState
     */
    public void setDSRegistered(boolean regState)
    {
        if (regState)
        {
            DSHelper.getInstance(mContext).setDSRegistered();
        }
        Log.i(TAG, "DSService regState ", regState);

        DsPref.getInstance(mContext).setDsRegistered(regState);
    }

    public void onServiceConnected(ComponentName className, IBinder service)
    {
        Log.i(TAG, "service connected");
    }

    public void onServiceDisconnected(ComponentName className)
    {
        Log.i(TAG, "service disconnected");
    }

}
