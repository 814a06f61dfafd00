/*
 * Both methods get an Activity; Response also gets text and the DialogInterface.
 */
package nornetia.com.wonderfi.Interfaces;

import android.app.Activity;
import android.content.DialogInterface;

public interface InputResponse {
    void Response(Activity activity, String response, DialogInterface dialog);
    void Cancel(Activity activity);
}
