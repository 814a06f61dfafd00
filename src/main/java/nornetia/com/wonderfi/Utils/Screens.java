/*
 * Integer positions of the app's screens, each one past the previous, so ScreenLimit equals the
 * count, five.
 */
package nornetia.com.wonderfi.Utils;

// Screen indices, starting from 0

public class Screens
{
	public static int Connect = 0;
	public static int Map = Connect + 1;
    public static int Pass = Map + 1;
    public static int VPN = Pass + 1;
	public static int Settings =  VPN + 1;
	public static int ScreenLimit = Settings + 1;

	public static void setupScreens()
    {
    }
}
