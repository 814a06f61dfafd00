/*
 * Builds the ordered list of authentication records to try for a set of network records, using
 * routing prefixes and suffixes chosen by access rate. The static init creates a single shared
 * builder, clears and reloads the rate map and contract settings, and only then resolves the
 * preferred routing entry. The loaders are given this builder as their callback, and the
 * overridden add and set methods are how they can fill it. buildAuthRecords walks the records in
 * order. Records whose auth method needs a NAI are expanded into prefix/suffix variants, and each
 * consecutive run of them is ranked by priority and deduplicated. Every other record becomes one
 * record in place.
 */
package com.sollevel.auth;

import android.content.Context;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.ContractXml;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.RateMapXml;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthNetworkRecordBuilder implements ContractXml.IContractXmlMgr, RateMapXml.IRateMapXmlMgr {
	private static final String TAG = "OM.AuthRecordBuilder";
	private static AuthNetworkRecordBuilder mInstance = null;
	/**
	 * getContractId prepends this query fragment, so the default id gives "&contractid=0.V0".
	 */
	private static final String HTTP_PARAM_CONTRACTID = "&contractid=" ;
	private static final String DEFAULT_CONTRACT_ID_VERSION = "0.V0";

	/**
	 * The declaration order High, Normal, Low is the order getMergedList emits the buckets in.
	 */
	private enum EnumPriority {High, Normal, Low}
	/**
	 * Keyed by rate type, so a second addRateMap call for the same type replaces the earlier
	 * prefix and suffix.
	 */
	private Map<Constants.EnumAccessRateType, RoutingInfo> mRateMap = new HashMap<Constants.EnumAccessRateType, RoutingInfo>();
	/**
	 * True only when mPreferredRate holds the map entry for mPreferredRateType;
	 * generatePersonalities relies on this before it reads mPreferredRate.
	 */
	private boolean mIsPreferredRatePresent;
	private Constants.EnumAccessRateType mPreferredRateType = Constants.EnumAccessRateType.Time;
	private RoutingInfo mPreferredRate;
	private String mContractId = DEFAULT_CONTRACT_ID_VERSION;

	@Override
	public void addRateMap(Constants.EnumAccessRateType selector, String prefix, String suffix) {
		mRateMap.put(selector, new RoutingInfo(prefix,suffix));
	}

	@Override
	public void setPreferedRateSelectionType(Constants.EnumAccessRateType type) {
		Log.i(TAG, "Preferred rate type = " + type.name());
		mPreferredRateType = type;
	}

	private class RoutingInfo {
		private String mPrefix;
		private String mSuffix;

		RoutingInfo(String prefix, String suffix) {
			mPrefix = prefix;
			mSuffix = suffix;
		}

		String getPrefix() {
			return mPrefix;
		}

		String getSuffix() {
			return mSuffix;
		}
	}

	private AuthNetworkRecordBuilder() {
	}

	/**
	 * Every call reloads the configuration, even when the instance already exists. The order
	 * matters because initializePreferredRate reads both the map and the preferred type.
	 */
	public static synchronized void init(String configPath) {
		if (mInstance == null)
			mInstance = new AuthNetworkRecordBuilder();
		mInstance.loadRateMap(configPath);
		mInstance.loadPreferredRate(configPath);
		mInstance.initializePreferredRate();  // must call after rate map & preferred rate is loaded
	}

	private void initializePreferredRate() {
		// The result is reset first, so a reload whose map lacks the preferred type leaves no
		// entry from an earlier load.
		mIsPreferredRatePresent = false;
		mPreferredRate = null;
		if (mRateMap.containsKey(mPreferredRateType)) {
			mPreferredRate = mRateMap.get(mPreferredRateType);
			mIsPreferredRatePresent = true;
		}
	}

	private void loadRateMap(String configPath) {
		// The map is cleared so that entries from a previous load do not survive a reload of a
		// different configuration.
		mInstance.mRateMap.clear();
		RateMapXml xml = new RateMapXml(configPath, this);
		xml.load();
	}

	private void loadPreferredRate(String configPath) {
		// The contract id and rate type are reset to their defaults first, so any value the
		// contract file does not set stays at its default.
		mContractId = DEFAULT_CONTRACT_ID_VERSION;
		mInstance.mPreferredRateType = Constants.EnumAccessRateType.Time;
		ContractXml xml = new ContractXml(configPath , this);
		xml.load();
	}

	public static AuthNetworkRecordBuilder getInstance() {
		if (mInstance == null)
			init(Config.getProfilePath());
		return mInstance;
	}

	/**
	 * Runs of NAI records are flushed whenever a non-NAI record appears, so ranking and
	 * deduplication happen only inside each run. For records [A GIS, B CG, C other, D X8021], the
	 * output is the ranked records of A and B, then C, then D's ranked records. The exclusive flag
	 * is copied from the input list.
	 */
	public AuthRecordList buildAuthRecords(Context context, IpassNwRecordList nwRecordList) {
		List<AuthNetworkRecord> completeList = new LinkedList<AuthNetworkRecord>();
		List<NWPersonality> allPersonalities = new ArrayList<NWPersonality>();

		for (IpassNwRecord nwRecord:nwRecordList) {
			if (isNAIReqd(nwRecord.getAuthMethod())) {
				List<NWPersonality> personalities = generatePersonalities(nwRecord);
				allPersonalities.addAll(personalities);
			}
			else {
				// process personalities list
				if (!allPersonalities.isEmpty()) {
					completeList.addAll(createAuthRecords(context, allPersonalities));
					allPersonalities.clear();
				}
				completeList.add(new AuthNetworkRecord(nwRecord));
			}
		}
		// process any remaining personalities
		if (!allPersonalities.isEmpty()) {
			completeList.addAll(createAuthRecords(context, allPersonalities));
		}
		return new AuthRecordList(completeList, nwRecordList.isExclusive());
	}

	private List<NWPersonality> generatePersonalities(IpassNwRecord nwRec) {
		List<NWPersonality> personalities = new ArrayList<NWPersonality>();
		NWPersonality personality  = new NWPersonality(nwRec);

		// One High personality carrying the record's own prefix and suffix is used when no
		// preferred rate is configured, or when the record lists no supported prefixes and no
		// supported suffixes.
		if (!mIsPreferredRatePresent || ((nwRec.getSupportedPrefixList() == null || nwRec.getSupportedPrefixList().length == 0)
				&& (nwRec.getSupportedSuffixList() == null || nwRec.getSupportedSuffixList().length == 0))
				 ) {
			// preferred rate not present, we donot need to create personality for supported suffix & prefix
			personality.mPriority = EnumPriority.High;
			personality.mPrefix = nwRec.getPrefix();
			personality.mSuffix = nwRec.getSuffix();

			personalities.add(personality);
			return personalities;
		}

		ArrayList<String> supportedPrefixList = convertToList(nwRec.getSupportedPrefixList());
		ArrayList<String> supportedSuffixList = convertToList(nwRec.getSupportedSuffixList());

		// For example, the preferred prefix is "T", the supported prefixes are ["V","T"], there
		// are no suffixes and the selector is "X". Pass one matches "T" at Normal, continues and
		// removes it. Pass two finds no preferred entry, takes "V" at Low and removes it. The
		// lists are then empty, so the loop stops with two personalities.
		while(true) {
			if (supportedPrefixList.isEmpty() && supportedSuffixList.isEmpty())
				break;

			boolean preferredRateFound = setPersonalityAttrs(personality, mPreferredRate, supportedPrefixList, supportedSuffixList);
			personalities.add(personality);
			// The current personality is already stored, so stopping here keeps it as the last
			// one.
			if (!areMorePersonalitiesReqd(nwRec, preferredRateFound))
				break;
				// remove the selected pref/suffix from list if is there in preferred rate list
				if ( (personality.mPrefix != null) &&  (supportedPrefixList.size() > 0))
					supportedPrefixList.remove(personality.mPrefix);
				// Chosen entries are removed only when the loop continues, so the next pass picks
				// a different prefix or suffix.
				if ( (personality.mSuffix != null) &&  (supportedSuffixList.size() > 0))
					supportedSuffixList.remove(personality.mSuffix);

			// A fresh personality is needed because the previous object is now held in the result
			// list.
			personality = new NWPersonality(nwRec);
		}
		return personalities;
	}

	// returns true if personalities for further supported prefixes/suffixes are needed
	private boolean areMorePersonalitiesReqd(IpassNwRecord nwRec, boolean preferredRateFound) {
		// The selector "*" always stops after the first personality.
		String commonRateSelector = nwRec.getCommonRateSelector();
		if ("*".equals(commonRateSelector))
			return false;

		// With the preferred rate matched, a selector of "T" under Time or "V" under Volume needs
		// no further personalities. Any other preferred type, or no match at all, keeps the loop
		// going.
		if (preferredRateFound) {
			switch (mPreferredRateType) { // check if preferred rate itself present in list
			case Time :
					if (commonRateSelector.equals("T"))
						return false;
				break;
			case Volume :
					if (commonRateSelector.equals("V"))
						return false;
				break;
			default:
				break;
			}
		} // else - prefer rate not part of list
		return true;
	}

	/**
	 * The list's own spelling is returned so that the caller's later remove() finds the exact
	 * element.
	 */
	private String containsCaseInsensitive(String val, List<String> list) {
		for (String s: list) {
			if (s.equalsIgnoreCase(val))
				return s;
		}
		return null;
	}
	/**
	 * A match of the preferred prefix or suffix sets priority Normal. When neither field ends up
	 * set, the first remaining prefix and suffix are used at Low. The return value reports only
	 * whether a preferred entry matched.
	 */
	private boolean setPersonalityAttrs(NWPersonality personality,  RoutingInfo ri, ArrayList<String> supportedPrefixList, ArrayList<String> supportedSuffixList ) {
		boolean preferredRateFound = false;
		String preferedPrefix = ri.getPrefix();
		String foundItem = containsCaseInsensitive(preferedPrefix, supportedPrefixList);
		if (foundItem != null) {
				// preferred prefix is part of list
				personality.mPrefix = foundItem;
				preferredRateFound = true;
				personality.mPriority = EnumPriority.Normal;
		}

		String preferedSuffix = ri.getSuffix();
		foundItem = containsCaseInsensitive(preferedSuffix, supportedSuffixList);
		if (foundItem != null) {
				// preferred suffix is part of list
				personality.mSuffix = foundItem;
				preferredRateFound = true;
				personality.mPriority = EnumPriority.Normal;
		}

		if (personality.mPrefix == null && personality.mSuffix == null) {
			if ( (supportedPrefixList.size() > 0 )) {
				personality.mPrefix = supportedPrefixList.get(0);
			}
			if ( (supportedSuffixList.size() > 0)) {
				personality.mSuffix = supportedSuffixList.get(0);
			}
			personality.mPriority = EnumPriority.Low;
		}
		return preferredRateFound;
	}

	/**
	 * A null array gives an empty list. The copy is mutable, so removals in generatePersonalities
	 * leave the record's array untouched.
	 */
	private <T> ArrayList<T> convertToList(T[] srcList) {
		ArrayList<T> res;
		if (srcList == null) {
			res = new ArrayList<T>();
		}
		else {
			res =  new ArrayList<T>(srcList.length);
			for (T item: srcList)
				res.add(item);
		}
		return res;
	}

	/**
	 * The auth format and the USID flag are looked up per personality by the record's directory
	 * id. 802.1X records are built with their EAP settings, and the rest as plain records. Every
	 * record is bucketed by its personality's priority.
	 */
	private List<AuthNetworkRecord> createAuthRecords(Context context, List<NWPersonality> personalities) {
		Config cfg = Config.getInstance(context);
		PriorityQueue pq = new PriorityQueue();

		for (NWPersonality nwPersonality:personalities) {
			IpassNwRecord rec = nwPersonality.mNWRecord;
			String dirId = rec.getDirectoryId();
			String authFormat = cfg.getAuthFormat(dirId);
			boolean isNetworkUSIDEnabled = cfg.isDirUsidEnabled(dirId);
				if (rec.is8021X()) {
					AuthNetworkRecord eapAuthRecord = create8021xRecord(rec, authFormat,nwPersonality, isNetworkUSIDEnabled);
					if (eapAuthRecord != null) {
						pq.add(nwPersonality.mPriority, eapAuthRecord);
					}
				}
				else {
					pq.add(nwPersonality.mPriority, new AuthNetworkRecord(rec,authFormat, nwPersonality.mPrefix, nwPersonality.mSuffix, isNetworkUSIDEnabled, false, false));
				}
			}
		return pq.getMergedList(context);
	}

	private AuthNetworkRecord create8021xRecord(IpassNwRecord ipassNwRecord, String authFormat, NWPersonality nwPersonality, boolean isNetworkUSIDEnabled) {
		Log.i(TAG, "create8021xRecord");
		IpassNwRecord.EapConfig eapConfig = ipassNwRecord.getEapConfig();
		InnerTunnelFormat innerTunnelFormat = null;
		OuterTunnelFormat outerTunnelFormat = null;
		// Without EAP config, the account and both tunnel formats are passed as null.
		if (eapConfig != null) {
			innerTunnelFormat = eapConfig.getInnerTunnelFormat();
			outerTunnelFormat = eapConfig.getOuterTunnelFormat();
		}
		return new AuthNetworkRecord(
				ipassNwRecord,
				authFormat,
				eapConfig != null ? eapConfig.getAccount() : null,
				innerTunnelFormat,
				outerTunnelFormat,
				nwPersonality.mPrefix,
				nwPersonality.mSuffix,
				isNetworkUSIDEnabled);
	}

	/**
	 * GIS, CG, GC, X8021 and FLT1 are the only methods expanded into personalities. Every other
	 * method is passed through unchanged.
	 */
	private boolean isNAIReqd(String strAuthMethod) {
		boolean res = false;
		EnumAuthenticationMethod authMethod = NetworkUtil.getAccessType(strAuthMethod);
		switch (authMethod) {
		case GIS:
		case CG:
		case GC:
		case X8021 :
		case FLT1 : res = true;
			break;
		default:
			break;
		}
		return res;
	}

	private class NWPersonality {
		EnumPriority mPriority;
		String mPrefix;
		String mSuffix;
		IpassNwRecord mNWRecord;

		NWPersonality(IpassNwRecord rec) {
			mPriority = EnumPriority.Normal;
			mPrefix = null;
			mSuffix = null;
			mNWRecord = rec;
		}
	}

	/**
	 * This is a private bucket map keyed by EnumPriority, not java.util.PriorityQueue. Insertion
	 * order is kept within each bucket.
	 */
	private class PriorityQueue {
		Map<EnumPriority, ArrayList<AuthNetworkRecord>> mPQ = new HashMap<EnumPriority, ArrayList<AuthNetworkRecord>>();
		void add(EnumPriority p, AuthNetworkRecord val) {
			ArrayList<AuthNetworkRecord> list = mPQ.get(p);
			if (list == null) {
				list = new ArrayList<AuthNetworkRecord>();
				mPQ.put(p, list);
			}
			list.add(val);
		}

		List<AuthNetworkRecord> getMergedList(Context context) {
			ArrayList<AuthNetworkRecord> mergedList = new ArrayList<AuthNetworkRecord>();
			Set<String> uniqueSet = new HashSet<String>();

			// Deduplication uses toString(context), and the first occurrence wins. A record built
			// at High therefore hides an identical one built at Normal or Low.
			for (EnumPriority priority:EnumPriority.values()) {
				ArrayList<AuthNetworkRecord> list = mPQ.get(priority);
				if (list != null) {
					for (AuthNetworkRecord item:list) {
						String uniqueKey = item.toString(context);

						if (!uniqueSet.contains(uniqueKey)) {
							mergedList.add(item);
							uniqueSet.add(uniqueKey);
						}
					}
				}
			}
			return mergedList;
		}
	}

	public String getContractId() {
		return  HTTP_PARAM_CONTRACTID + mContractId;
	}

	@Override
	public void setContractId(String id) {
				// The id is stored unchecked, so a null id would make getContractId return
				// "&contractid=null".
				mContractId = id;
	}
}
