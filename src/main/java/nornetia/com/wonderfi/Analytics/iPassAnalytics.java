/*
 * Logs events through Analytics.logEvent, tagging each one with the fixed content type "IPass
 * Actions".
 */
package nornetia.com.wonderfi.Analytics;

public class iPassAnalytics {

    public static final  String contentType = "IPass Actions";

    public static void send(String itemId, String itemName, String event){
        Analytics.logEvent(itemId, itemName, contentType, event);
    }
}
