/*
 * Stores Wi-Fi network directory records in two SQLite files, one queried and one rebuilt, and a
 * user preference decides which file plays which role. Rows are added through insert: exact SSIDs
 * go to wifi_network and regex-keyed rows go to wifi_network_wildcard, while directory metadata
 * goes to directory_data. select merges the wildcard matches with the exact matches, filters them
 * by a security bitmask, removes duplicates and sorts by priority. loadWifiRecords parses
 * directory XML files into the update file, and swapInstances then closes both helpers and flips
 * the preference, so the freshly loaded file becomes the queried one. The static mContext and
 * mUpgradeStatus are shared by all helpers.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.data.Config;
import com.sollevel.data.DirectoryXml;
import com.sollevel.data.IpassDirectoryParser;
import com.sollevel.data.IpassDirectoryRecord;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.UserPref;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiNetworkHelper
{
	private static final String TAG = "OM.WifiNetworkHelper";

	private static final String TBL_WIFI_NETWORK_WILDCARD = "wifi_network_wildcard";

	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing files. onUpgrade drops and
	 * recreates all three tables and sets mUpgradeStatus to UPGRADE_REQD, so the data has to be
	 * reloaded afterwards.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * When UserPref.isUsingWifiA() is true, this file is queried and wifi_b.db is rebuilt; when it
	 * is false, the roles are reversed.
	 */
	private static final String WIFI_A = "wifi_a.db";

	private static final String WIFI_B = "wifi_b.db";

	/**
	 * Query-side singleton. Its file is fixed when it is created, so a preference change only
	 * takes effect after swapInstances sets it back to null.
	 */
	private static WifiNetworkHelper mInstance;

	/**
	 * Update-side singleton, opened on whichever file is not currently being queried.
	 */
	private static WifiNetworkHelper mUpdateInstance;

	/**
	 * Static so that onUpgrade, which runs inside the nested OpenHelper, can signal
	 * checkDbUpgrade. Moves from NO_UPGRADE to UPGRADE_REQD, then UPGRADE_IN_PROGRESS, then
	 * UPGRADE_COMPLETE.
	 */
	private static DbUpgrade mUpgradeStatus = DbUpgrade.NO_UPGRADE;

	/**
	 * Compiled on the first exact insert and reused for every later row; released in close().
	 */
	private SQLiteStatement mInsert;

	private SQLiteStatement mInsertWildCard;

	private OpenHelper mOpenHelper;

	/**
	 * Filled by the first fetchRecordFromWildCard call that finds it empty; later lookups match
	 * against this cached list without reading the pattern column again. If the table holds no
	 * non-empty patterns, the list stays empty and every lookup re-reads the table.
	 */
	List<WildCardPattern> mWildCardPattens = null;

	/**
	 * Holds the last context passed to getInstance, getUpdateInstance, loadWifiRecords(context,
	 * isQuery) or checkDbUpgrade. select, querySsidSet, getNonBroadcastNetworks and both loaders
	 * read Config, UserPref or getDir through it, so one of those calls must come first.
	 */
	private static Context mContext;

	/**
	 * The order here fixes the cursor indexes read in prepareNetworkRecordList (ssid=0 through
	 * trustedcalist=22). The last entry holds two names and expands in the SQL to
	 * outer_tunnel_credtype at 23 and account at 24, so entries must not be reordered without
	 * updating those indexes.
	 */
	private String[] wifiNetworkColumns = { "ssid", "prefix", "suffix",
			"auth_method", "security_mode", "security_key", "priority",
			"dir_id", "protocol", "inner_identity", "outer_identity",
			"ca_certificate", "validate_server_cert", "use_gateway_returned_url",
			"post_connect_url", "inpr", "supportedprefixlist",
			"supportedsuffixlist", "commonrateselector", "iseelenabled", "broadcast",
			"servernameList", "trustedcalist", "outer_tunnel_credtype, account" };

	private enum DbUpgrade
	{
		NO_UPGRADE,
		UPGRADE_REQD,
		UPGRADE_IN_PROGRESS,
		UPGRADE_COMPLETE
	}

	/**
	 * Holds one row per DirectoryXml: dir_id, filename, version, version_delimiter and geo_region.
	 */
	private static final String TBL_DIRECTORY_DATA = "directory_data";

	private SQLiteStatement mInsertDirInfo;

	/**
	 * Chooses the file from the preference when the object is built. The query helper opens the
	 * active file, and the update helper opens the other one.
	 */
	private WifiNetworkHelper(Context context, boolean isForUpdate)
	{
		String queryDbFileName = WIFI_A;
		String updateDbFileName = WIFI_B;
		if (UserPref.getInstance(context).isUsingWifiA() == false) {
			queryDbFileName = WIFI_B;
			updateDbFileName = WIFI_A;
		}
		Log.i(TAG, new Object[] { String.format("query=%s update=%s", queryDbFileName, updateDbFileName) });
		String dbFileName = queryDbFileName;
		if (isForUpdate) {
			dbFileName = updateDbFileName;
		}
		//For updating or modifying operations set the "non-active db" as the current db.
		mOpenHelper = new OpenHelper(context, dbFileName, null, DATABASE_VERSION);
		// Starts empty, so the first wildcard lookup loads the pattern cache.
		mWildCardPattens = new ArrayList<>();
	}

	/**
	 * Creates the query singleton lazily. mContext is refreshed on every call, even when the
	 * instance already exists.
	 */
	public static synchronized WifiNetworkHelper getInstance(Context context)
	{
		if (mInstance == null) {
			mInstance = new WifiNetworkHelper(context, false);
		}

		mContext = context;
		return mInstance;
	}

	/**
	 * Same as getInstance, but for the helper bound to the non-active file that
	 * loadWifiRecords(context) fills.
	 */
	public static synchronized WifiNetworkHelper getUpdateInstance(Context context)
	{
		if (mUpdateInstance == null) {
			mUpdateInstance = new WifiNetworkHelper(context, true);
		}

		mContext = context;
		return mUpdateInstance;
	}

	/**
	 * Closes both helpers, clears both singletons and toggles the preference. For example, with
	 * isUsingWifiA true, the preference ends false: the next getInstance opens wifi_b.db, the file
	 * just loaded through the update instance, and getUpdateInstance opens wifi_a.db.
	 */
	public static synchronized void swapInstances(Context context)
	{
		if (mInstance != null) {
			mInstance.close();
		}
		if (mUpdateInstance != null) {
			mUpdateInstance.close();
		}
		mInstance = null;
		mUpdateInstance = null;

		UserPref.getInstance(context).setUsingWifiA(!UserPref.getInstance(context).isUsingWifiA());
		Log.i(TAG, new Object[] { "swapInstances: isUsingWifiA=" + UserPref.getInstance(context).isUsingWifiA() });
	}

	/**
	 * These three wrap the writable database's transaction. Changes made between beginTransaction
	 * and endTransaction are committed only if setTransactionSuccessful ran in between; otherwise
	 * they are rolled back.
	 */
	public void beginTransaction()
	{
		mOpenHelper.getWritableDatabase().beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		mOpenHelper.getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction()
	{
		mOpenHelper.getWritableDatabase().endTransaction();
	}

	/**
	 * Joins the patterns into one regex alternation, each in its own group. For example, ["abc.*",
	 * "x\\d"] gives "(abc.*)|(x\\d)". A null or empty list gives "", which fetchRecordFromWildCard
	 * skips when it loads patterns.
	 */
	private String getWildcardPattern(List<String> wcPatterns)
	{
		StringBuilder wildCardData = new StringBuilder();
		if (wcPatterns != null) {
			for (String wildcard : wcPatterns) {
				if (wildCardData.length() != 0) {
					wildCardData.append("|");
				}
				wildCardData.append("(");
				wildCardData.append(wildcard);
				wildCardData.append(")");
			}
		}
		return wildCardData.toString();
	}

	/**
	 * Sends the row to the wildcard table when isWildcard is set, and to the exact table
	 * otherwise. Returns false only when the chosen insert caught an SQLiteException.
	 */
	public boolean insert(int priority, String ssid, String prefix, String suffix, String authMethod, String securityMode,
			String securityKey, String dirID, String protocol, String innerIdentity, String outerIdentity, String outerCredentialType,
			String caCertificate, String validateServerCert, String UseGatewayReturnedURL, String PostConnectURL, String INPR,
			String supportedPrefixList, String supportedSuffixList, String commonRateSelector, String iSEELEnabled, boolean isWildcard, 
			List<String> wildCardPattern, String broadcast, String serverNameList, String trustedCAList, String account)
	{
		boolean res = true;
		if (isWildcard) {
			res = insertWildCard(priority, ssid, prefix, suffix, authMethod, securityMode, securityKey, dirID, protocol,
					innerIdentity, outerIdentity, outerCredentialType, caCertificate, validateServerCert, UseGatewayReturnedURL, 
					PostConnectURL, INPR, supportedPrefixList, supportedSuffixList, commonRateSelector, iSEELEnabled, wildCardPattern, broadcast, serverNameList, trustedCAList, account);
		}
		else {
			res = insert(priority, ssid, prefix, suffix, authMethod, securityMode, securityKey, dirID, protocol,
					innerIdentity, outerIdentity, outerCredentialType, caCertificate, validateServerCert, UseGatewayReturnedURL, 
					PostConnectURL, INPR, supportedPrefixList, supportedSuffixList, commonRateSelector, iSEELEnabled, broadcast, serverNameList, trustedCAList, account);
		}
		return res;

	}
	
	/**
	 * Binds every value by position into a statement compiled once. outerCredentialType arrives as
	 * the twelfth argument but binds at position 25, matching the outer_tunnel_credtype column
	 * near the end of the column list. Null strings become "". Returns false after logging an
	 * SQLiteException.
	 */
	public boolean insertWildCard(int priority, String ssid, String prefix, String suffix,String authMethod, String securityMode,
			String securityKey, String dirID,String protocol, String innerIdentity, String outerIdentity, String outerCredentialType, 
			String caCertificate, String validateServerCert,String useGatewayReturnedURL, String postConnectURL, String INPR, 
			String supportedPrefixList, String supportedSuffixList, String commonRateSelector, String iSEELEnabled,
			List<String> wildCardPattern, String broadcast, String serverNameList, String trustedCAList, String account) {
		boolean res = true;
		try { 
			String wilCardData = getWildcardPattern(wildCardPattern);
			if (mInsertWildCard == null) { 
				// The placeholder count (26) must equal the column count; the id column is left
				// out so the autoincrement key assigns it.
				mInsertWildCard = mOpenHelper.getWritableDatabase().compileStatement("insert into wifi_network_wildcard(" +
						"priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id, protocol, inner_identity, " +
						"outer_identity,ca_certificate, validate_server_cert, Use_gateway_returned_url, post_connect_url," +
						"inpr,supportedprefixlist, supportedsuffixlist, commonrateselector, iseelenabled ," +
						"wildcardpattern, broadcast, servernamelist, trustedcalist, outer_tunnel_credtype, account ) values " +
						"(?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)");
			}     
			mInsertWildCard.bindLong(1, priority);
			mInsertWildCard.bindString(2, nullToEmpty(ssid));
			mInsertWildCard.bindString(3, nullToEmpty(prefix));
			mInsertWildCard.bindString(4, nullToEmpty(suffix));
			mInsertWildCard.bindString(5, nullToEmpty(authMethod));
			mInsertWildCard.bindString(6, nullToEmpty(securityMode));
			mInsertWildCard.bindString(7, nullToEmpty(securityKey));
			mInsertWildCard.bindString(8, nullToEmpty(dirID));
			mInsertWildCard.bindString(9, nullToEmpty(protocol));
			mInsertWildCard.bindString(10, nullToEmpty(innerIdentity));
			mInsertWildCard.bindString(11, nullToEmpty(outerIdentity));
			mInsertWildCard.bindString(12, nullToEmpty(caCertificate));
			mInsertWildCard.bindString(13, nullToEmpty(validateServerCert));
			mInsertWildCard.bindString(14, nullToEmpty(useGatewayReturnedURL));
			mInsertWildCard.bindString(15, nullToEmpty(postConnectURL));
			mInsertWildCard.bindString(16, nullToEmpty(INPR));
			mInsertWildCard.bindString(17, nullToEmpty(supportedPrefixList));
			mInsertWildCard.bindString(18, nullToEmpty(supportedSuffixList));
			mInsertWildCard.bindString(19, nullToEmpty(commonRateSelector));
			mInsertWildCard.bindString(20, nullToEmpty(iSEELEnabled));
			// getWildcardPattern never returns null, so this value needs no nullToEmpty.
			mInsertWildCard.bindString(21, wilCardData);
			mInsertWildCard.bindString(22, nullToEmpty(broadcast));
			mInsertWildCard.bindString(23, nullToEmpty(serverNameList));
			mInsertWildCard.bindString(24, nullToEmpty(trustedCAList));
			mInsertWildCard.bindString(25, nullToEmpty(outerCredentialType));
			mInsertWildCard.bindString(26, nullToEmpty(account));
			mInsertWildCard.executeInsert();
		}
		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			res = false;
		}
		return res;
	}

	/**
	 * Same binding scheme as insertWildCard, but without wildcardpattern, so there are 25
	 * placeholders; broadcast moves up to position 21.
	 */
	private boolean insert(int priority, String ssid, String prefix, String suffix,String authMethod, String securityMode, 
			String securityKey, String dirID, String protocol, String innerIdentity, String outerIdentity, 
			String outerCredentialType, String caCertificate, String validateServerCert, String UseGatewayReturnedURL, 
			String PostConnectURL, String INPR, String supportedPrefixList, String supportedSuffixList, String commonRateSelector, 
			String iSEELEnabled, String broadcast, String serverNameList, String trustedCAList, String account )
	{

		boolean res = true;
		try {
			if (mInsert == null) {
				mInsert = mOpenHelper.getWritableDatabase().compileStatement("insert into wifi_network (priority, ssid, prefix, suffix, "
						+ "auth_method, security_mode, security_key, dir_id, protocol, inner_identity, outer_identity, ca_certificate, "
						+"validate_server_cert, Use_gateway_returned_url, post_connect_url,inpr,supportedprefixlist, supportedsuffixlist, "
						+ "commonrateselector,iseelenabled, broadcast, servernameList, trustedcalist, outer_tunnel_credtype, account) values " +
						"(?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?)");
			}
			// Index 1 is bound as a number so that ORDER BY priority sorts numerically.
			mInsert.bindLong(1, priority);
			mInsert.bindString(2, nullToEmpty(ssid));
			mInsert.bindString(3, nullToEmpty(prefix));
			mInsert.bindString(4, nullToEmpty(suffix));
			mInsert.bindString(5, nullToEmpty(authMethod));
			mInsert.bindString(6, nullToEmpty(securityMode));
			mInsert.bindString(7, nullToEmpty(securityKey));
			mInsert.bindString(8, nullToEmpty(dirID));
			mInsert.bindString(9, nullToEmpty(protocol));
			mInsert.bindString(10, nullToEmpty(innerIdentity));
			mInsert.bindString(11, nullToEmpty(outerIdentity));
			mInsert.bindString(12, nullToEmpty(caCertificate));
			mInsert.bindString(13, nullToEmpty(validateServerCert));
			mInsert.bindString(14, nullToEmpty(UseGatewayReturnedURL));
			mInsert.bindString(15, nullToEmpty(PostConnectURL));
			mInsert.bindString(16, nullToEmpty(INPR));
			mInsert.bindString(17, nullToEmpty(supportedPrefixList));
			mInsert.bindString(18, nullToEmpty(supportedSuffixList));
			mInsert.bindString(19, nullToEmpty(commonRateSelector));
			mInsert.bindString(20, nullToEmpty(iSEELEnabled));
			mInsert.bindString(21, nullToEmpty(broadcast));
			mInsert.bindString(22, nullToEmpty(serverNameList));
			mInsert.bindString(23, nullToEmpty(trustedCAList));
			mInsert.bindString(24, nullToEmpty(outerCredentialType));
			mInsert.bindString(25, nullToEmpty(account));
			mInsert.executeInsert();
		}
		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			res = false;
		}
		return res;
	}

	/**
	 * Clears both network tables but leaves directory_data alone. VACUUM then rebuilds the file to
	 * release the freed pages. Any failure is logged and swallowed, so the caller cannot tell
	 * whether rows remain.
	 */
	public void delete()
	{
		try {
			mOpenHelper.getWritableDatabase().execSQL("delete from wifi_network");
			mOpenHelper.getWritableDatabase().execSQL("delete from wifi_network_wildcard");
			mOpenHelper.getWritableDatabase().execSQL("vacuum"); // free the db space
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/* directory info related function */
	public void deleteDirectoryData()
	{
		// Empties directory_data only. prepareDirectoryDB calls it before re-inserting every
		// directory, so rows do not pile up across reloads.
		try {
			mOpenHelper.getWritableDatabase().execSQL("delete from directory_data");
			mOpenHelper.getWritableDatabase().execSQL("vacuum"); // free the db space
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * SQLiteStatement.bindString throws on null, so every optional string is mapped to "" before
	 * binding.
	 */
	private String nullToEmpty(String s)
	{
		return (s != null ? s : "");
	}

	/**
	 * Returns null when Config lists no directories. Otherwise it returns a list, empty on no
	 * match or on SQLiteException. Wildcard rows are read before exact rows and share one dedup
	 * set, so when both produce the same key, the wildcard row is kept.
	 */
	public IpassNwRecordList select(final String ssid, String secMode)
	{
		IpassNwRecordList list;
		if (Config.getInstance(mContext).getDirectoryList().size() == 0) {
			Log.i(TAG, new Object[] { "Direcory list is empty!!" });
			list = null;
		}
		else {
			Cursor cursor = null;
			HashSet<String> map = new HashSet<String>();
			list = new IpassNwRecordList();
			try {
				// sqlEscapeString wraps the SSID in single quotes and doubles any quote inside it,
				// so Joe's becomes 'Joe''s' and cannot end the literal early.
				String escSSID = DatabaseUtils.sqlEscapeString(ssid);
				String selection = String.format("ssid= %s", escSSID);
				Log.d(TAG, new Object[] { "Fetching Record for :" + ssid });
				cursor = fetchRecordFromWildCard(ssid);
				if (cursor != null) {
					prepareNetworkRecordList(cursor, list, ssid, secMode, map);
					cursor.close();
				}

				// A distinct query over wifiNetworkColumns, ordered by priority, for rows whose
				// stored ssid equals the scanned SSID exactly.
				cursor = mOpenHelper.getReadableDatabase().query(true, "wifi_network", wifiNetworkColumns, selection, null, null, null,
						"priority", null);

				if (cursor != null) {
					prepareNetworkRecordList(cursor, list, ssid, secMode, map);
					cursor.close();
				}

				if (list.size() == 0) {
					Log.i(TAG, new Object[] { String.format("selection: %s returned no records", selection) });
				}
				else {
					// Sorts by ascending priority, so priority 1 comes before 5 (1 - 5 = -4).
					// Collections.sort is stable, so rows with equal priority keep the
					// wildcard-before-exact order.
					Collections.sort(list, new Comparator<IpassNwRecord>() {
						@Override
						public int compare(IpassNwRecord object1, IpassNwRecord object2)
						{
							return (object1.getPriority() - object2.getPriority());
						}
					});
				}
			}
			catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Turns cursor rows into records, keeping only those whose security_mode shares a bit with
	 * secMode. For example, secMode "2" keeps modes 2, 3 and 6 but drops 1 and 4. An unparsable
	 * secMode stays 0, and then no row passes.
	 */
	private void prepareNetworkRecordList(Cursor cursor, IpassNwRecordList list, String ssid, String secMode, HashSet<String> map)
	{
		if (cursor != null) {
			try {
				int intSecMode = 0;
				try {
					intSecMode = Integer.valueOf(secMode);
				}
				catch (NumberFormatException e) {
					Log.e(TAG, String.format("Invalid security value %s for %s", secMode, ssid));
				}

				while (cursor.moveToNext()) {
					// security_mode is a text column. getInt lets SQLite convert it, and
					// non-numeric text reads as 0, which is filtered out.
					if ((cursor.getInt(4) & intSecMode) != 0) {
						IpassNwRecord nr = new IpassNwRecord();
						// The record takes the scanned SSID rather than the stored column, so a
						// wildcard row reports the network actually seen.
						nr.setSsid(ssid);
						nr.setPrefix(cursor.getString(1));
						nr.setSuffix(cursor.getString(2));
						String authMethod = cursor.getString(3);
						nr.setAuthMethod(authMethod);
						nr.setSecurityMode(cursor.getString(4));
						nr.setSecurityKey(cursor.getString(5));
						nr.setPriority(cursor.getInt(6));
						nr.setDirectoryId(cursor.getString(7));

						nr.setSource(IpassNwRecord.Source.DIRECTORY);
						
						String protocol = cursor.getString(8);
						String innerTunnel = cursor.getString(9);
						String outerTunnel = cursor.getString(10);
						
						String serverNameList = cursor.getString(21);
						String trustedCaList = cursor.getString(22);
						String caFileName = cursor.getString(11);
						String validateServerCert = cursor.getString(12);
						
						String credType = cursor.getString(23);
						String account = cursor.getString(24);
						CredentialType credentialType = null;

						if(credType != null)
						{
							// Matches the stored credential type case-insensitively against the
							// two enum names; any other value leaves credentialType null.
							if(credType.compareToIgnoreCase(CredentialType.DEFINED_SOURCE.toString()) == 0)
							{
								credentialType = CredentialType.DEFINED_SOURCE;
							}
							else if(credType.compareToIgnoreCase(CredentialType.USER_SPECIFIED.toString()) == 0)
							{
								credentialType = CredentialType.USER_SPECIFIED;
							}
						}
						
						boolean isValidateCert = false;
						// Only "true", in any letter case, turns validation on; null or any other
						// text leaves it off.
						if(validateServerCert != null)
						{
							if(validateServerCert.compareToIgnoreCase("true") == 0)
								isValidateCert = true;
							else
								isValidateCert = false;
						}
							
						nr.setEapConfig(new IpassNwRecord.EapConfig(account, protocol, authMethod, 
								new InnerTunnelFormat(innerTunnel), 
								new OuterTunnelFormat(credentialType, outerTunnel), 
								serverNameList, trustedCaList, caFileName, isValidateCert));
						nr.setGatewayReturnedURLFlag(cursor.getString(13));
						nr.setLocalContentURL(cursor.getString(14));
						nr.setSupportedPrefixList(cursor.getString(16));
						nr.setSupportedSuffixList(cursor.getString(17));
						nr.setCommonRateSelector(cursor.getString(18));
						nr.setISEELEnabled(Config.getInstance(mContext), cursor.getString(19));	
						nr.setPasswordMode(UserPref.getInstance(mContext));
						nr.setBroadcast(cursor.getString(20));

						// The dedup key joins auth info, the directory's auth format, its usid
						// flag and the sorted prefix and suffix lists. Rows whose directory_id is
						// not known to Config have no key and are dropped.
						String authFormat = Config.getInstance(mContext).getAuthFormat(nr.getDirectoryId());
						IpassDirectoryRecord dir = Config.getInstance(mContext).getDirectoryRecord(nr.getDirectoryId());
						if (dir != null) {
							String key = nr.getAuthInfo() + authFormat + dir.isUsidEnabled() + nr.getSortedPrefixListStrRepresentation()
									+ nr.getSortedSuffixListStrRepresentation();
							// Compare two records and eliminate the duplicate
							// values
							if (!map.contains(key)) {

								Log.i(TAG, new Object[] { ssid, " ", key, "and", String.format(" >> %s", nr.toString()) });
								list.add(nr);
								map.add(key);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// An exception here stops the rest of this cursor's rows, but records already
				// added stay in the list.
				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Returns a cursor over full wildcard rows whose pattern matches the whole SSID. It returns
	 * null when nothing matches or an error occurs. The caller closes the cursor.
	 */
	private Cursor fetchRecordFromWildCard(String ssid)
	{
		Cursor cursor = null;
		try {
			ArrayList<Integer> recIndexes = new ArrayList<Integer>();
			// Fast path: only the cached compiled patterns are tested, with no database read.
			if (mWildCardPattens.size() > 0) { // already loaded into wildcard
				for (WildCardPattern wcPattern : mWildCardPattens) {
					if (wcPattern.matches(ssid)) {
						recIndexes.add(wcPattern.getID());
					}
				}
			}
			else { // not loaded
				try {
					String[] select_wifiNetworkColumns = { "id", "wildcardpattern" };
					cursor = mOpenHelper.getReadableDatabase().query(true, TBL_WIFI_NETWORK_WILDCARD, select_wifiNetworkColumns, null, null,
							null, null, "priority", null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							int rId = cursor.getInt(0);
							String regExPattern = cursor.getString(1);
							// Rows with an empty pattern are neither cached nor matched, so they
							// can never be returned.
							if (!(StringUtil.isNullOrEmpty(regExPattern))) {
								WildCardPattern wcPattern = new WildCardPattern(rId, regExPattern);
								mWildCardPattens.add(wcPattern);
								if (wcPattern.matches(ssid)) {
									recIndexes.add(rId);
								}
							}
						}
					}
					// The pattern cursor is released before the second query so that only the
					// returned cursor stays open.
					cursor.close();
					cursor = null;
				}
				catch (SQLException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			if (recIndexes.size() > 0) {
				// The matched ids become an id filter, ordered by priority and then id, so the
				// rows come back in a stable order.
				String selection = getselection(recIndexes);
				cursor = mOpenHelper.getReadableDatabase().query(true, TBL_WIFI_NETWORK_WILDCARD, wifiNetworkColumns, selection, null, null,
						null, "priority,id", null);
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return cursor;
	}

	/* Fetching the Dir_id of the dominating authMethod in the wifi_network */
	public String getMaxCountDirId(String authMethod)
	{
		// Returns the dir_id that occurs most often among rows whose auth_method contains
		// authMethod, since the leading and trailing % make LIKE a substring test. Returns "" for
		// a null or empty argument, when no row matches, or on error; ties between equal counts
		// have no defined winner.
		String s = "";

		if (!StringUtil.isNullOrEmpty(authMethod)) {
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				String[] selectionArgs = {"%" + authMethod + "%"};
				String rawQuery = "select dir_id from wifi_network where auth_method like ?" +
							" group by dir_id order by count(dir_id) desc limit 1";
				cursor = db.rawQuery(rawQuery, selectionArgs);
				if (cursor != null && cursor.moveToNext()) {
					s = cursor.getString(0);
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return s;
	}

	// format selection for id list (~ "id in (1,2,3)")
	private String getselection(ArrayList<Integer> listIds)
	{
		// Builds the WHERE text for the id filter. [7] gives "id= 7", and [3, 9, 12] gives "id in
		// ( 3, 9, 12)". The only caller passes a non-empty list. Locale.US keeps the digits ASCII.
		StringBuilder selection = new StringBuilder();
		if (listIds.size() == 1) {
			selection.append(String.format(Locale.US, "id= %d", listIds.get(0)));
		}
		else {
			for (int id : listIds) {
				if (selection.length() == 0) {
					selection.append(String.format(Locale.US, "id in ( %d", id));
				}
				else {
					selection.append(String.format(Locale.US, ", %d", id));
				}
			}
			selection.append(")");
		}
		return selection.toString();
	}

	// Returns a set of unique ssids from wifi_network+wifi_network_wildcard tables
	public Set<String> querySsidSet()
	{
		// Returns null when Config lists no directories; otherwise it returns the distinct
		// non-empty ssid values from both tables. For wildcard rows, this is the stored ssid text,
		// not the pattern.
		Set<String> set;
		if (Config.getInstance(mContext).getDirectoryList().size() == 0) {
			Log.d(TAG, new Object[] { "Directory list is empty!!" });
			set = null;
		}
		else {
			set = new HashSet<String>();
			try {
				Cursor cursor = mOpenHelper.getReadableDatabase().query(true, "wifi_network", new String[] { "ssid" }, null, null, null,
						null, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String ssid = cursor.getString(0);
						if (ssid != null && ssid.length() > 0) {
							set.add(ssid);
						}
					}
					cursor.close();
				}

				cursor = mOpenHelper.getReadableDatabase().query(true, "wifi_network_wildcard", new String[] { "ssid" }, null, null, null,
						null, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String ssid = cursor.getString(0);
						if (ssid != null && ssid.length() > 0) {
							set.add(ssid);
						}
					}
					cursor.close();
				}

			}
			catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return set;
	}

	/**
	 * Releases the compiled statements and the open helper. It does not clear the singleton
	 * fields; swapInstances does that after calling it.
	 */
	public void close()
	{
		if (mInsert != null) {
			mInsert.close();
		}
		if (mInsertWildCard != null) {
			mInsertWildCard.close();
		}
		if (mInsertDirInfo != null) {
			mInsertDirInfo.close();
		}
		if (mOpenHelper != null) {
			mOpenHelper.close();
		}
	}

	/**
	 * Adds the row counts of the exact and wildcard tables. Returns 0 if either count query
	 * throws, even if the first one succeeded.
	 */
	public int getRecordCount()
	{
		Cursor cursor;
		int count = 0;
		int countWC = 0;
		try {
			cursor = mOpenHelper.getReadableDatabase().query("wifi_network", new String[] { "count(*)" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}

			cursor = mOpenHelper.getReadableDatabase().query(TBL_WIFI_NETWORK_WILDCARD, new String[] { "count(*)" }, null, null, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					countWC = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return 0;
		}
		return (count + countWC);
	}

	/**
	 * Logs whether each database file exists under the app's databases directory, without opening
	 * either file.
	 */
	public static void logDbFileState(final Context context)
	{
		try {
			final String FILE_A = "/data/data/" + context.getPackageName() + "/databases/" + WIFI_A;
			final String FILE_B = "/data/data/" + context.getPackageName() + "/databases/" + WIFI_B;

			File f_a = new File(FILE_A);
			File f_b = new File(FILE_B);
			Log.i(TAG, new Object[] { String.format("existance: " + WIFI_A + "=%s " + WIFI_B + "=%s", f_a.exists(), f_b.exists()) });
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Rebuilds directory_data in the query or update database from the matching Config. It clears
	 * the table first, then inserts one row per DirectoryXml when the config is valid. Returns
	 * true only in that case; any exception returns false without logging.
	 */
	public static boolean prepareDirectoryDB(Context context, boolean isQueryInstance)
	{
		boolean result = false;
		try {
			Config config;
			WifiNetworkHelper wifiNwHelper;
			if (isQueryInstance) {
				config = Config.getInstance(context);
				wifiNwHelper = getInstance(context);
			}
			else {
				config = Config.getUpdateInstance(context);
				wifiNwHelper = getUpdateInstance(context);
			}
			wifiNwHelper.deleteDirectoryData();
			if (!config.isValid()) {
				Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
			}
			else {
				for (DirectoryXml dirXml : config.getDirectoryXmlList()) {
					wifiNwHelper.insertDirectoryData(dirXml);
				}
				result = true;
			}
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Creates and upgrades the schema for whichever file name it is given; both database files
	 * share this schema.
	 */
	private static class OpenHelper extends SQLiteOpenHelper
	{
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.i(TAG, new Object[] { "onCreate" });
			// The opening parenthesis is left unclosed so each table can append its own ending:
			// wifi_network closes it directly, and the wildcard table adds wildcardpattern first.
			final String commonColumn = "(id integer primary key autoincrement,  priority integer,  ssid text,  prefix text,  suffix text, " +
					" auth_method text,  security_mode text,  security_key text,  dir_id text,  protocol text,  outer_identity text,  inner_identity text, "
					+" ca_certificate text,  validate_server_cert text,  use_gateway_returned_url,  post_connect_url,  inpr text, supportedprefixlist text,"
					+" supportedsuffixlist text, commonrateselector text, iseelenabled text, broadcast\ttext, servernamelist text, "
					+"trustedcalist  text, outer_tunnel_credtype text, account text";
			try {
				// Each CREATE runs in its own try, so a failure on one table does not stop the
				// next from being created.
				db.execSQL("create table wifi_network " + commonColumn + ")");
			}
			catch (SQLiteException e) {
			}
			
			try {
				db.execSQL("create table " + TBL_WIFI_NETWORK_WILDCARD + commonColumn + " , wildcardpattern text )");
			}
			catch (SQLiteException e) {}

			try {
                db.execSQL("create table " + TBL_DIRECTORY_DATA + "(id integer primary key autoincrement,  dir_id text,  filename text,"
				+ "  version text,  version_delimiter text,  geo_region text) ");
			}
			catch (SQLiteException e) {}
		}
		
		/**
		 * Drops all three tables and recreates them, so existing rows are discarded. It then flags
		 * UPGRADE_REQD so checkDbUpgrade knows to reload the data from the profile files.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.i(TAG, new Object[] { String.format("onUpgrade from %d to %d", oldVersion, newVersion) });
	
			try {
				db.execSQL("drop table wifi_network");
			}
			catch (SQLiteException e) {
			}
	
			try {
				db.execSQL("drop table " + TBL_WIFI_NETWORK_WILDCARD);
			}
			catch (SQLiteException e) {
			}
	
			try {
				db.execSQL("drop table " + TBL_DIRECTORY_DATA);
			}
			catch (SQLiteException e) {
			}
	
			onCreate(db);
	
			mUpgradeStatus = DbUpgrade.UPGRADE_REQD;
		}
	}

	// Fetching the Dir_id of the first directory from directory_data table
	public String getFirstDirectoryIdFromList()
	{
		// Returns the dir_id of the first row SQLite yields. With no ORDER BY, that is not tied to
		// insertion order. Returns "" when the table is empty or on error.
		String directoryId = "";
		try {
			String[] select_Columns = { "dir_id" };
			Cursor cursor = mOpenHelper.getReadableDatabase().query(true, TBL_DIRECTORY_DATA, select_Columns, null, null, null, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					directoryId = cursor.getString(0);
				}
				cursor.close();
			}
		}
		catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		return directoryId;
	}

	/**
	 * Compiles the insert once and reuses it. Missing DirectoryXml fields are stored as "", and a
	 * failed insert is only logged.
	 */
	private void insertDirectoryData(DirectoryXml directoryXml)
	{
		try {
			if (mInsertDirInfo == null) {
				mInsertDirInfo = mOpenHelper.getWritableDatabase().compileStatement("insert into directory_data (dir_id, filename, "
						+ "version , version_delimiter, geo_region) " + " values (?,?,?,?, ?)");
			}
			mInsertDirInfo.bindString(1, nullToEmpty(directoryXml.getId()));
			mInsertDirInfo.bindString(2, nullToEmpty(directoryXml.getFileName()));
			mInsertDirInfo.bindString(3, nullToEmpty(directoryXml.getVersion()));
			mInsertDirInfo.bindString(4, nullToEmpty(directoryXml.getDelimiter()));
			mInsertDirInfo.bindString(5, nullToEmpty(directoryXml.getGeoRegion()));
			mInsertDirInfo.executeInsert();
		}
		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * A distinct query, so identical directory rows collapse into one DirectoryXml. Returns an
	 * empty list when the table is empty or the query fails.
	 */
	public List<DirectoryXml> getDirectoryXmlList()
	{
		List<DirectoryXml> listDirectoryXml = new ArrayList<DirectoryXml>();
		try {
			String[] select_Columns = { "dir_id", "filename", "version", "version_delimiter", "geo_region" };
			Cursor cursor = mOpenHelper.getReadableDatabase().query(true, TBL_DIRECTORY_DATA, select_Columns, null, null, null, null, null,
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DirectoryXml dirXml = new DirectoryXml(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4));
					
					listDirectoryXml.add(dirXml);
				}
				cursor.close();
			}
			Log.i(TAG, new Object[] { "Total directory record count : ", listDirectoryXml.size() });
		}
		catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		return listDirectoryXml;
	}

	/**
	 * Closes a stream that may be null, logging rather than throwing, so it can be used in finally
	 * blocks.
	 */
	private static void close(InputStream is)
	{
		if (is != null) {
			try {
				is.close();
			}
			catch (IOException io) {
				Log.e(TAG, "IOException: ", io.getMessage());
			}
		}
	}

	// Load the profile xml files to the wifi_network tables of the update (non-active) db
	public static boolean loadWifiRecords(final Context context)
	{
		// Rebuilds the update database. It deletes the old network rows, then parses each
		// directory file from the Profile_update directory, with certificates expected under its
		// Custom subfolder. Paths come from mContext, not the context argument. The first file
		// that fails returns false, leaving the files already parsed in the tables.
		DirectoryXml dirXml = null;
		WifiNetworkHelper wifiNwHelper = null;
		String dirFileName = "";
		try {
			Config config = Config.getUpdateInstance(context);
			if (config.isValid()) {
				wifiNwHelper = WifiNetworkHelper.getUpdateInstance(context);
				// Clear existing entries to avoid duplication of records
				wifiNwHelper.delete();
				IpassDirectoryParser parser = new IpassDirectoryParser(wifiNwHelper);

				List<DirectoryXml> dirXmlList = config.getDirectoryXmlList();
				Iterator<DirectoryXml> listIterator = dirXmlList.iterator();
				while (listIterator.hasNext()) {
					dirXml = listIterator.next();
					// The file name comes from the directory entry in the update Config, so each
					// XML must already be in Profile_update before this runs.
					dirFileName = (mContext.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + dirXml.getFileName());
					InputStream dirFileInputStream = null;
					try {
						dirFileInputStream = new FileInputStream(dirFileName);
						parser.setDirectoryID(dirXml.getId());
						File dirLoaction = mContext.getDir("Profile_update", Context.MODE_PRIVATE);
						parser.setCertificatePath(dirLoaction.toString() + "/Custom");
						parser.readXML(dirFileInputStream);
						Log.i(TAG, new Object[] { String.format("directory %s loaded", dirFileName) });
					}
					catch (final IOException e) {
						Log.e(TAG, String.format("XML file not found %s %s", dirFileName, e.getMessage()));
						return false;
					}
					catch (final Exception e) {
						Log.e(TAG, String.format("error processing directory XML %s %s", dirFileName, e.getMessage()));
						return false;
					}
					finally {
						close(dirFileInputStream);
					}
				}
				return true;
			}
			else {
				Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}
		}
		catch (final Exception e) {
			Log.e(TAG, String.format("error processing directory XML %s %s", dirFileName, e.getMessage()));
			return false;
		}
	}

	// Load the profile xml files to the wifi_network tables for query functions
	public static boolean loadWifiRecords(final Context context, boolean isQuery)
	{
		// With isQuery set, parses the Profile directory files into the query database. Unlike the
		// update path, it does not call delete() first, so parsed rows are added to whatever the
		// tables hold. It stops at the first failing file and returns false. Without isQuery, it
		// runs the update loader.
		boolean result = true;
		mContext = context;
		if (isQuery) {
			String dirFileName = "";
			InputStream dirFileInputStream = null;
			try {
				Config config = Config.getInstance(mContext);

				if (config.isValid()) {
					WifiNetworkHelper wifiNwHelper = WifiNetworkHelper.getInstance(mContext);

					IpassDirectoryParser parser = new IpassDirectoryParser(wifiNwHelper);

					List<DirectoryXml> dirXmlList = config.getDirectoryXmlList();
					Iterator<DirectoryXml> listIterator = dirXmlList.iterator();
					while (listIterator.hasNext()) {
						DirectoryXml dirXml = listIterator.next();
						dirFileName = (mContext.getDir("Profile", Context.MODE_PRIVATE) + "/" + dirXml
								.getFileName());
						try {
							// The stream variable is shared across iterations; the finally block
							// closes each file before the next one is opened.
							dirFileInputStream = new FileInputStream(dirFileName);
							parser.setDirectoryID(dirXml.getId());
							parser.readXML(dirFileInputStream);
						}
						catch (final FileNotFoundException e) {
							Log.e(TAG, String.format("XML file not found %s %s", dirFileName, e.getMessage()));
							result = false;
							break;
						}
						catch (final Exception e) {
							Log.e(TAG, String.format("error reading directory XML %s %s", dirFileName, e.getMessage()));
							result = false;
							break;
						}
						finally {
							close(dirFileInputStream);
						}
					}
				}
				else {
					Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
					result = false;
				}

			}
			catch (Exception e) {
				Log.e(TAG, String.format("error reading directory XML %s %s", dirFileName, e.getMessage()));
				result = false;
			}
		}
		else {
			result = loadWifiRecords(mContext);
		}
		return result;
	}

	/* belongs to db upgrade */
	public static void checkDbUpgrade(final Context context)
	{
		// Opens the query file with a fresh helper and runs a count query. Opening the file lets
		// SQLiteOpenHelper create or upgrade it, which may run onUpgrade and set mUpgradeStatus
		// before the status is checked below.
		mContext = context;
		String queryDbFileName = WIFI_A;
		String updateDbFileName = WIFI_B;
		if (UserPref.getInstance(mContext).isUsingWifiA() == false) {
			queryDbFileName = WIFI_B;
			updateDbFileName = WIFI_A;
		}
		Log.i(TAG, new Object[] { String.format("query=%s update=%s", queryDbFileName, updateDbFileName) });
		try {
			final OpenHelper openHelper = new OpenHelper(context, queryDbFileName, null, DATABASE_VERSION);

			final Cursor cursor = openHelper.getReadableDatabase().query("wifi_network", new String[] { "count(*)" }, null, null, null,
					null, null);
			cursor.close();

			checkDbUpgrade(openHelper);
			openHelper.close();
		}
		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Acts only when UPGRADE_REQD is set. It closes the probe helper, then reloads directory_data
	 * and the network rows through the query singleton. The status ends at UPGRADE_COMPLETE
	 * whatever the two loads return, so later calls do nothing until another onUpgrade.
	 */
	private static void checkDbUpgrade(OpenHelper openHelper)
	{
		Log.i(TAG, new Object[] { String.format("Upgrade status : %s", mUpgradeStatus) });
		if (mUpgradeStatus == DbUpgrade.UPGRADE_REQD) {
			openHelper.close();
			Log.i(TAG, new Object[] { "Starting DB Upgrade check" });
			mUpgradeStatus = DbUpgrade.UPGRADE_IN_PROGRESS;
			WifiNetworkHelper.prepareDirectoryDB(mContext, true);
			WifiNetworkHelper.loadWifiRecords(mContext, true);
			Log.i(TAG, new Object[] { "DB Upgrade complete" });
			mUpgradeStatus = DbUpgrade.UPGRADE_COMPLETE;
		}
	}

	/**
	 * Pairs a wildcard row id with its compiled regex. An invalid regex is logged and leaves
	 * mPattern null, so matches then returns false.
	 */
	private class WildCardPattern
	{

		int mId;

		Pattern mPattern;

		String mRegExPattern;

		public WildCardPattern(int rid, String regEx)
		{
			mId = rid;
			mRegExPattern = regEx;
			mPattern = null;
			init();
		}

		private void init()
		{
			try {
				mPattern = Pattern.compile(mRegExPattern);
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		public int getID()
		{
			return mId;
		}

		/**
		 * Matcher.matches requires the whole SSID to match. "Cafe.*" matches "CafeNet", but "Cafe"
		 * alone does not; any exception counts as no match.
		 */
		public boolean matches(String ssid)
		{
			boolean isMatchFound = false;
			try {
				if (mPattern != null) {
					Matcher m = mPattern.matcher(ssid);
					if (m.matches()) {
						isMatchFound = true;
						Log.i(TAG, new Object[] { String.format("found wildcard match for regEx  %s : %s", mRegExPattern, ssid) });
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			return isMatchFound;
		}
	}

	/**
	 * Holds the SSID and raw security_mode text of a network listed as not broadcast.
	 */
	public class NonBroadcastNetwork
	{
		private String mSSID;

		private String mSecurity;

		NonBroadcastNetwork(String ssid, String security)
		{
			mSSID = ssid;
			mSecurity = security;
		}

		public String getSSID()
		{
			return mSSID;
		}

		public String getSecurity()
		{
			return mSecurity;
		}
	}

	/**
	 * Returns null when Config lists no directories. Otherwise it lists the distinct ssid and
	 * security_mode pairs from the exact table whose broadcast is exactly 'false', compared
	 * case-sensitively by SQLite's default collation, ordered by priority. Wildcard rows and empty
	 * SSIDs are left out.
	 */
	public List<NonBroadcastNetwork> getNonBroadcastNetworks()
	{
		List<NonBroadcastNetwork> nonBroadcastNetworksList = new ArrayList<NonBroadcastNetwork>();

		if (Config.getInstance(mContext).getDirectoryList().size() == 0) {
			Log.i(TAG, new Object[] { "Direcory list is empty!!" });
			nonBroadcastNetworksList = null;
		}
		else {
			Cursor cursor = null;

			String escFalse = DatabaseUtils.sqlEscapeString("false");
			String selection = String.format("broadcast= %s", escFalse);

			try {
				cursor = mOpenHelper.getReadableDatabase().query(true, "wifi_network", new String[] { "ssid", "security_mode" }, selection, null, null, null, "priority", null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String ssid = cursor.getString(0);
						String security = cursor.getString(1);
						if (ssid != null && ssid.length() > 0) {
							NonBroadcastNetwork network = new NonBroadcastNetwork(ssid, security);
							nonBroadcastNetworksList.add(network);
						}
					}
				}
			}
			catch (SQLiteException e) {
				Log.e(TAG, "SQLiteException:", e.getMessage());
			}
			finally{
				// do a check if cursor is not null!
				if (cursor != null){
					cursor.close();
				}
			}
		}

		return nonBroadcastNetworksList;
	}
}
