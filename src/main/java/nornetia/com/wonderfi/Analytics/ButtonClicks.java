/*
 * Logs a fixed set of button-click events to Firebase through Analytics.logEvent. Each action has
 * a static triple of item id, item name and event name, and a matching method passes that triple
 * with the shared content type "Button Click". Item ids run as the strings "1" to "16" in
 * declaration order. Nothing is logged unless Analytics.getDefaultTracker has already created the
 * tracker.
 */
package nornetia.com.wonderfi.Analytics;

public class ButtonClicks {

    /**
     * Sent as the content type with every event from this class, which lets these clicks be told
     * apart from the "Purchase Success" and "IPass Actions" events.
     */
    public static final  String contentType = "Button Click";

    /**
     * Item ids are strings because Analytics.logEvent takes every value as a String and stores it
     * in the bundle with putString.
     */
    static String forgotPasswordItemId = "1";
    static String forgotPasswordItemName = "Forgot Password";
    /**
     * Event names are lowercase words with no spaces, while the item names beside them keep spaces
     * and capitals.
     */
    static String forgotPasswordEvent = "forgotpassword";

    static String loginItemId = "2";
    static String loginItemName = "Login";
    static String loginEvent = "login";

    static String registerItemId = "3";
    static String registerItemName = "Register";
    static String registerEvent = "register";

    static String purchasePassItemId = "4";
    static String purchasePassItemName = "Purchase Pass";
    static String purchasePassEvent = "purchasepass";

    static String purchaseVpnItemId = "5";
    static String purchaseVpnItemName = "Purchase VPN";
    static String purchaseVpnEvent = "purchasevpn";

    static String purchaseMapsItemId = "6";
    static String purchaseMapsItemName = "Purchase Maps";
    static String purchaseMapsEvent = "purchasemaps";

    static String redeemPassItemId = "7";
    static String redeemPassItemName = "Redeem Pass";
    static String redeemPassEvent = "redeempass";

    static String changePasswordItemId = "8";
    static String changePasswordItemName = "Change Password";
    static String changePasswordEvent = "changepassword";

    static String openFAQItemId = "9";
    static String openFAQItemName = "Open FAQ";
    static String openFAQEvent = "openfaq";

    static String checkUsageItemId = "10";
    static String checkUsageItemName = "Check Usage";
    static String checkUsageEvent = "checkusage";

    static String sendEmailItemId = "11";
    static String sendEmailItemName = "Send Email";
    static String sendEmailEvent = "sendemail";

    static String viewTutorialItemId = "12";
    static String viewTutorialItemName = "View Tutorial";
    static String viewTutorialEvent = "viewtutorial";

    static String offlineMapsItemId = "13";
    static String offlineMapsItemName = "Offline Maps";
    static String offlineMapsEvent = "offlinemaps";

    static String autoconnectItemId = "14";
    static String autoconnectItemName = "Auto Connect";
    static String autoconnectEvent = "autoconnect";

    static String notificationsItemId = "15";
    static String notificationsItemName = "Notifications";
    static String notificationsEvent = "notifications";

    static String downloadMapItemId = "16";
    static String downloadMapItemName = "Download Map";
    static String downloadMapEvent = "downloadmap";

    /**
     * Each method below takes no arguments and logs its own constant triple. A new button follows
     * the same pattern with the next unused id, "17", plus a name, an event and a method.
     */
    public static void forgotPassword(){
        Analytics.logEvent(forgotPasswordItemId, forgotPasswordItemName, contentType, forgotPasswordEvent);
    }

    public static void login(){
        Analytics.logEvent(loginItemId, loginItemName, contentType, loginEvent);
    }

    public static void register(){
        Analytics.logEvent(registerItemId, registerItemName, contentType, registerEvent);
    }

    public static void purchasePass(){
        Analytics.logEvent(purchasePassItemId, purchasePassItemName, contentType, purchasePassEvent);
    }

    public static void purchaseVPN(){
        Analytics.logEvent(purchaseVpnItemId, purchaseVpnItemName, contentType, purchaseVpnEvent);
    }

    public static void purchaseMaps(){
        Analytics.logEvent(purchaseMapsItemId, purchaseMapsItemName, contentType, purchaseMapsEvent);
    }

    public static void redeemPass(){
        Analytics.logEvent(redeemPassItemId, redeemPassItemName, contentType, redeemPassEvent);
    }

    public static void changePassword(){
        Analytics.logEvent(changePasswordItemId, changePasswordItemName, contentType, changePasswordEvent);
    }

    public static void openFAQ(){
        Analytics.logEvent(openFAQItemId, openFAQItemName, contentType, openFAQEvent);
    }

    public static void checkUsage(){
        Analytics.logEvent(checkUsageItemId, checkUsageItemName, contentType, checkUsageEvent);
    }

    public static void sendEmail(){
        Analytics.logEvent(sendEmailItemId, sendEmailItemName, contentType, sendEmailEvent);
    }

    public static void viewTutorial(){
        Analytics.logEvent(viewTutorialItemId, viewTutorialItemName, contentType, viewTutorialEvent);
    }

    public static void offlineMaps(){
        Analytics.logEvent(offlineMapsItemId, offlineMapsItemName, contentType, offlineMapsEvent);
    }

    public static void autoConnect(){
        Analytics.logEvent(autoconnectItemId, autoconnectItemName, contentType, autoconnectEvent);
    }

    public static void notifications(){
        Analytics.logEvent(notificationsItemId, notificationsItemName, contentType, notificationsEvent);
    }

    /**
     * Unlike the other methods, this one sends the caller's mapName as the Firebase event name.
     * Each distinct map name therefore becomes its own event, while item id "16" and item name
     * "Download Map" stay fixed. For example, downloadMap("Paris") logs an event named "Paris".
     */
    public static void downloadMap(String mapName){
        Analytics.logEvent(downloadMapItemId, downloadMapItemName, contentType, mapName);
    }
}
