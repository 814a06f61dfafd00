/*
 * Builds a JSON snapshot of device, app and, optionally, user details, and writes it to a file in
 * the app's private "LOG" directory. createSnapshot drives the whole flow. It opens the file for
 * overwrite, then fills one section each from deviceInfo, appInfo and, when asked, privateInfo.
 * Each section builder catches its own exceptions and returns whatever keys it had put before the
 * failure, so one bad source doesn't abort the whole file. The small Build getters turn null
 * platform values into empty strings so that their keys are always present.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPref;
import com.sollevel.data.UserPref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceSnapshotLog
 * 
 */
public class DeviceSnapshotLog
{
	/**
	 * Each call to createSnapshot replaces this file's contents rather than appending a new entry.
	 */
	private static final String SNAPSHOT_FILE_NAME = "deviceSnapshotLog.json";

	/**
	 * Top-level keys, one per section object.
	 */
	private static final String DEVICE_INFORMATION = "deviceinfo";
	private static final String APPLICATION_INFORMATION = "appinfo";
	private static final String PRIVATE_INFORMATION = "privateinfo";

	/**
	 * SimpleDateFormat is not thread-safe, but it is only used in appInfo. That method is reached
	 * only through the class-synchronized createSnapshot, so access to it is serialized. The
	 * pattern carries no zone, so appInfo prefixes a zone name separately.
	 */
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

	// device fields
	private static final String PLATFORM = "platform";
	/**
	 * Keys inside the deviceinfo section.
	 */
	private static final String OS_VERSION = "osversion";
	private static final String DEVICE_VENDOR = "devicevendor";
	private static final String DEVICE_MODEL = "devicemodel";
	private static final String DEVICE_LOCALE = "devicelocale";
	private static final String TIMEZONE = "timezone";
	private static final String TOTAL_INTERNAL_MEMORY = "totalinternalmemory";
	private static final String TOTAL_AVAILABLE_MEMORY = "totalavailablememory";
	private static final String ANDROID_SDK = "androidsdk";
	private static final String HARDWARE_VENDOR = "hardwarevendor";
	private static final String BOOTLOADER = "bootloader";
	private static final String ARCHITECTURE = "architecture";
	private static final String SUPPORTED_ABI = "supportedabi";
	private static final String BOARD = "board";
	private static final String PRODUCT = "product";
	private static final String DISPLAY = "display";
	private static final String INDUSTRIAL_DESIGN_NAME = "industrialdesignname";

	// private fields
	private static final String ACTIVATION_EMAIL = "activationemail";
	/**
	 * Keys inside the privateinfo section, written only when createSnapshot is asked to include
	 * them.
	 */
	private static final String EMAIL = "email";
	private static final String USERNAME = "username";
	private static final String PREFIX = "prefix";
	private static final String DOMAIN = "domain";

	// app fields
	private static final String BRAND_NAME = "brandname";
	/**
	 * Keys inside the appinfo section. Note that CLIENT_ID is camel-cased, unlike the rest, so any
	 * reader of the file must match it exactly.
	 */
	private static final String ACTIVATION_STATUS = "activationstatus";
	private static final String PACKAGE_NAME = "packagename";
	private static final String DEVICE_ID = "deviceid";
	private static final String DEVICESCAPE_UUID = "duuid";
	private static final String ANDROID_ID = "androidid";
	private static final String INSTALLATION_DATE = "installationdate";
	private static final String PROFILE_UPDATED_DATE = "profileupdateddate";
	private static final String IPASS_INTERNAL_VERSION = "ipassinternalversion";
	private static final String IPASS_CONFIGURATION_VERSION = "ipassconfigurationversion";
	private static final String SDK_VERSION = "sdkversion";
	private static final String PRODUCT_NAME = "productname";
	private static final String PRODUCT_VERSION = "productversion";
	private static final String COMPANY_ID = "companyid";
	private static final String CLIENT_ID = "clientId";
	private static final String PROFILE_ID = "profileid";
	private static final String PROFILE_VERSION = "profileversion";

	private static final String TAG = "OM.DeviceSnapshotLog";

