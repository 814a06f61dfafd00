/*
 * Holds process-wide static settings: a mutable auto-connect flag, two fixed constants, and screen
 * dimensions that stay 0 until assigned.
 */
package nornetia.com.wonderfi.Application;

public class Settings {
    public static boolean  isAutoConnect = false;
    public static final boolean isLanguagesSupportVersion = false;

    public static final int MAX_OFFLINE_CALLS = 3;
    public static int screenWidth;
    public static int screenHeight;
}
