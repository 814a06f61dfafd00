/*
 * Turns a payload of pending Wi-Fi access-point and cellular requests into native-built DNS
 * queries and hands them to ThemisAPQueryRunner. processNewNetworks checks configuration and the
 * stored Themis key, and starts a key exchange instead when no key exists. Otherwise it converts
 * the payload's location and calls prepareAPDnsQueries. That method slices the access-point list
 * and converts each slice and the cellular list into JNI structs. It asks the native layer to
 * build each query, shrinking the slice whenever the result is too large. Every attempt gets its
 * own message header with a fresh random IV.
 */
package com.sollevel.themis.dns;

import android.content.Context;
import android.location.Location;

import com.cytaren.themis.dns.JniHelper;
import com.cytaren.themis.dns.JniHelper.AccessPoint;
import com.cytaren.themis.dns.JniHelper.BSSID;
import com.cytaren.themis.dns.JniHelper.CellularNetwork;
import com.cytaren.themis.dns.JniHelper.LocationInfo;
import com.cytaren.themis.dns.JniHelper.PreparedQuery;
import com.cytaren.themis.dns.JniHelper.ThemisMessageHeader;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.themis.Crypto;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.themis.ThemisKey;
import com.sollevel.themis.ThemisNetworksPayload;
import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
Class to generate and send DNS requests for all available networks
The networks are divided into multiple requests, each with a max of 15 networks,
and further divided while a request does not fit into a single DNS query.
 */

public class ThemisDnsHandler
{
    /**
     * Static, so each new handler replaces the context that all instances use for preferences and
     * configuration.
     */
    private static Context sContext;
    private static String TAG = "OM.ThemisDns.Handler";
    /**
     * Appears only in log text; the size check itself comes back from the native call as
     * THEMIS_API_RET_TOO_LARGE_INPUT.
     */
    private static int MAX_DNS_QUERY_LEN = 253;
    private static final int Platform = 1;
    Random mRandom = new SecureRandom();
    /**
     * The IV buffer is refilled for every header, and generateMessageHeader is reached only from
     * the synchronized prepareAPDnsQueries.
     */
    byte[] mIVector = new byte[8];

    JniHelper mJniHelper;
    public final ThemisAPQueryResponseProcessor mResponseProcessor;
    private final ThemisAPQueryRunner mThemisApQueryRunner;

    public ThemisDnsHandler(Context context,
                            ThemisAPQueryResponseProcessor.ResponseProcessingCompleted callback)
    {
        sContext = context;
        mJniHelper = new JniHelper(context);
        mResponseProcessor = new ThemisAPQueryResponseProcessor(context, callback);
        mThemisApQueryRunner = ThemisAPQueryRunner.getInstance();
    }

    /**
     * Returns null when no Themis key is stored. Otherwise the header carries the key's UUID and
     * key plus eight new random bytes in hex as the IV.
     */
    private ThemisMessageHeader generateMessageHeader()
    {
        // Form themis message header struct to be passed to JniCreateThemisMsgAPQuery
        ThemisMessageHeader msgHeader = new ThemisMessageHeader();
        ThemisKey key = getThemisKey();

        if (key != null)
        {
            msgHeader.UUID = key.get_uuid();
            msgHeader.encryptionKey = key.get_key();
            mRandom.nextBytes(mIVector);
            msgHeader.iv = Crypto.toHex(mIVector);
        }
        else
            msgHeader = null;

        return msgHeader;
    }

    private ThemisKey getThemisKey()
    {
        return ApplicationPrefs.getInstance(sContext).getThemisKey();
    }

