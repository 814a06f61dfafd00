/*
 * Holds an ordered list of authentication records for a network, together with an exclusive flag.
 * The flag lets callers use only this list and ignore records found from the beacon. One
 * constructor can drop duplicates, keyed by each record's toString(context). The other copies the
 * list as given and logs it. Enable and disable helpers change the shared records in place. Some
 * queries count only enabled records, while others look at all of them.
 */
package com.sollevel.auth;

import android.content.Context;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.jsonlog.connection.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthRecordList  {
	private static final String TAG = "OM.AuthRecordList";
	/**
	 * Final, so the list object is never replaced. getAllRecords returns a copy of the list, but
	 * the record objects themselves are shared.
	 */
	private final ArrayList<AuthNetworkRecord> mList = new ArrayList<AuthNetworkRecord>();
	// exclusive flag says that if enabled only consider this list of authentication
	// as available authentication and exclude the ones detected from attach to beacon
	private boolean mExclusive;

	public AuthRecordList(Context context, List<AuthNetworkRecord> list, boolean filterDuplicates, boolean exclusive) {
		mExclusive = exclusive;
		HashSet<String> uniqueRecordNais = new HashSet<String>();
		for (AuthNetworkRecord rec:list) {
			// add the record only if its not existing in current list and filterDuplicates is
			// true
			String nai = rec.toString(context);
			// With filtering on, only the first record for each key is kept. For keys [a, b, a],
			// two records remain. With filtering off, all three stay.
			if (filterDuplicates && uniqueRecordNais.contains(nai))
				continue;
			mList.add(rec);
			uniqueRecordNais.add(nai);
		}
	}

	public AuthRecordList(List<AuthNetworkRecord> authRecs, boolean exclusive) {
		mExclusive = exclusive;
		// A null list yields an empty list rather than an error.
		if (authRecs != null)
			mList.addAll(authRecs);

		log();
	}

	public void log() {
		int i = 0;
		for (AuthNetworkRecord item : mList) {
			Log.d(TAG, "Network: " + item.getNwRecord().getSsid()
			+ "-AuthRecord (" + i + ") => " + item.getAuthMethod().name());
			i++;
		}
	}

	public String getLogString() {
		StringBuffer sb = new StringBuffer();

		int i = 0;
		for (AuthNetworkRecord item : mList) {
			sb.append(String.format("Network:%s -AuthRecord(%s)  => %s\n", item.getNwRecord().getSsid(), i, item.getAuthMethod().name()));
			i++;
		}
		return sb.toString();
	}

	void add(AuthNetworkRecord item) {
		mList.add(item);
	}

	public int size() {
		return mList.size();
	}

	public void enableAllRecords() {
		for (AuthNetworkRecord record:mList) {
			record.setEnabled(true);
		}
	}

	public AuthNetworkRecord get(int pos) {
		AuthNetworkRecord record = null;

		// A position of -1, or one at or past the size, returns null instead of throwing.
		if(pos != -1 && pos < mList.size())
			record = mList.get(pos);

		return record;
	}

	/**
	 * True only when at least one non-null record exists and every non-null record is a user
	 * probe. An empty list returns false.
	 */
	public boolean hasOnlyUserProbeAuthRecord () {
		boolean oUserProbeAuthRecord  = false;
		boolean oOtherAuthRecord = false;

		for (int pos=0; pos < mList.size(); pos++) {
			if (mList.get(pos) == null) {
				continue;
			}

			if (!mList.get(pos).isThemisUserProbe()) {
				oOtherAuthRecord = true;
				break;
			} else {
				oUserProbeAuthRecord = true;
			}
		}

		return oUserProbeAuthRecord && ! oOtherAuthRecord;
	}

	/**
	 * Disables records whose network is not forced to auto-connect. Records already disabled stay
	 * disabled, and none are re-enabled.
	 */
	public void skipNonOffloadRecords(Context context) {
		for (AuthNetworkRecord authRec:mList) {
			IpassNwRecord rec = authRec.getNwRecord();
			boolean forcedAutoConnect = rec.isForcedAutoConnectEnabled(context);
			if (!forcedAutoConnect) {
				authRec.setEnabled(false);
			}
		}
	}

	public boolean requiresCredentialsVerification() {
		boolean res = false;
		// Disabled records are ignored, so a list whose only credential-requiring records are
		// disabled returns false.
		for (AuthNetworkRecord rec:mList) {
			if (rec.isEnabled() && rec.requiresCreds()) {
				res = true;
				break;
			}
		}
		return res;
	}

	public boolean isContainsAuthMethod(EnumAuthenticationMethod authMethod) {
		boolean res = false;
		for (AuthNetworkRecord rec:mList) {
			if (rec.isEnabled() && rec.getAuthMethod() == authMethod) {
				res = true;
				break;
			}
		}
		return res;
	}

	// Return the list of unique ipass nw records in this list
	// including the ipass nw record that are disabled
	public IpassNwRecordList getUniqueNwRecords() {
		IpassNwRecordList list =  new IpassNwRecordList();
		// Deduplication uses IpassNwRecord's equals and hashCode, and the first-seen order is kept
		// in the result.
		Set<IpassNwRecord> uniqueRecs = new HashSet<IpassNwRecord>();

		for (AuthNetworkRecord authRec:mList) {
			IpassNwRecord nwRec = authRec.getNwRecord();
			if (!uniqueRecs.contains(nwRec)) {
				uniqueRecs.add(nwRec);
				list.add(nwRec);
			}
		}
		return list;
	}

	public void setExclusive(boolean val) {
		mExclusive = val;
	}

	public boolean isExclusive() {
		return mExclusive;
	}

	public List<AuthNetworkRecord> getAuthRecordsForAuthMethod(EnumAuthenticationMethod authMethod) {
		ArrayList<AuthNetworkRecord> records = new ArrayList<AuthNetworkRecord>();
		// Unlike isContainsAuthMethod, this also returns disabled records.
		for (AuthNetworkRecord rec:mList) {
			if (rec.getAuthMethod() == authMethod) {
				records.add(rec);
			}
		}
		return records;
	}

	public List<AuthNetworkRecord> getAllRecords() {
		return new ArrayList<AuthNetworkRecord>(mList);
	}

	public void dropAllRecords() {
		mList.clear();
	}


	/**
	 * Skips and Disables Authentication records which are created for
	 * Consumer Themis Probe auth method and usually harvested from Generated XML.
	 */
	public void skipThemisProbeRecords(String SSID) {
		for (AuthNetworkRecord authRec:mList) {
			if (authRec.isThemisProbe()) {
				Log.w(TAG, "Disabling auth record for::", SSID);
				authRec.setEnabled(false);
			}
		}
	}
}
