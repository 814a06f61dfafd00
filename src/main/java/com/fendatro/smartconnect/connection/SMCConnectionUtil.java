/*
 * Translates between the sollevel library's enums and error codes and the plain int codes of the
 * public connection API, and merges saved SMC credentials into scanned Wi-Fi networks. Each
 * mapping is a switch with a fallback value (-1, 0, an empty string or UNINITIALIZED) for null or
 * unmatched input, so callers get a code back instead of an exception. The two connection-mode
 * methods are inverses over the codes 0 to 4. isOnline and isDisconnected test the status codes
 * that getConnectionStatusCode gives for CONNECTED and DISCONNECTED. The credential helpers change
 * the WiFiNetwork objects they are given in place.
 */
package com.fendatro.smartconnect.connection;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.update.AuthorizationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Package-private helpers that translate sollevel enums and codes into the int codes of the public
 * API.
 */
class SMCConnectionUtil {

    /**
     * Maps a sollevel connection status to its public status code, and gives -1 for null or any
     * status without a case. Several statuses share a code, so a code cannot be turned back into a
     * single status: PRE_AUTH, PRE_AUTH_RESULT_ACTION, AUTHENTICATING and LOGGING_IN all give 108,
     * CONNECTING and LINK_CONNECTING give 101, and ASSOCIATION_FAILED and IP_CONFIG_FAILED give
     * 121.
     */
    public static int getConnectionStatusCode(EnumConnectionStatus connectionStatus) {
        int connectionStatusCode = -1;
        // Null is checked before the switch because switching on a null enum throws a
        // NullPointerException.
        if (connectionStatus == null)   return connectionStatusCode;

        switch (connectionStatus) {
            case WIFI_KEY_INVALID:
                connectionStatusCode = 114;
                break;
            case WIFI_KEY_REQUIRED:
                connectionStatusCode = 113;
                break;
            case DISCONNECTED:
                connectionStatusCode = 112;
                break;
            // 111 and 112 are the exact values that isOnline and isDisconnected test for, so
            // changing them here means changing those checks too.
            case CONNECTED:
                connectionStatusCode = 111;
                break;
            case PRE_AMION:
                connectionStatusCode = 124;
                break;
            case AMION_FAILED:
                connectionStatusCode = 106;
                break;
            case CHECKING_CONNECTVITY:
                connectionStatusCode = 105;
                break;
            case LOGIN_SUCCESS:
                connectionStatusCode = 122;
                break;
            case CAPTCHA_CLOSE_LOGIN_FAILED:
                connectionStatusCode = 119;
                break;
            case CAPTCHA_SUCCESS:
                connectionStatusCode = 118;
                break;
            case LOGOUT_COMPLETED:
                connectionStatusCode = 110;
                break;
            case LOGGING_OUT:
                connectionStatusCode = 130;
                break;
            case LOGIN_FAILED:
                connectionStatusCode = 129;
                break;
            case DISCONNECTING:
                connectionStatusCode = 123;
                break;
            case CAPTCHA_TIMEOUT:
                connectionStatusCode = 116;
                break;
            // This group and the AUTHENTICATING/LOGGING_IN group below both yield 108, so
            // pre-authentication and login reach callers as one code.
            case PRE_AUTH:
            case PRE_AUTH_RESULT_ACTION:
                connectionStatusCode = 108;
                break;
            case NETWORK_REQUEST_BLOCKED:
                connectionStatusCode = 131;
                break;
            case AUTHENTICATING:
            case LOGGING_IN:
                connectionStatusCode = 108;
                break;
            case LINK_CONNECTED:
                connectionStatusCode = 102;
                break;
            case CONNECTING:
            case LINK_CONNECTING:
                connectionStatusCode = 101;
                break;
            case RECEIVED_IP:
                connectionStatusCode = 104;
                break;
            case OBTAINING_IP:
                connectionStatusCode = 103;
                break;
            case CAPTCHA_PENDING:
                connectionStatusCode = 115;
                break;
            case CAPTCHA_FAILED:
                connectionStatusCode = 117;
                break;
            case CAPTCHA_GATEWAY_REJECTED:
                connectionStatusCode = 120;
                break;
            case CONNECTED_WALLED:
                connectionStatusCode = 107;
                break;
            case PERIODIC_SERVICE_CHECK:
                connectionStatusCode = 125;
                break;
            case NEED_NETWORK_TC_ACCEPT:
                connectionStatusCode = 126;
                break;
            // 127 is the status that getDetailedErrorCode handles separately: for it, that method
            // reads the AuthorizationResult in extra and ignores the error code.
            case AUTO_DISCONNECT:
                connectionStatusCode = 127;
                break;
            case CHECKING_QOE:
                connectionStatusCode = 128;
                break;
            case ASSOCIATION_FAILED:
            case IP_CONFIG_FAILED:
                connectionStatusCode = 121;
                break;
            default:
                connectionStatusCode = -1;
        }
        return connectionStatusCode;
    }

