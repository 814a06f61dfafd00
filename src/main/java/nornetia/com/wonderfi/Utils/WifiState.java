/*
 * Integer codes for Wi-Fi being off (1) and on (3).
 */
package nornetia.com.wonderfi.Utils;

public final class WifiState {

    public static final int OFF= 1;
    public static final int ON = 3;

}
