/*
 * A broadcast receiver whose onReceive returns without acting on the context or intent it is
 * given.
 */
package nornetia.com.wonderfi.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReceiver extends BroadcastReceiver {

    final String TAG = "WifiReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