    /**
     * processNewNetworks passes the DNS host-name suffix as profileIdVerHash. An empty
     * access-point list skips the loop and returns an empty list, even when cellular networks are
     * pending. On an invalid-input or unknown result, the queries already prepared are kept and
     * the rest of the list is dropped.
     */
    private synchronized List<ThemisAPQueryRunner.APQueryData> prepareAPDnsQueries( ArrayList<ThemisAPRequest> pendingAPRequestList,
                                                               ArrayList<ThemisCNRequest> pendingCNRequestList,
                                                               String profileIdVerHash,
                                                               String profileIdVersion,
                                                               LocationInfo locationInfo )
    {
        ArrayList<ThemisAPQueryRunner.APQueryData> dnsQueryDataList = new ArrayList<ThemisAPQueryRunner.APQueryData>();

        int ssidsPerQuery = pendingAPRequestList.size();
        int ssidsListSize = ssidsPerQuery;
        int parts = 1;
        JniHelper.PreparedQuery preparedQuery = null;

        Log.i(TAG, "Input list size = ", ssidsListSize);
        Log.i(TAG, "Cellular networks size = ", pendingCNRequestList.size());

        // A working copy, so clearing it never touches the payload's own list.
        ArrayList<ThemisCNRequest> requestToProcessQuery = new ArrayList<ThemisCNRequest>(pendingCNRequestList);
        for (int fromIndex = 0; fromIndex < ssidsListSize; fromIndex += ssidsPerQuery)
        {
            preparedQuery = new PreparedQuery();
            preparedQuery.query = "";
            // Made per attempt, so a retry after a too-large result also gets a new IV.
            ThemisMessageHeader msgHeader = generateMessageHeader();

            // Caps each slice at 15. The cap runs before the slice is taken, so a smaller size set
            // on the previous pass is also checked here.
            if (ssidsPerQuery >= 15)
                ssidsPerQuery = 15;

            int toIndex = fromIndex + ssidsPerQuery;
            toIndex = (toIndex >= ssidsListSize) ? ssidsListSize : toIndex;

            List<ThemisAPRequest> subRequestList = pendingAPRequestList.subList(fromIndex, toIndex);

            JniHelper.AccessPoint[] accessPoints = getAccessPoints(subRequestList);
            JniHelper.CellularNetwork[] cnRequestList = getCNRequestList(requestToProcessQuery);

            int ret = mJniHelper.JniCreateThemisMsgAPQuery(msgHeader, Platform, profileIdVersion, accessPoints.length, accessPoints,
                    cnRequestList.length, cnRequestList, locationInfo, profileIdVerHash, preparedQuery);

            switch (ret)
            {
                case JniHelper.THEMIS_API_RET_SUCCESS:
                    Log.i(TAG, String.format("Prepared APQuery length = %d, query = %s",
                        preparedQuery.query.length(), preparedQuery.query));
                    ThemisAPQueryRunner.APQueryData obj = new ThemisAPQueryRunner.APQueryData(msgHeader,
                                                                      preparedQuery, accessPoints,
                                                                      new ArrayList<ThemisAPRequest>(subRequestList),
                                                                      cnRequestList,
                                                                      new ArrayList<ThemisCNRequest>(requestToProcessQuery));
                    dnsQueryDataList.add( obj );
                    // Cleared so the cellular networks go only with the first successful query.
                    requestToProcessQuery.clear();
                    preparedQuery = null;
                    break;
                case JniHelper.THEMIS_API_RET_ERROR_INVALID_INPUT:
                    Log.e(TAG, "Invalid input.... ", ret);
                    // Moving fromIndex to the list size ends the loop once the step is applied.
                    fromIndex = ssidsListSize;
                    break;
                case JniHelper.THEMIS_API_RET_TOO_LARGE_INPUT:
                    // A single SSID is still too large while cellular networks are attached, so
                    // the networks are dropped and the same slice is retried. Subtracting
                    // ssidsPerQuery here cancels the loop's step.
                    if (ssidsPerQuery ==1 && cnRequestList.length > 0)
                    {
                        requestToProcessQuery.clear();
                        fromIndex -= ssidsPerQuery;
                        Log.v(TAG, String.format("Query length not within %d, removing cellular network", MAX_DNS_QUERY_LEN));
                        break;
                    }
                    parts ++;
                    Log.v(TAG, String.format("Query length not within %d, dividing the ssidlist into %d", MAX_DNS_QUERY_LEN, parts));
                    // Divides the whole list, not what remains, and parts only grows, so the later
                    // slices keep the smaller size. For example, with 20 SSIDs a too-large slice
                    // 0..15 gives parts 2 and 20 / 2 = 10. fromIndex goes to -10, and the step
                    // after continue returns it to 0, so 0..10 and then 10..20 are tried.
                    ssidsPerQuery = ssidsListSize / parts;
                    // Reached once parts exceeds the list size. For example, 10 SSIDs that stay
                    // too large at one per query fail through parts 6 to 10 and reach 0 at parts
                    // 11. Everything prepared so far is then discarded.
                    if (ssidsPerQuery == 0)
                    {
                        Log.e(TAG, "Cannot form query, ssid's length reached zero.... ", ret);
                        fromIndex = ssidsListSize;
                        dnsQueryDataList = new ArrayList<ThemisAPQueryRunner.APQueryData>();
                        break;
                    }
                    //retry with less number of ssids
                    fromIndex -= ssidsPerQuery;
                    continue;
                default:
                    Log.e(TAG, "Unknown error occurred.... ", ret);
                    fromIndex = ssidsListSize;
                    break;
            }
        }

        return dnsQueryDataList;
    }

