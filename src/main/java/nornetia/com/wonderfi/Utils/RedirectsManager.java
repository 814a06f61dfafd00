/*
 * Pulls one value out of the query part of a buy-pass redirect URL, or returns null when the URL
 * has no "?" or lacks the expected key-value form. A lazily created shared instance holds the
 * parser.
 */
package nornetia.com.wonderfi.Utils;

import android.content.Context;
import android.util.Log;

public class RedirectsManager {

    public static RedirectsManager instance;
    private static final String TAG = RedirectsManager.class.getSimpleName();

    public static RedirectsManager getInstance() {
        if (instance == null) {
            instance = new RedirectsManager();
        }

        return instance;
    }

    public String parseBuyPassRedirect(Context context, String url) {
        Log.i("parseRedirectUrl", url);
        String response = null;
        String tmpArr[] = url.split("\\?");
        if (tmpArr == null
                || tmpArr.length < 2
                || tmpArr[tmpArr.length - 1] == null
                || (response = tmpArr[tmpArr.length - 1]) == null) {
            Log.e(TAG, "unexpected url");
            return null;
        }

        if (response.contains(Keys.ERROR)) {
            String[] subResponseArr = response.split("&");
            if (subResponseArr == null
                    || subResponseArr.length < 2) {
                return null;
            }

            String onSuccess = subResponseArr[0].split("=")[1];
            // With the error marker present, a first value of "false" returns the whole second
            // pair, for "ok=false&reason=x" that is "reason=x", not just its value; any other
            // first value is returned itself.
            response = onSuccess.equalsIgnoreCase("false") ? subResponseArr[1] : onSuccess;
        } else {
            if (response.contains("=")) {
                // Only the text between the first and second "=" is kept, so "a=b&c=d" yields
                // "b&c".
                response = response.split("=")[1];
            } else {
                Log.e(TAG, "unexpected url");
                return null;
            }
        }

        return response;
    }
}