	/**
	 * Static synchronized, so concurrent callers lock on the class and cannot interleave writes to
	 * the same file. isUserPrefsAvailable alone decides whether the privateinfo section is added.
	 */
	public static synchronized void createSnapshot(final Context context, final boolean isUserPrefsAvailable)
	{
		File path = context.getDir("LOG", Context.MODE_PRIVATE);
		File snapshotFile = new File(path + File.separator + SNAPSHOT_FILE_NAME);

		PrintWriter writer = null;
		try
		{
			// Append is false, so the file is truncated as soon as it opens. If anything later
			// throws, the file is left empty rather than holding the previous snapshot.
			writer = new PrintWriter(new FileWriter(snapshotFile, false));

			JSONObject json = new JSONObject();
			// The section builders catch their own failures. The outer catch mainly handles a file
			// that cannot be opened, or a JSONException from these puts.
			json.put(DEVICE_INFORMATION, deviceInfo(context));
			json.put(APPLICATION_INFORMATION, appInfo(context));

			// write private info only if requested
			if (isUserPrefsAvailable)
			{
				json.put(PRIVATE_INFORMATION, privateInfo(context));
			}

			// Writes the whole snapshot as one compact line of JSON.
			writer.write(json.toString());
			writer.flush();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		finally
		{
			// writer stays null when the FileWriter constructor threw, so there is nothing to
			// close.
			if (writer != null)
			{
				writer.close();
			}
		}
	}

	/**
	 * Collects the private user info
	 * 
	 * @param context
	 *            application context
	 * @return JSON object with the private info
	 */
	private static JSONObject privateInfo(final Context context)
	{

		// Reads all five values up front, outside the try, so an exception from UserPref
		// propagates to createSnapshot's catch.
		UserPref pref = UserPref.getInstance(context);

		String activationEmail = pref.getActivationEmail();
		String email = pref.getEmail();
		String username = pref.getUserName();
		String prefix = pref.getPrefix();
		String domain = pref.getDomain();

		JSONObject json = new JSONObject();
		try
		{
			// org.json's put with a null value removes the key rather than storing null. Any
			// preference that returns null is therefore simply absent from the section.
			json.put(ACTIVATION_EMAIL, activationEmail);
			json.put(EMAIL, email);
			json.put(USERNAME, username);
			json.put(PREFIX, prefix);
			json.put(DOMAIN, domain);
		}
		catch (JSONException e)
		{
			// Logged at info level, unlike the other builders; the object is returned with
			// whichever keys were already put.
			Log.i(TAG, e.getMessage());
		}
		return json;
	}

	/**
	 * Collects the device info
	 * 
	 * @param context
	 *            application context
	 * @return JSON object with the device info
	 */
	private static JSONObject deviceInfo(final Context context)
	{
		JSONObject json = new JSONObject();
		try
		{
			Config config = Config.getInstance(context);
			String platform = config.getPlatform();

			// Falls back to "Android" when the configured platform is null or empty.
			if (StringUtil.isNullOrEmpty(platform))
			{
				platform = "Android";
			}
			// The daylight-saving name is used only while daylight time is in effect. Zones
			// without DST return their standard name.
			String timeZone = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT, Locale.ENGLISH);
			// Both figures come from Util in megabytes and are stored as numbers, not strings.
			long availableMemory = Util.getFreeInternalMemoryInMB();
			long totalMemory = Util.totalInternalMemoryInMB();

			// Keys are put in order, so an exception partway through leaves only the earlier keys
			// in the returned object.
			json.put(PLATFORM, platform);
			json.put(OS_VERSION, DeviceInfo.getAndroidRelease());
			json.put(DEVICE_VENDOR, getManufacturer());
			json.put(DEVICE_MODEL, getModel());
			json.put(DEVICE_LOCALE, Locale.getDefault());
			json.put(ANDROID_SDK, DeviceInfo.getAndroidSdkVersion());
			json.put(HARDWARE_VENDOR, getHardware());
			json.put(BOOTLOADER, getBootloader());
			json.put(ARCHITECTURE, getArchitecture());

			// Copies the ABI array element by element, because JSONObject needs a JSONArray to
			// serialize a list.
			JSONArray abis = new JSONArray();
			String[] abiArr = getSupportedABIs();
			for (String str : abiArr)
			{
				abis.put(str);
			}
			json.put(SUPPORTED_ABI, abis);
			json.put(BOARD, getBoard());
			json.put(PRODUCT, getProduct());
			json.put(DISPLAY, getDisplay());
			json.put(INDUSTRIAL_DESIGN_NAME, getDevice());
			json.put(TIMEZONE, timeZone);
			json.put(TOTAL_INTERNAL_MEMORY, totalMemory);
			json.put(TOTAL_AVAILABLE_MEMORY, availableMemory);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}

		return json;
	}

