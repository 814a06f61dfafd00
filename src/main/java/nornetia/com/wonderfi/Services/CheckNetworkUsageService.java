/*
 * Records received-byte traffic per day, split into mobile and the rest, which is counted as
 * Wi-Fi, each time the service is created, and then stops itself. It reads the device-wide
 * TrafficStats counters and subtracts the totals saved in shared preferences on the previous run
 * to get what arrived since. It adds that amount to the DB_Manager row for today's yyyy-MM-dd
 * date, creating the row if none exists. The current counters are then saved as the new baseline.
 * Any exception is logged, and the service still stops.
 */
package nornetia.com.wonderfi.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import nornetia.com.wonderfi.Beans.NetworkDetails;
import nornetia.com.wonderfi.DB.DB_Manager;
import nornetia.com.wonderfi.Utils.DateUtil;
import nornetia.com.wonderfi.Utils.SharedPrefs;

import java.util.Date;

public class CheckNetworkUsageService extends Service {

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = SharedPrefs.getSP(this);
        spe = SharedPrefs.getEditor(this);
        checkDataUsage();
    }

    private void checkDataUsage(){
        try {
            long totalAmount = TrafficStats.getTotalRxBytes();
            long mobileAmount = TrafficStats.getMobileRxBytes();
            long wifiAmount = totalAmount - mobileAmount;
            NetworkDetails netDetail = DB_Manager.getDbManager(this).getusageByDay(DateUtil.getDateFormat().format(new Date(System.currentTimeMillis())));
            // On the very first run the baseline is set to the current counter, so both deltas
            // come out as zero.
            if(!sp.contains("lastWifiAmount")){
                spe.putLong("lastWifiAmount", wifiAmount).apply();
            }
            if(!sp.contains("lastMobileAmount")){
                spe.putLong("lastMobileAmount", mobileAmount).apply();
            }
            long lastWifiAmount = sp.getLong("lastWifiAmount", 0);
            long lastMobileAmount = sp.getLong("lastMobileAmount", 0);
            long deltaWifi = wifiAmount - lastWifiAmount;
            long deltaMobile = mobileAmount - lastMobileAmount;

            // A counter lower than the saved one means it restarted from zero, so the whole
            // current value counts as new. For example, saved 5000 and now 1200 gives 1200, not
            // -3800.
            if (deltaWifi < 0) deltaWifi = wifiAmount;
            if (deltaMobile < 0) deltaMobile = mobileAmount;

            if (netDetail == null){
                netDetail = new NetworkDetails();
                netDetail.Day_usage = DateUtil.getDateFormat().format(new Date(System.currentTimeMillis()));
                netDetail.Wifi_usage = String.valueOf(deltaWifi);
                netDetail.Mobile_usage = String.valueOf(deltaMobile);
                DB_Manager.getDbManager(this).addDetails(netDetail);
            }
            else{
                // Usage is stored as decimal strings, so it is parsed, summed and written back as
                // text. For example, "1000" plus a delta of 250 becomes "1250".
                netDetail.Wifi_usage = String.valueOf(Long.parseLong(netDetail.Wifi_usage) + deltaWifi);
                netDetail.Mobile_usage = String.valueOf(Long.parseLong(netDetail.Mobile_usage) + deltaMobile);
                DB_Manager.getDbManager(this).updateNetworkDetails(netDetail);
            }
            // The baseline is saved only after the database write. If anything above throws, the
            // old baseline stays, and those bytes are counted on the next run.
            spe.putLong("lastWifiAmount", wifiAmount).apply();
            spe.putLong("lastMobileAmount", mobileAmount).apply();
            stopSelf();
        }catch (Exception ex){
            Log.i("TAG",String.valueOf(ex.getMessage()));
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
