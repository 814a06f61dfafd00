/*
 * Sends a device's token to the server through the shared network interface, sending the literal
 * string "NULL" when the check flag is false; the server's reply is ignored.
 */
package nornetia.com.wonderfi.Utils;

import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Network.NetworkInterface;

public class Tokens {


    public static void updateToken(boolean isChecked, String deviceId, String token) {
        if (isChecked) {
            sendToken(deviceId, token);
        } else {
            sendToken(deviceId, "NULL");
        }
    }

    private static void sendToken(String deviceId, String token) {
        NetworkInterface.getInstance().updateToken(deviceId, token, new iResponse() {
            @Override
            public void response(boolean success, String response) {
            }
        });
    }
}