	/**
	 * Collects the app data
	 * 
	 * @param context
	 *            application context
	 * @return JSON object with the app info
	 */
	private static JSONObject appInfo(final Context context)
	{
		JSONObject json = new JSONObject();
		try
		{
			Config config = Config.getInstance(context);
			ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

			// Uses the LONG zone name here, while deviceInfo uses SHORT. The same DST rule
			// applies: the daylight name appears only while daylight time is currently in effect.
			String timeZone = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.LONG, Locale.ENGLISH);

			// These two are not wrapped with null2Empty, so a null result drops the key, as do the
			// uuid and product values below.
			String deviceID = DeviceInfo.getSecuredDeviceId(context);
			String androidId = DeviceInfo.getAndroidID(context);
			String ipassInternalVersion = context.getString(R.string.ipass_internal_version_number);
			String ipassConfigVersion = context.getString(R.string.ipass_configuration_version);

			// null2Empty keeps these keys present with an empty value instead of letting put
			// remove them.
			String companyId = StringUtil.null2Empty(config.getCompanyID());
			String profileID = StringUtil.null2Empty(config.getProfileID());
			String profileVersion = StringUtil.null2Empty(config.getProfileVersion());

			// Stays null if the package lookup fails and is turned into an empty string just
			// below.
			String installDate = null;

			try
			{
				// firstInstallTime is milliseconds since the epoch. format accepts it as a boxed
				// Long because DateFormat formats any Number as a date.
				long installationTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
				installDate = mDateFormat.format(installationTime);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, e.getMessage());
			}

			// After a failed lookup, INSTALLATION_DATE becomes just the zone name followed by a
			// single space.
			installDate = StringUtil.null2Empty(installDate);

			String clientId = StringUtil.null2Empty(ConnectionManagerSM.getInstance(context).getDialerId());
			String uuid = DsPref.getInstance(context).getUuid();
			String activationStatus = "";

			// Maps the stored numeric state 0 to 3 onto a label. Any other value leaves
			// activationStatus as the empty string.
			switch (appPrefs.getAppActivatedState())
			{
				case 0:
					activationStatus = "UNACTIVATED";
					break;
				case 1:
					activationStatus = "DEFAULT";
					break;
				case 2:
					activationStatus = "ACTIVATED";
					break;
				case 3:
					activationStatus = "SUSPENDED";
					break;
				default:
					break;

			}

			json.put(BRAND_NAME, context.getString(R.string.entity_name));
			json.put(PACKAGE_NAME, context.getPackageName());
			json.put(ACTIVATION_STATUS, activationStatus);
			json.put(DEVICE_ID, deviceID);
			json.put(ANDROID_ID, androidId);
			// The zone prefix reflects the device's current default zone and DST state, not the
			// zone at install time.
			json.put(INSTALLATION_DATE, timeZone + " " + installDate);
			json.put(PROFILE_UPDATED_DATE, timeZone + " " + appPrefs.getProfileUpdate());
			json.put(IPASS_INTERNAL_VERSION, ipassInternalVersion);
			json.put(IPASS_CONFIGURATION_VERSION, ipassConfigVersion);
			json.put(SDK_VERSION, Util.getSDKVersion());

			json.put(PRODUCT_NAME, Util.getProductName(context));
			json.put(PRODUCT_VERSION, Util.getProductVersion(context));

