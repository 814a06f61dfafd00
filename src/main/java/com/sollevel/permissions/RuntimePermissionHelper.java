/*
 * Keeps a single helper that tracks callbacks waiting for runtime permission answers and forwards
 * permission requests to whichever ISMCPermissionRequestCallback is currently set. A request runs
 * from askLocationPermission into askPermission. That method queues one PermissionWrapper per
 * permission in mPermissionsCallbacks, then hands a RuntimePermissionData to the request callback,
 * with this object as the responder. Answers come back through onRequestPermissionsResult or
 * onPermissionResponse, which walk the queue under mSyncLock and fire each matching callback. Fine
 * location is the only permission requested here; once it is granted, location updates are
 * registered through LocationHelper.
 */
package com.sollevel.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.sollevel.osplugin.location.LocationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RuntimePermissionHelper implements ISMCPermissionResponseCallback
{   
    public static final int ACTIVATION            = 1;
    public static final int NETWORK               = 2;
    public static final int LOG                   = 3;

    private static RuntimePermissionHelper mInstance = null;
    /**
     * Guards mPermissionsCallbacks; askPermission, onPermissionResponse and
     * registerResponseCallback all lock on it.
     */
    private static final Object mSyncLock = new Object();
    /**
     * Request code used for the location request; onRequestPermissionsResult acts only on this
     * code.
     */
    public static final int REQUEST_CODE = 100;

    public static final int REQUEST_CODE_ACTIVATION = 150;
    public static final int REQUEST_CODE_NETWORK    = 200;


    /**
     * Pending answers, one wrapper per permission and callback pair, kept until a granted result
     * removes it.
     */
    private List<PermissionWrapper> mPermissionsCallbacks = new ArrayList<PermissionWrapper>();
    private Context mContext;
    /**
     * Set only after the location permission was actually asked for, so the automatic ask in
     * setPermissionRequestCallback happens at most once.
     */
    private boolean mIsFirstRequestDone = false;
    private ISMCPermissionRequestCallback mRequestCallback;
    
    
    private RuntimePermissionHelper(Context context){
        mContext = context;
    }
    
    /**
     * The first context passed in is kept; later calls return the same instance and ignore their
     * context.
     */
    public static RuntimePermissionHelper getInstance(Context context){
        if (mInstance == null){
            mInstance = new RuntimePermissionHelper(context);
        }
        return mInstance;
    }
    
    /**
     * When the permission is already held the flag stays false, so each later non-null callback
     * passed in calls register again.
     */
    public void setPermissionRequestCallback(ISMCPermissionRequestCallback callback){
        mRequestCallback = callback;
        
        //If there is a request callback and the first request has not been done yet,
        //we ask for the Location permission or register the Location Helper to start receiving
        //location updates
        if (mRequestCallback != null && !mIsFirstRequestDone){
            if (!hasLocationPermission()){
                askLocationPermission();
                mIsFirstRequestDone = true;
            }else {
                //If we have the Location permission then we register for locations
                LocationHelper.getInstance(mContext).register(true, false);
            }
        }
    }
    
    /**
     * The queued callback registers for locations only on a grant for fine location; a denial
     * leaves its wrapper queued for later answers.
     */
    private void askLocationPermission(){
        askLocationPermission(new PermissionResponseCallback(){
            @Override
            public void onPermissionResponse(String permName, int permResult){
                if (permName.equals(Manifest.permission.ACCESS_FINE_LOCATION) && (permResult == PackageManager.PERMISSION_GRANTED)){
                    LocationHelper.getInstance(mContext).register(true, false);
                }
            }
        });
    }
    
    private synchronized void askLocationPermission(PermissionResponseCallback responseCallback){
        // When the permission is already granted nothing is queued or requested, so the passed
        // callback does not fire.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
        {   
            askPermission(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, responseCallback, REQUEST_CODE);
        }
    }
    
    /**
     * Wrappers are queued before the request goes out, so an answer arriving at once still finds
     * them. With no request callback set, the wrappers stay queued but no request is sent; they
     * fire only on a later answer for the same permission.
     */
    private void askPermission(String[] perName, PermissionResponseCallback responseCallback, int requestID){
        synchronized (mSyncLock)
        {
            for (String permission : perName){
                if (responseCallback != null){
                    mPermissionsCallbacks.add(new PermissionWrapper(permission, responseCallback));
                }
            }
        }
        RuntimePermissionData runtimePermissionData = new RuntimePermissionData();
        runtimePermissionData.setRequestCode(requestID);
        runtimePermissionData.setPermissions(perName);
        runtimePermissionData.setResponseCallback(responseCallback);
        if (mRequestCallback != null){
            mRequestCallback.onPermissionRequest(runtimePermissionData, this);
        }
    }
    
    public boolean hasLocationPermission(){
        boolean ret = false;
        ret = (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        return ret;
    }
    
    /**
     * ACTIVATION and LOG return true without any check; NETWORK returns the location state and
     * starts a location request when it is missing.
     */
    public boolean checkPermissions(int pType, int requestID){
        boolean ret = true;
        switch (pType)
        {
            case ACTIVATION:
                break;
            case NETWORK:
                ret = hasLocationPermission();
                if (!ret){
                    askLocationPermission();
                }
                break;
            case LOG:
                break;
            default:
                ret = false;
                break;
            }
        return ret;
    }

    public boolean hasStoragePermission()
    {
        return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasTelephonyPermission()
    {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * permissions and grantResults are read as parallel arrays over the length of grantResults.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode)
        {
        case REQUEST_CODE:
            //we need to loop all the permissions, so we can make sure all the pending
            //callbacks will be executed
            for (int commandIndex = 0; commandIndex < grantResults.length; commandIndex++){
                onPermissionResponse(permissions[commandIndex], grantResults[commandIndex]);
            }
            break;
        }
    }
    
    @Override
    public void onPermissionResponse(String permission, int response){
        synchronized (mSyncLock)
        {
            for (Iterator<PermissionWrapper> i = mPermissionsCallbacks.iterator(); i.hasNext();) {
                PermissionWrapper wrapper = i.next();
                if ((wrapper.mPermission != null) && (wrapper.mResponseCallback != null)){
                    if (wrapper.mPermission.equalsIgnoreCase(permission)){
                        wrapper.mResponseCallback.onPermissionResponse(permission, response);
                        //Remove the permission wrapper from the list only if the response result is PackageManager.PERMISSION_GRANTED
                        if (response == PackageManager.PERMISSION_GRANTED){
                            i.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues a callback without sending a request; it fires when an answer for that permission
     * arrives.
     */
    public void registerResponseCallback(String permission, PermissionResponseCallback responseCallback)
    {
        synchronized (mSyncLock)
        {
            mPermissionsCallbacks.add(new PermissionWrapper(permission, responseCallback));
        }
    }
    /**
     * Release the reference to the request callback
     */
    public void removeRequestCallback(){
        mRequestCallback = null;
    }

    private static class PermissionWrapper{
        private String mPermission;
        private PermissionResponseCallback mResponseCallback;
        
        PermissionWrapper(String permission, PermissionResponseCallback responseCallback){
            mPermission = permission;
            mResponseCallback = responseCallback;
        }
    }
}
