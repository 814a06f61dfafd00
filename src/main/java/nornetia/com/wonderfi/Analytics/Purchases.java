/*
 * Logs purchase events through Analytics.logEvent, tagging each one with the fixed content type
 * "Purchase Success".
 */
package nornetia.com.wonderfi.Analytics;

public class Purchases {

    public static final  String contentType = "Purchase Success";

    public static void send(String itemId, String itemName, String event){
        Analytics.logEvent(itemId, itemName, contentType, event);
    }
}