			json.put(COMPANY_ID, companyId);
			json.put(PROFILE_ID, profileID);
			json.put(PROFILE_VERSION, profileVersion);
			json.put(CLIENT_ID, clientId);
			json.put(DEVICESCAPE_UUID, uuid);

		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}

		return json;
	}

	/**
	 * Every line of /proc/cpuinfo is inspected. The result is "64-bit" if any line contains
	 * "aarch64", ignoring case, otherwise "32-bit". It stays empty if the file is missing or cannot be
	 * read.
	 */
	static String getArchitecture()
	{
		// Remains empty when the file cannot be opened. It also stays empty when a read fails,
		// because the assignment comes only after the loop finishes.
		String architecture = "";
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader("/proc/cpuinfo"));

			boolean is64bit = false;
			try
			{
				String line;
				while ((line = br.readLine()) != null)
				{
					// Lower-casing with Locale.US avoids locale-specific case rules, such as the
					// Turkish dotted i, changing the match.
					if (line.toLowerCase(Locale.US).contains("aarch64"))
					{
						is64bit = true; // found 64-bit wording
						// Stops reading at the first matching line; the remaining lines are never
						// inspected.
						break;
					}
				}

				if (is64bit)
				{
					architecture = "64-bit";
				}
				else
				{
					architecture = "32-bit";
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, e.getMessage());
		}
		finally
		{
			// Closes in finally so the reader is released on every path. br is null when
			// FileReader threw.
			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
		return architecture;
	}

	/**
	 * Device manufacturer. The name of the hardware manufacturer, root designed device or the
	 * original equipment manufacturer (OEM) producing the device.
	 * 
	 * 
	 * @return Device manufacturer or empty string
	 */
	public static String getManufacturer()
	{
		// null2Empty turns a null Build field into an empty string, so callers never receive null.
		return StringUtil.null2Empty(Build.MANUFACTURER);
	}

	/**
	 * Model of the device
	 * 
	 * @return Device model or empty string
	 */
	public static String getModel()
	{
		return StringUtil.null2Empty(Build.MODEL);
	}

	/**
	 * Hardware AKA hardware vendor
	 * 
	 * 
	 * @return Device hardware or empty string
	 */
	static String getHardware()
	{
		return StringUtil.null2Empty(Build.HARDWARE);
	}

	/**
	 * The system bootloader AKA bootloader
	 * 
	 * 
	 * @return Device bootloader or empty string
	 */
	static String getBootloader()
	{
		return StringUtil.null2Empty(Build.BOOTLOADER);
	}

	/**
	 * The name of the underlying board, like "goldfish".
	 * 
	 * 
	 * @return Device board or empty string
	 */
	static String getBoard()
	{
		return StringUtil.null2Empty(Build.BOARD);
	}

	/**
	 * Returns the ABIs the device reports. From Lollipop onward this is Build.SUPPORTED_ABIS,
	 * ordered by preference. These values are not passed through null2Empty like the other Build
	 * getters.
	 */
	static String[] getSupportedABIs()
	{
		String[] abiArr;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			abiArr = Build.SUPPORTED_ABIS;
		}
		else
		{
			// Before Lollipop, only two fields exist, so the array always has exactly two entries:
			// the primary ABI first and the secondary ABI second.
			abiArr = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
		}

		return abiArr;
	}

	/**
	 * The name of the overall product, like "sdk".
	 * 
	 * 
	 * @return Device product or empty string
	 */
	static String getProduct()
	{
		return StringUtil.null2Empty(Build.PRODUCT);
	}

	/**
	 * A build ID string meant for displaying to the user
	 * 
	 * 
	 * @return Device display build ID or empty string
	 */
	static String getDisplay()
	{
		return StringUtil.null2Empty(Build.DISPLAY);
	}

	/**
	 * The name of the industrial design.
	 * 
	 * 
	 * @return Device industrial design name or empty string
	 */
	public static String getDevice()
	{
		return StringUtil.null2Empty(Build.DEVICE);
	}

}
