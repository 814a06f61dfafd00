/*
 * UI feedback helpers: a persistent status-bar notification for the connection, a text-entry
 * dialog, and a custom-layout toast. The notification always uses CONNECTION_NOTIFICATION_ID, so
 * each showNotification call replaces the single existing one, and cancelConnectionNotification
 * removes it. The dialog clears iPass.askingForKey whenever it is closed through either of its
 * buttons, and reports the result through DialogResponse. The toast inflates its own layout from
 * the calling activity.
 */
package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nornetia.com.wonderfi.Interfaces.DialogResponse;
import nornetia.com.wonderfi.Network.iPass;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Views.TranslatedTextView;

public class Notify {

    public String type = "Active";
    public static final int CONNECTION_NOTIFICATION_ID = 11229135;

    public static void showNotification(Context activity,String txt) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(activity);
        Notification n = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.drawable.pass);
        else    builder.setSmallIcon(R.drawable.pass_icon);
        builder.setWhen(System.currentTimeMillis()).setOngoing(true)
                .setContentTitle(activity.getString(R.string.app_name))
                .setContentText(txt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            n = builder.build();
        // The ongoing flag and FLAG_NO_CLEAR keep the user from swiping or clearing the
        // notification. Only cancelConnectionNotification removes it.
        n.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(CONNECTION_NOTIFICATION_ID, n);
    }

    public static void cancelConnectionNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CONNECTION_NOTIFICATION_ID);
    }

    public static void showDialog(final Activity activity, String title, final DialogResponse dialogResponse) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.customdialog);
        dialog.setTitle(title);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final TextView etResponse = (TextView) dialog.findViewById(R.id.etResponse);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TranslatedTextView btnOk = (TranslatedTextView) dialog.findViewById(R.id.btnOk);

        tvTitle.setText(title);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the flag before notifying the listener, then dismisses the dialog.
                iPass.askingForKey = false;
                dialogResponse.cancel();
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a toast and leaves the dialog open, so the listener only ever
                // receives non-empty text.
                if (etResponse.getText().toString().isEmpty()) {
                    Toast.makeText(activity, "Please enter some text.", Toast.LENGTH_LONG).show();
                } else {
                    // The listener runs before the flag is cleared and the dialog is dismissed.
                    dialogResponse.response(etResponse.getText().toString());
                    iPass.askingForKey = false;
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    public static void showCustomToast(Activity activity, String response, boolean Long) {

        LayoutInflater inflater = activity.getLayoutInflater();

        // The layout comes from the newtoast resource, and its tvToast view shows the message.
        View layout = inflater.inflate(R.layout.newtoast,
                (ViewGroup) activity.findViewById(R.id.toastroot));

        TextView text = (TextView) layout.findViewById(R.id.tvToast);
        text.setText(response);

        Toast toast = new Toast(activity);
        // The toast is anchored to the bottom of the screen and raised by 200 pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        if (Long)
        toast.setDuration(Toast.LENGTH_LONG);
        else
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