    /**
     * Copies each request's cellular fields into a JNI CellularNetwork, keeping list order. An
     * empty list yields an empty array.
     */
    private CellularNetwork[] getCNRequestList(ArrayList<ThemisCNRequest> pendingCNRequestList)
    {
        int len = pendingCNRequestList.size();
        CellularNetwork cellularNetworks[] = new CellularNetwork[len];
        int j = 0;
        for (int i=0; i<len; i++)
        {
            CellularNetworkInfo cellularNetworkInfo =  pendingCNRequestList.get(i).getCellularNetwork();
            CellularNetwork cellularNetwork = new CellularNetwork(cellularNetworkInfo.getMobileCountryCode(),
                                                                  cellularNetworkInfo.getMobileNetworkCode(),
                                                                  cellularNetworkInfo.getLocationAreaCode(),
                                                                  cellularNetworkInfo.getCellId(),
                                                                  cellularNetworkInfo.getSystemId(),
                                                                  cellularNetworkInfo.getNetworkId(),
                                                                  cellularNetworkInfo.getBaseStationId());
            cellularNetworks[j++] = cellularNetwork;
        }

        return cellularNetworks;
    }

    /**
     * Builds one JNI AccessPoint per request in slice order, with the SSID, the open flag and at
     * most the first 18 BSSIDs.
     */
    private AccessPoint[] getAccessPoints(List<ThemisAPRequest> subRequestList)
    {
        AccessPoint accessPoints[] = new AccessPoint[subRequestList.size()];
        int j=0;

        for (ThemisAPRequest request : subRequestList)
        {
            AccessPoint accessPoint = new AccessPoint();
            accessPoint.setSSID(request.mSsid);
            accessPoint.isOpen = request.mIsOpen;
            int i = 0;
            ArrayList<BSSID> bssidsList = new ArrayList<BSSID>(accessPoint.bssidCount);

            for (String bssid : request.mBSSIDList)
            {
                BSSID bssidObj = new BSSID(bssid);

                bssidsList.add(bssidObj);
                if (++i >= 18)
                    break;
            }
            accessPoint.setBssidList(bssidsList);

            accessPoints[j++] = accessPoint;
        }

        return accessPoints;
    }

    /**
     * Returns true only when queries were posted to the runner, and results come later through
     * apQueryResponseProcessor. Returns false when configuration is missing, when no key exists
     * (after a key exchange starts) and when nothing was prepared.
     */
    public boolean processNewNetworks(ThemisNetworksPayload networksPayload,
                                      ThemisAPQueryResponseProcessor apQueryResponseProcessor)
    {
        boolean sent = false;
        Config config = Config.getInstance(sContext);
        String suffix = config.getKronosDnsHostNameSuffix();
        String profileIdVersion = config.getProfileID() + ".V" + config.getProfileVersion();

        if (StringUtil.isNullOrEmpty(suffix) || StringUtil.isNullOrEmpty(profileIdVersion))
        {
            Log.e(TAG, "Suffix or profileIdVersion is null or empty, cant process...");
        }
        else
        {
            ThemisKey key = ApplicationPrefs.getInstance(sContext).getThemisKey();

            if (key == null)
            {
                Log.i(TAG, "Themis key not present.... initiating key exchange.");
                // No query is built in this call, and this method does not hold on to the payload.
                ThemisEcdhKeyExchanger.getInstance(sContext).initiateKeyExchange();
            }
            else
            {
                // Location is optional; when it is unknown, a null LocationInfo goes to the native
                // call.
                LocationInfo locationInfo = null;
                Location location = networksPayload.getLocation();

                if (location != null)
                {
                    locationInfo = new LocationInfo();
                    locationInfo.Latitude = location.getLatitude();
                    locationInfo.Longitude = location.getLongitude();
                }
                else
                    Log.i(TAG, "Location not known...");

                List<ThemisAPQueryRunner.APQueryData> dnsQueryDataList = prepareAPDnsQueries(networksPayload.getPendingAPRequestList(),
                        networksPayload.getPendingCNRequestList(),
                        suffix, profileIdVersion, locationInfo);

                if (dnsQueryDataList.size() > 0)
                {
                    sent = mThemisApQueryRunner.sendDnsQuery(dnsQueryDataList,
                                                             apQueryResponseProcessor);
                }
                else
                {
                    // With no queries prepared, the completion callback runs at once on this
                    // thread with 0. Callers are therefore notified without any DNS traffic.
                    apQueryResponseProcessor.mOnResponseProcessingCompleted.onResponseProcessingCompleted(networksPayload, 0);
                }
            }
        }

        return sent;
    }
}