    /**
     * Checks the connection status code and error code to get more information about the
     * disconnect reason.
     *
     * @param connStatusCode - connection status code
     * @param errorCode - error code triggered via assessment or connection mgr
     * @param extra - extra information, an AuthorizationResult for auto disconnects
     * @return int - a detailed error code corresponding to the connection status code and error
     * code
     */
    static int getDetailedErrorCode(int connStatusCode, int errorCode, Object extra) {
        // 0 is the result when nothing matches, either for an auto disconnect that was not
        // rejected or for an error code with no case below.
        int detailedErrorcode = 0;

        // 127 is the auto disconnect status
        if (connStatusCode == 127) {
            // For an auto disconnect, only an AuthorizationResult of Rejected gives 109. Any other
            // extra, including null or an object of another type, leaves the result at 0.
            if (extra != null && extra instanceof AuthorizationManager.AuthorizationResult) {
                AuthorizationManager.AuthorizationResult result = (AuthorizationManager.AuthorizationResult) extra;
                if (result == AuthorizationManager.AuthorizationResult.Rejected) {
                    detailedErrorcode = 109;
                }
            }
        } else {
            // Outside auto disconnect, many source error codes collapse onto one detailed code.
            // For example, 17001, 19103 and 26010 all give 108, while 17103 alone gives 116. The
            // results reuse numbers in the 100 to 124 range that status codes also use, so a value
            // means something only together with the method that produced it.
            switch (errorCode) {

                case 20:
                case 50:
                case 51:
                case 52:
                case 53:
                    detailedErrorcode = 117;
                    break;

                case 14407:
                case 26000:
                    detailedErrorcode = 113;
                    break;

                case 17001:
                case 19103:
                case 26010:
                    detailedErrorcode = 108;
                    break;

                case 17050:
                case 26050:
                    detailedErrorcode = 112;
                    break;

                case 17100:
                case 17505:
                case 26005:
                    detailedErrorcode = 111;
                    break;

                case 17102:
                case 26102:
                    detailedErrorcode = 115;
                    break;

                case 17103:
                    detailedErrorcode = 116;
                    break;

                case 17105:
                    detailedErrorcode = 103;
                    break;

                case 17255:
                    detailedErrorcode = 101;
                    break;

                case 17303:
                    detailedErrorcode = 120;
                    break;

                case 17304:
                case 22500:
                    detailedErrorcode = 104;
                    break;

                case 17503:
                    detailedErrorcode = 114;
                    break;

                case 18100:
                case 21002:
                case 99999:
                    detailedErrorcode = 100;
                    break;

                case 18101:
                case 23005:
                    detailedErrorcode = 102;
                    break;

                case 19001:
                    detailedErrorcode = 106;
                    break;

                case 19002:
                    detailedErrorcode = 107;
                    break;

                case 20001:
                    detailedErrorcode = 121;
                    break;

                case 20002:
                    detailedErrorcode = 122;
                    break;

                case 20003:
                    detailedErrorcode = 123;
                    break;

                case 20004:
                    detailedErrorcode = 124;
                    break;

                case 21001:
                    detailedErrorcode = 119;
                    break;

                case 22002:
                case 22005:
                case 22101:
                case 22201:
                case 22301:
                    detailedErrorcode = 118;
                    break;

                case 26001:
                    detailedErrorcode = 105;
                    break;

                default:
                    detailedErrorcode = 0;
            }
        }
        return detailedErrorcode;
    }

    /**
     * Check if device is online
     *
     * @param connStatusCode connection status code
     * @return true if connection is online, false otherwise
     */
    static boolean isOnline(int connStatusCode) {
        // Only the exact CONNECTED code counts as online. States such as CONNECTED_WALLED (107) or
        // LINK_CONNECTED (102) return false.
        return connStatusCode == 111;
    }

    /**
     * Check if device is disconnected
     *
     * @param connStatusCode connection status code
     * @return true if connection is disconnected, false otherwise
     */
    static boolean isDisconnected(int connStatusCode) {
        // Only the DISCONNECTED code 112 matches. DISCONNECTING (123) and AUTO_DISCONNECT (127)
        // return false.
        return connStatusCode == 112;
    }

    /**
     * Maps the type of an available-networks update to an int from 1 to 4. Null, or a type without
     * a case, returns 0 because the default branch leaves the initial value.
     */
    static int getScanUpdateType(OMAvailableNetworksEvent.EnumUpdateType updateType) {
        int update = 0;

        if (updateType == null) return update;

        switch (updateType) {
            case ScanCompleted:
                update = 1;
                break;
            case ProvisionCompleted:
                update = 2;
                break;
            case AssessmentUpdate:
                update = 3;
                break;
            case ConnectionStatusUpdate:
                update = 4;
                break;
            default:
        }

        return update;
    }

