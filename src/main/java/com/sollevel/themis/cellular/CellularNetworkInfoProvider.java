/*
 * Reads the cells the device is registered on from the Android TelephonyManager and turns each
 * into a CellularNetworkInfo. GSM, WCDMA and LTE cells fill the country, network, area and cell
 * fields, while CDMA cells fill only the system, network and base station fields. Cells of any
 * other type are logged and skipped. The result is null when the SDK level is too low, location
 * permission is missing or no cell list is available.
 */
package com.sollevel.themis.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CellularNetworkInfoProvider {

    private final String TAG = "OM.CNIP";

    private final Context mContext;
    public CellularNetworkInfoProvider(Context context) {
        mContext = context;
    }

    /**
     * Below JELLY_BEAN_MR1 the lookup is skipped and null is returned, so callers must handle null
     * as well as an empty list.
     */
    public ArrayList<CellularNetworkInfo> getCellularNetworkInfo() {
        ArrayList<CellularNetworkInfo> mCellularNetworkInfoList = null;
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mCellularNetworkInfoList = getRegisteredCellInfo();
        }
        return mCellularNetworkInfoList;
    }

    @TargetApi(18)
    private ArrayList<CellularNetworkInfo> getRegisteredCellInfo(){
        // Without location permission, null is returned before the telephony service is used.
        if (!RuntimePermissionHelper.getInstance(mContext).hasLocationPermission()){
            Log.i(TAG, "Permission denied by the user");
            return null;
        }
        ArrayList<CellularNetworkInfo> cellularNetworkInfoList = new ArrayList<CellularNetworkInfo>();
        try {
            TelephonyManager phoneContext = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfoList = phoneContext.getAllCellInfo();
            if( cellInfoList == null ){
                Log.i( TAG, "no cell info list available");
                return null;
            }

            for (CellInfo cell : cellInfoList) {
                // Cells the device is not registered on are ignored, so an empty list means no
                // registered cell was reported.
                if( cell.isRegistered() ) {
                    if (cell instanceof CellInfoGsm) {
                        CellIdentityGsm ci = ((CellInfoGsm) cell).getCellIdentity();
                        cellularNetworkInfoList.add(new CellularNetworkInfo(ci.getMcc(), ci.getMnc(), ci.getLac(), ci.getCid(), 0, 0, 0));
                    }
                    else if (cell instanceof CellInfoCdma) {
                        CellIdentityCdma ci = ((CellInfoCdma) cell).getCellIdentity();
                        cellularNetworkInfoList.add(new CellularNetworkInfo(0, 0, 0, 0, ci.getBasestationId(), ci.getNetworkId(), ci.getSystemId()));
                    }
                    else if (cell instanceof CellInfoLte) {
                        CellIdentityLte ci = ((CellInfoLte) cell).getCellIdentity();
                        // LTE cells have no location area code, so their tracking area code goes
                        // into the area field.
                        cellularNetworkInfoList.add(new CellularNetworkInfo(ci.getMcc(), ci.getMnc(), ci.getTac(), ci.getCi(), 0, 0, 0));
                    }
                    else if (cell instanceof CellInfoWcdma) {
                        CellIdentityWcdma ci = ((CellInfoWcdma) cell).getCellIdentity();
                        cellularNetworkInfoList.add(new CellularNetworkInfo(ci.getMcc(), ci.getMnc(), ci.getLac(), ci.getCid(), 0, 0, 0));
                    }
                    else {
                        // cell type not handled above
                        Log.e( "Unknown Type!");
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, such as a null telephony service, is logged, and the cells added before
            // it are still returned.
            Log.e(TAG, "Exception", e.getMessage());
        }
        return cellularNetworkInfoList;
    }
}
