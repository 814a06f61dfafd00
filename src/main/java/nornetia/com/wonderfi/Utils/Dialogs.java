package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Alert dialogs. The flag marks an error or warning, which gets the alert icon.
 */
public class Dialogs {

    /**
     * Shows a message with an OK button. Safe to call from any thread: the dialog is built on the
     * UI thread, and nothing is shown once the activity is finishing.
     */
    public static void showMessage(final Activity act, final String title, final String message, final boolean isError) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null);
                if (isError) builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
        });
    }

    /**
     * Returns a builder with title, message and a Cancel button that only closes the dialog. The
     * caller adds the positive button (and may replace the negative one) and calls show() on the
     * UI thread.
     */
    public static AlertDialog.Builder showChoice(Context context, String title, String message, boolean isError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancel", null);
        if (isError) builder.setIcon(android.R.drawable.ic_dialog_alert);
        return builder;
    }
}
