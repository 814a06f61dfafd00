/*
 * Helpers for device connectivity and hardware. They offer a quick check of the active network's
 * link state and a callback form that also probes a remote host over TCP. They also show a
 * blocking no-internet dialog, start the network-usage service after a delay, and check for GPS
 * and network location providers.
 */
package nornetia.com.wonderfi.Network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Services.CheckNetworkUsageService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Networks {

    /**
     * Returns true only when a context is given and the active network reports both connected and
     * available. No traffic is sent, so a connected link with no real internet access still
     * returns true.
     */
    public static boolean isInternetAvailable(Context currentContext) {
        if (currentContext != null) {
            ConnectivityManager conMgr = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable())
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * The listener runs on the caller's thread when the context is null or no network is active.
     * When the socket probe runs it is called from a background executor thread instead, so
     * listeners must not touch views directly.
     */
    public static void isInternetAvailable(Context currentContext,final iResponse callback) {
        if (currentContext == null)
            callback.response(false,"null context");
        else
        {
            ConnectivityManager conMgr = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {

                hasInternetConnection(new iResponse() {
                    @Override
                    public void response(boolean success, String response) {
                        callback.response(success,response);
                    }
                });

            } else {
                callback.response(false,"");
            }
        }
    }


    /**
     * Opens a TCP connection to port 53 of a public address with a 1000 ms timeout; a completed
     * connection counts as working internet.
     */
    static void hasInternetConnection(final iResponse callback) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {

                Socket sock = new Socket();
                try {
                    SocketAddress sockaddr = new InetSocketAddress("8.8.8.8", 53);
                    sock.connect(sockaddr, 1000);
                    sock.close();

                    callback.response(true, "");

                } catch (IOException e) {
                    // Timeouts, refused connections and unreachable hosts all land here; a null
                    // exception message is replaced by an empty string.
                    callback.response(false, e.getMessage() != null ? e.getMessage() : "");
                }

            }
        });
        // shutdown lets the submitted probe finish and then ends the single thread, so each call
        // creates and discards its own executor.
        executor.shutdown();
    }

    /**
     * Must be called on the UI thread, like any dialog.
     */
    public static void showNoInternetDialog(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        View dialogView = inflater.inflate(R.layout.view_error,null);

        builder.setView(dialogView);

        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.textView);
        txtTitle.setText(activity.getResources().getString(R.string.error));

        final TextView txtDescription = (TextView) dialogView.findViewById(R.id.txtForgotDescription);
        String text = activity.getResources().getString(R.string.no_internet_connection);
        txtDescription.setText(text);

        final AlertDialog dialog = builder.create();

        final ImageView xBtn = (ImageView) dialogView.findViewById(R.id.btnX);
        xBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog != null)
                    dialog.dismiss();
            }
        });

        // Not cancelable, so Back and outside touches are ignored and only the X button closes the
        // dialog.
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The service is started 5000 ms later, and the given
     * context is held until then.
     */
    public static void checkNetworks(final Context context) {

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(context,CheckNetworkUsageService.class);
                context.startService(i);
            }
        },5000);
    }


    /**
     * Scans every provider the LocationManager knows, enabled or not, so this tells whether GPS
     * hardware exists, not whether it is switched on.
     */
    public static boolean hasGpsModule(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        List<String> allProviders = locationManager.getAllProviders();
        for (String prov : allProviders) {
            if (prov.equals(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasGpsModule, looking for the network-based location provider instead.
     */
    public static boolean hasNetworkModule(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        List<String> allProviders = locationManager.getAllProviders();
        for (String prov : allProviders) {
            if (prov.equals(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        }
        return false;
    }
}
