/*
 * Wraps one shared FirebaseAnalytics instance behind static helpers that log events and set the
 * current screen. getDefaultTracker must run first to create that instance. Until then logEvent
 * and setScreenName do nothing, and both swallow any Exception so analytics failures never reach
 * their callers.
 */
package nornetia.com.wonderfi.Analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    static FirebaseAnalytics analytics;

    /**
     * Creates the shared instance lazily on the first call; later calls ignore their context and
     * return the same object.
     */
    static public FirebaseAnalytics getDefaultTracker(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    static public void logEvent(String itemId, String itemName, String contentType, String event){

        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

            if (analytics != null) {
                analytics.logEvent(event, bundle);
            }

        } catch (Exception e) {
        }
    }

    static public void setScreenName(Activity context, String screenName) {

       try {

           if(context != null && screenName != null) {

               if (analytics != null) {
                   analytics.setCurrentScreen(context, screenName, null /* class override */);
               }
           }

       } catch (Exception e) {
       }
    }
}
