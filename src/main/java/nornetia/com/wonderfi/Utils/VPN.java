/*
 * Reports the state of the VPN network as one of the status constants and opens the system VPN
 * settings screen. checkVPN reads the connectivity service's VPN network info. openVpnSettings
 * picks the settings action by API level and shows a toast if starting it throws.
 */
package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import nornetia.com.wonderfi.R;

public class VPN {

    public static final int notconnected = 0;
    public static final int connected = 1;
    public static final int connecting = 2;
    public static final int notavailable = 3;
    public static final int oldversion = 4;

    /**
     * Checks run in order, so unavailable wins over connected and connected over connecting. A
     * null activity, a missing service or absent VPN info all yield notconnected, and oldversion
     * is never returned here.
     */
    public static int checkVPN(Activity activity) {
        if(activity != null){
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_VPN) != null)
            {
                if(!cm.getNetworkInfo(ConnectivityManager.TYPE_VPN).isAvailable())
                {
                    return notavailable;
                }
                if(cm.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnected())
                {
                    return connected;
                }
                if(cm.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnectedOrConnecting())
                {
                    return connecting;
                }
            }
        }
        return notconnected;
    }


    public static void openVpnSettings(Activity activity){

        try
        {
            // API level 23 and above use the public settings action; older levels use a plain
            // action string instead.
            if (Build.VERSION.SDK_INT > 22)
            {
                Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }else{
                Intent intent = new Intent("android.net.vpn.SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

            }
        }catch(Exception e) {

            Toast.makeText(activity, activity.getString(R.string.vpn_unable_to_open_settings), Toast.LENGTH_LONG).show();
        };
    }

}