    /**
     * Gives the WifiManager constant name for a Wi-Fi state int and an empty string for any other
     * value, so the result is never null.
     */
    static String getHumanReadableWifiState(int wifiState) {
        String afterState = "";
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                afterState = "WIFI_STATE_DISABLED";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                afterState = "WIFI_STATE_DISABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                afterState = "WIFI_STATE_ENABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                afterState = "WIFI_STATE_ENABLING";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                afterState = "WIFI_STATE_UNKNOWN";
                break;
        }
        return afterState;
    }

    /**
     * Inverse of the enum overload below: 1 to 4 map to OS, user, auto and forced connection.
     * Every other int, including 0 and negatives, maps to UNINITIALIZED instead of failing.
     */
    static EnumConnectionMode getConnectionMode(int connectionMode) {
        EnumConnectionMode enumConnMode;
        switch (connectionMode) {
            case 4:
                enumConnMode = EnumConnectionMode.FORCED_CONN;
                break;
            case 3:
                enumConnMode = EnumConnectionMode.AUTO_CONN;
                break;
            case 2:
                enumConnMode = EnumConnectionMode.USER_CONN;
                break;
            case 1:
                enumConnMode = EnumConnectionMode.OS_CONN;
                break;
            default:
                enumConnMode = EnumConnectionMode.UNINITIALIZED;
        }
        return enumConnMode;
    }

    /**
     * Converts the enum back to 0 to 4 with the same table, so converting any of the five values
     * to an int and back returns the same value. Null gives 0.
     */
    static int getConnectionMode(EnumConnectionMode connectionMode) {
        int connMode = 0;
        if (connectionMode == null) return connMode;

        switch (connectionMode) {
            case OS_CONN:
                connMode = 1;
                break;
            case USER_CONN:
                connMode = 2;
                break;
            case AUTO_CONN:
                connMode = 3;
                break;
            case FORCED_CONN:
                connMode = 4;
                break;
            case UNINITIALIZED:
            default:
                connMode = 0;
        }
        return connMode;
    }

    /**
     * Copies the credentials of the saved SMC networks onto the matching Wi-Fi networks and
     * builds the final network list, with the matching networks first.
     *
     * @param smcWifiList - Networks saved in SMC cache
     * @param networks - Networks folder data saved in-memory
     * @return the ordered network list, or networks unchanged if either list is null
     */
    static List<WiFiNetwork> getWifiNetworks(List<SMCWiFiNetwork> smcWifiList,
                                             List<WiFiNetwork> networks) {
        // On null input the caller's own list comes back, possibly null. Otherwise the result is a
        // new ArrayList.
        if (smcWifiList == null || networks == null) {
            return networks;
        }

        // LinkedHashSet keeps insertion order and skips elements already present, as judged by
        // WiFiNetwork's equals and hashCode. This lets the second pass append the rest without
        // repeating the matched ones.
        LinkedHashSet<WiFiNetwork> sortedList = new LinkedHashSet<>();

        // The outer loop runs over the saved networks, so matched networks come out in saved-list
        // order. A scanned network that matches several saved entries keeps its first position but
        // ends up with the credential of the last matching entry that has one.
        for (SMCWiFiNetwork smcWifiNetwork : smcWifiList) {

            for (WiFiNetwork network : networks) {

                if (network.isSsidSame(smcWifiNetwork.getSsid())) {

                    // A saved network without a credential does not clear a credential the scanned
                    // network already has, but that scanned network is still moved to the front.
                    SMCCredential smcCredential = smcWifiNetwork.getCredential();
                    if (smcCredential != null) {
                        network.setSMCCredential(smcCredential);
                    }
                    sortedList.add(network);
                }
            }
        }

        // Example: saved [B] and scanned [A, B, C] give [B, A, C]. B gets B's saved credential,
        // and A and C keep whatever they had.
        for (WiFiNetwork wifiNetwork : networks) {
            sortedList.add(wifiNetwork);
        }

        networks = new ArrayList(sortedList);
        return networks;
    }

    /**
     * Copies the credential of the first saved SMC network with the same SSID onto the given
     * Wi-Fi network.
     *
     * @param smcWifiList - Networks saved in SMC cache
     * @param network - Passed around within WCM world
     * @return the given network
     */
    static WiFiNetwork getWiFiNetwork(ArrayList<SMCWiFiNetwork> smcWifiList, WiFiNetwork network) {
        // A null list or null network returns the argument as it is, with no credential change.
        if (smcWifiList == null || network == null) {
            return network;
        }

        for (SMCWiFiNetwork smcNetwork : smcWifiList) {

            if (network.isSsidSame(smcNetwork.getSsid())) {

                SMCCredential smcCredential = smcNetwork.getCredential();

                if (smcCredential != null) {
                    network.setSMCCredential(smcCredential);
                }

                // Stops at the first saved entry with the same SSID, even if that entry has no
                // credential, so later entries are never consulted. In getWifiNetworks, by
                // contrast, a later matching credential overwrites an earlier one.
                break;

            }
        }

        // The same object is returned after being changed in place, so callers may ignore the
        // return value.
        return network;
    }
}
