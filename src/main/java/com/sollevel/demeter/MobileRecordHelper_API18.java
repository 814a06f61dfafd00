/*
 * Collects the cells reported by the telephony service and turns them into one combined mobile
 * record, for devices at API level 18 and above. getMobileRecord is the single entry point. It
 * returns null early when preferences say Wi-Fi only, when location permission is missing or when
 * no cell list is available; otherwise it sorts each CellInfo by radio type into one of four
 * lists. For each cell an identity record and a signal record are built first, then wrapped with
 * the registration flag and timestamp into a per-technology record. createMobileRecord then
 * combines the four lists with roaming, operator code and radio technology, and every record is
 * built through RecordContextBuilder with builder fields created once in the constructor.
 */
package com.sollevel.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.demeter.RecordContextBuilder.CdmaIdentityContext;
import com.sollevel.demeter.RecordContextBuilder.CdmaRecordContext;
import com.sollevel.demeter.RecordContextBuilder.CdmaSignalContext;
import com.sollevel.demeter.RecordContextBuilder.GsmIdentityContext;
import com.sollevel.demeter.RecordContextBuilder.GsmRecordContext;
import com.sollevel.demeter.RecordContextBuilder.GsmSignalContext;
import com.sollevel.demeter.RecordContextBuilder.LteIdentityContext;
import com.sollevel.demeter.RecordContextBuilder.LteRecordContext;
import com.sollevel.demeter.RecordContextBuilder.LteSignalContext;
import com.sollevel.demeter.RecordContextBuilder.MobileRecordContext;
import com.sollevel.demeter.RecordContextBuilder.WcdmaIdentityContext;
import com.sollevel.demeter.RecordContextBuilder.WcdmaRecordcontext;
import com.sollevel.demeter.RecordContextBuilder.WcdmaSignalContext;
import com.sollevel.demeter.record.CDMARecord;
import com.sollevel.demeter.record.CDMASignalRecord;
import com.sollevel.demeter.record.CdmaIdentityRecord;
import com.sollevel.demeter.record.GSMIdentityRecord;
import com.sollevel.demeter.record.GSMRecord;
import com.sollevel.demeter.record.GSMSignalRecord;
import com.sollevel.demeter.record.LteIdentityRecord;
import com.sollevel.demeter.record.LteRecord;
import com.sollevel.demeter.record.LteSignalRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.RecordFactory;
import com.sollevel.demeter.record.WcdmaIdentityRecord;
import com.sollevel.demeter.record.WcdmaRecord;
import com.sollevel.demeter.record.WcdmaSignalRecord;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Marked for API 18 because the WCDMA CellInfo and CellIdentity classes exist only from that
 * level. The annotation only quiets lint and adds no runtime check, so this helper must only be
 * constructed on such devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MobileRecordHelper_API18 extends MobileRecordHelper {

    /**
     * Tag passed to every Log call in the class.
     */
    private static String TAG = "OM.MobileRecordHelper_API18";
    private Context mContext;
    /**
     * Looked up once in the constructor; getMobileRecord reads the cell list from it and
     * createMobileRecord reads roaming and operator from it.
     */
    private TelephonyManager mTelephonyManager = null;
    /**
     * One builder per record kind, each fetched from RecordFactory by a numeric code and cast. The
     * same instance is handed to RecordContextBuilder for every cell of that kind, so these fields
     * are shared across cells and across calls.
     */
    private GSMIdentityRecord.Builder mGsmIdentityRecordBuilder;
    private LteIdentityRecord.Builder mLteIdentityeRecordBuilder;
    private WcdmaIdentityRecord.Builder mWcdmaIdentityeRecordBuilder;
    private CdmaIdentityRecord.Builder mCdmaIdentityeRecordBuilder;
    private GSMSignalRecord.Builder mGSMSignalRecordBuilder;
    private LteSignalRecord.Builder mLteSignalRecordBuilder;
    private WcdmaSignalRecord.Builder mWcdmaSignalRecordBuilder;
    private CDMASignalRecord.Builder mCdmaSignalRecordBuilder;
    private GSMRecord.Builder mGSMRecordBuilder;
    private LteRecord.Builder mLteRecordBuilder;
    private WcdmaRecord.Builder mWcdmaRecordBuilder;
    private CDMARecord.Builder mCdmaRecordBuilder;
    private MobileRecord.Builder mMobileRecordBuilder;

    /**
     * Creates all thirteen builders eagerly. If RecordFactory returns a builder of another class
     * for a code, the cast throws ClassCastException here, at construction, rather than during
     * collection.
     */
    MobileRecordHelper_API18(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mGsmIdentityRecordBuilder = (GSMIdentityRecord.Builder) RecordFactory.createBuilder(15);
        mLteIdentityeRecordBuilder = (LteIdentityRecord.Builder) RecordFactory.createBuilder(19);
        mWcdmaIdentityeRecordBuilder = (WcdmaIdentityRecord.Builder) RecordFactory.createBuilder(21);
        mCdmaIdentityeRecordBuilder = (CdmaIdentityRecord.Builder) RecordFactory.createBuilder(17);
        mGSMSignalRecordBuilder = (GSMSignalRecord.Builder) RecordFactory.createBuilder(16);
        mLteSignalRecordBuilder = (LteSignalRecord.Builder) RecordFactory.createBuilder(20);
        mWcdmaSignalRecordBuilder = (WcdmaSignalRecord.Builder) RecordFactory.createBuilder(22);
        mCdmaSignalRecordBuilder = (CDMASignalRecord.Builder) RecordFactory.createBuilder(18);
        mGSMRecordBuilder = (GSMRecord.Builder) RecordFactory.createBuilder(23);
        mLteRecordBuilder = (LteRecord.Builder) RecordFactory.createBuilder(24);
        mWcdmaRecordBuilder = (WcdmaRecord.Builder) RecordFactory.createBuilder(25);
        mCdmaRecordBuilder = (CDMARecord.Builder) RecordFactory.createBuilder(26);
        mMobileRecordBuilder = (MobileRecord.Builder) RecordFactory.createBuilder(27);
    }

    @Override
    public MobileRecord getMobileRecord() {

        // Null is the result for every early exit and for any exception, so callers must handle a
        // missing record.
        MobileRecord mobileRecord = null;
        // if it is WiFi only we don't need to collect mobile record
        if (ApplicationPrefs.getInstance(mContext).isWiFiOnly()) {
            return mobileRecord;
        }

        // One try covers everything from the permission check to building the combined record. A
        // SecurityException, a null telephony manager or a NumberFormatException from the operator
        // parse all end as a logged error and a null result.
        try {
            // getAllCellInfo() needs location permission
            RuntimePermissionHelper permissionHelper = RuntimePermissionHelper.getInstance(mContext);
            if (!permissionHelper.hasLocationPermission()) {
                Log.i(TAG, "location permission is disabled");
                return mobileRecord;
            }
            // Only a null list is an early exit. An empty list still reaches createMobileRecord
            // and yields a record whose four lists are empty.
            List<CellInfo> infoList = mTelephonyManager.getAllCellInfo();
            if (infoList == null) {
                Log.i(TAG, "no cell info");
                return mobileRecord;
            }

            // Cells are grouped by technology, and within each list they keep the order of
            // infoList.
            List<GSMRecord> gsmRecordList = new ArrayList<GSMRecord>();
            List<LteRecord> lteRecordList = new ArrayList<LteRecord>();
            List<WcdmaRecord> wcdmaRecordList = new ArrayList<WcdmaRecord>();
            List<CDMARecord> cdmaRecordList = new ArrayList<CDMARecord>();

            for (CellInfo info : infoList) {

                // isRegistered marks a cell the device is registered on. The timestamp is the
                // CellInfo time in nanoseconds since boot and is passed through unchanged.
                boolean isRegistered = info.isRegistered();
                long timestamp = info.getTimeStamp();
                // The four CellInfo subclasses are siblings, so the order of these checks does not
                // matter. Any other subclass matches none of them and is dropped without a log
                // entry.
                if (info instanceof CellInfoGsm) {
                    CellInfoGsm gsm = ((CellInfoGsm) info);
                    CellIdentityGsm identity = gsm.getCellIdentity();
                    CellSignalStrengthGsm gsmSignalStrength = gsm.getCellSignalStrength();
                    // Identity and signal are built first because createGsmRecord takes both as
                    // finished records.
                    GSMIdentityRecord gsmIdentityRecord = createGSMIdentityRecord(identity);
                    GSMSignalRecord gsmSignalRecord = createGSMSignalRecord(gsmSignalStrength);
                    GSMRecord mobilerecord = createGsmRecord(isRegistered, timestamp, gsmIdentityRecord, gsmSignalRecord);
                    gsmRecordList.add(mobilerecord);
                }
                else if (info instanceof CellInfoLte) {
                    CellInfoLte lte = ((CellInfoLte) info);
                    CellIdentityLte identity = lte.getCellIdentity();
                    CellSignalStrengthLte lteSignalStrength = lte.getCellSignalStrength();
                    // LTE follows the same three steps: identity, then signal, then the wrapping
                    // record.
                    LteIdentityRecord lteIdentityRecord = creatLTEIdentityRecord(identity);
                    LteSignalRecord lteSignalRecord = createLteSignalRecord(lteSignalStrength);
                    LteRecord mobilerecord = creatLteRecord(isRegistered, timestamp,  lteIdentityRecord, lteSignalRecord);
                    lteRecordList.add(mobilerecord);

                }
                else if (info instanceof CellInfoWcdma ) {
                    CellInfoWcdma wcdma = ((CellInfoWcdma) info);
                    CellIdentityWcdma identity =  wcdma.getCellIdentity();
                    CellSignalStrengthWcdma wcdmaSignalStrength = wcdma.getCellSignalStrength();
                    // Same three steps for WCDMA, using the WCDMA builders.
                    WcdmaIdentityRecord wCdmaIdentityRecord = createWcdmaIdentityRecord(identity);
                    WcdmaSignalRecord wcdmaSignalRecord = createWcdmaSignalRecord(wcdmaSignalStrength);
                    WcdmaRecord mobilerecord =   creatWcdmaRecord(isRegistered, timestamp,  wCdmaIdentityRecord, wcdmaSignalRecord);
                    wcdmaRecordList.add(mobilerecord);

                }
                else if (info instanceof CellInfoCdma ) {
                    CellInfoCdma cdma = ((CellInfoCdma) info);
                    CellIdentityCdma cdmaidentity =  cdma.getCellIdentity();
                    CellSignalStrengthCdma cdmasignalStrength = cdma.getCellSignalStrength();
                    // The CDMA signal record is built by creatCdmaSignalRecord, which reads the
                    // CDMA-specific getters instead of getDbm and getLevel.
                    CdmaIdentityRecord cdmaIdentityRecord = createCdmaIdentityRecord(cdmaidentity);
                    CDMASignalRecord cdmaSignalRecord = creatCdmaSignalRecord(cdmasignalStrength);
                    CDMARecord  mobilerecord = creatCdmaRecord(isRegistered, timestamp,  cdmaIdentityRecord, cdmaSignalRecord);
                    cdmaRecordList.add(mobilerecord);
                }
            }
            // Reached only after every cell has been converted. An exception on any single cell
            // aborts the whole record, not just that cell.
            mobileRecord = createMobileRecord(gsmRecordList, lteRecordList, wcdmaRecordList, cdmaRecordList);
        }
        catch(Exception e) {
            // Logs only e.getMessage(), which can be null for some exceptions, then falls through
            // to return null.
            Log.e(TAG, "Exception", e.getMessage());
        }
        return mobileRecord;
    }

    /**
     * Copies the four GSM identity values as the platform reports them; fields the platform does
     * not know arrive as Integer.MAX_VALUE.
     */
    private  GSMIdentityRecord createGSMIdentityRecord(CellIdentityGsm identity) {

        GsmIdentityContext context = new GsmIdentityContext();
        context.mCellId = identity.getCid();
        context.mAreaCode = identity.getLac();
        context.mCountryCode = identity.getMcc();
        context.mNetworkCode = identity.getMnc();

        return RecordContextBuilder.buildGSMIdentityRecord(mGsmIdentityRecordBuilder, context);
	}

    /**
     * The shared area-code field and the LTE-specific tracking-area field are both filled from
     * getTac, so they hold the same value. The cell id is the 28-bit cell identity from getCi, and
     * the physical cell id comes from getPci.
     */
    private LteIdentityRecord creatLTEIdentityRecord(CellIdentityLte identity) {

        LteIdentityContext context = new LteIdentityContext();
        context.mCellId = identity.getCi();
        context.mAreaCode = identity.getTac();
        context.mCountryCode = identity.getMcc();
        context.mNetworkCode = identity.getMnc();
        // LTE record fields
        context.mPhysicalCellId = identity.getPci();
        context.mTrackingAreaCode = identity.getTac();

        return RecordContextBuilder.buildLteIdentityRecord(mLteIdentityeRecordBuilder, context);
    }

    /**
     * Besides the four fields common with GSM, stores the primary scrambling code from getPsc.
     */
    private WcdmaIdentityRecord createWcdmaIdentityRecord(CellIdentityWcdma identity) {

        WcdmaIdentityContext context = new WcdmaIdentityContext();

        context.mCellId = identity.getCid();
        context.mAreaCode = identity.getLac();
        context.mCountryCode = identity.getMcc();
        context.mNetworkCode = identity.getMnc();
        // WCDMA record fields
        context.mScramblingCode = identity.getPsc();

        return RecordContextBuilder.buildWcdmaIdentityRecord(mWcdmaIdentityeRecordBuilder, context);
    }

    /**
     * CDMA identity has no country or network code. It uses base station, network and system ids
     * plus the base station position instead. Latitude and longitude are in units of 0.25 seconds,
     * so 518400 means 518400 × 0.25 = 129600 seconds, which is 36 degrees.
     */
    private  CdmaIdentityRecord createCdmaIdentityRecord(CellIdentityCdma identity) {

        CdmaIdentityContext context = new CdmaIdentityContext();
        context.mBaseStationId = identity.getBasestationId();
        context.mNetworkId = identity.getNetworkId();
        context.mSystemId = identity.getSystemId();
        context.mLatitude = identity.getLatitude();
        context.mLongitude = identity.getLongitude();

        return RecordContextBuilder.buildCdmaIdentityRecord(mCdmaIdentityeRecordBuilder, context);
    }

    /**
     * Takes the base CellSignalStrength type, so getDbm, getLevel and getAsuLevel run the GSM
     * overrides at runtime. The level is the platform's 0 to 4 bucket.
     */
    private  GSMSignalRecord createGSMSignalRecord(CellSignalStrength signalStrength) {

        GsmSignalContext context = new GsmSignalContext();
        context.mSignalStrength = signalStrength.getDbm();
        context.mSignalLevel = signalStrength.getLevel();
        context.mAsuSignalLevel = signalStrength.getAsuLevel();

        return RecordContextBuilder.buildGSMSignalRecord(mGSMSignalRecordBuilder, context);

    }

    /**
     * Same three readings as the GSM method, taken from the LTE overrides.
     */
    private  LteSignalRecord createLteSignalRecord(CellSignalStrengthLte signalStrength) {

        LteSignalContext context = new LteSignalContext();
        context.mSignalStrength = signalStrength.getDbm();
        context.mSignalLevel = signalStrength.getLevel();
        context.mAsuSignalLevel = signalStrength.getAsuLevel();

        return RecordContextBuilder.buildLteSignalRecord(mLteSignalRecordBuilder, context);

    }

    /**
     * Same three readings again for WCDMA, stored through the WCDMA builder.
     */
    private  WcdmaSignalRecord createWcdmaSignalRecord(CellSignalStrengthWcdma signalStrength) {

        WcdmaSignalContext context = new WcdmaSignalContext();
        context.mSignalStrength = signalStrength.getDbm();
        context.mSignalLevel = signalStrength.getLevel();
        context.mAsuSignalLevel = signalStrength.getAsuLevel();

        return RecordContextBuilder.buildWcdmaSignalRecord(mWcdmaSignalRecordBuilder, context);

    }

    /**
     * Bundles the two sub-records with the cell's registration flag and timestamp. The LTE, WCDMA
     * and CDMA wrappers below follow the same shape with their own context and builder.
     */
    private GSMRecord createGsmRecord(boolean registered, long timestamp , GSMIdentityRecord gsmIdentityRecord, GSMSignalRecord gsmSignalRecord) {

        GsmRecordContext context = new GsmRecordContext();

        context.mIsRegistered = registered;
        context.mTimeStamp = timestamp;
        context.mIdentityRecord = gsmIdentityRecord;
        context.mSignalRecord = gsmSignalRecord;

        return RecordContextBuilder.buildGSMRecord(mGSMRecordBuilder, context);

    }

    /**
     * LTE counterpart of createGsmRecord, using mLteRecordBuilder.
     */
    private LteRecord creatLteRecord(boolean registered, long timestamp, LteIdentityRecord lteIdentityRecord, LteSignalRecord lteSignalRecord) {

        LteRecordContext context = new LteRecordContext();

        context.mIsRegistered = registered;
        context.mTimeStamp = timestamp;
        context.mIdentityRecord = lteIdentityRecord;
        context.mSignalRecord = lteSignalRecord;

        return RecordContextBuilder.buildLteRecord(mLteRecordBuilder, context);
    }

    /**
     * WCDMA counterpart, using the WcdmaRecordcontext class and mWcdmaRecordBuilder.
     */
    private WcdmaRecord creatWcdmaRecord(boolean registered, long timestamp,  WcdmaIdentityRecord wcdmaIdentityecord, WcdmaSignalRecord wcdmaSignalRecord) {

        WcdmaRecordcontext context = new WcdmaRecordcontext();

        context.mIsRegistered = registered;
        context.mTimeStamp = timestamp;
        context.mIdentityRecord = wcdmaIdentityecord;
        context.mSignalRecord = wcdmaSignalRecord;

        return RecordContextBuilder.buildWcdmaRecord(mWcdmaRecordBuilder, context);
    }

    /**
     * CDMA counterpart, using mCdmaRecordBuilder.
     */
    private CDMARecord creatCdmaRecord( boolean registered, long timestamp,  CdmaIdentityRecord cdmaIdentityecord, CDMASignalRecord cdmaSignalRecord) {
        CdmaRecordContext context = new CdmaRecordContext();
        context.mIsRegistered = registered;
        context.mTimeStamp = timestamp;
        context.mIdentityRecord = cdmaIdentityecord;
        context.mSignalRecord = cdmaSignalRecord;

        return RecordContextBuilder.buildCdmaRecord(mCdmaRecordBuilder, context);

    }

    /**
     * CDMA signal is split into 1x and EV-DO readings. CDMA dBm and level go to the plain fields,
     * and EV-DO dBm and level go to the EV fields. The CDMA Ec/Io goes into mEVDbSignalLevel, and
     * the EV-DO SNR goes into mSignalNoiceRatio.
     */
    private CDMASignalRecord creatCdmaSignalRecord(CellSignalStrengthCdma signalStrength) {

        CdmaSignalContext context = new CdmaSignalContext();

        context.mSignalStrength = signalStrength.getCdmaDbm();
        context.mEVSignalStrength = signalStrength.getEvdoDbm();
        context.mSignalLevel = signalStrength.getCdmaLevel();
        context.mEVSignalLevel = signalStrength.getEvdoLevel();
        context.mEVDbSignalLevel = signalStrength.getCdmaEcio();
        context.mSignalNoiceRatio = signalStrength.getEvdoSnr();

        return RecordContextBuilder.buildCdmaSignalRecord(mCdmaSignalRecordBuilder, context);

    }

    /**
     * Returns null when there is no telephony manager. Otherwise all four lists are attached as
     * given, empty ones included.
     */
    private MobileRecord createMobileRecord(List<GSMRecord> gsmRecordList, List<LteRecord> lteRecordList,
                                            List<WcdmaRecord> wcdmaRecordList, List<CDMARecord> cdmaRecordList) {

        MobileRecord mobileRecord = null;
        if (mTelephonyManager != null) {

            MobileRecordContext context = new MobileRecordContext();

            boolean isRoaming = mTelephonyManager.isNetworkRoaming();
            // Roaming is stored as an int: 1 when isNetworkRoaming is true, 0 otherwise.
            int roamingValue = isRoaming ? 1:0;

            context.mRoamingValue = roamingValue;
            // getNetworkOperator gives the country code followed by the network code, so "310260"
            // is stored as 310260. A null or empty string leaves mMobileCarrierNumber unset. A
            // non-numeric string throws NumberFormatException, which getMobileRecord catches, and
            // the whole result becomes null.
            String networkOperator = mTelephonyManager.getNetworkOperator();
            if (!StringUtil.isNullOrEmpty(networkOperator)) {
                context.mMobileCarrierNumber = Integer.parseInt(networkOperator.trim());
            }
            context.mGSMRecordList = gsmRecordList;
            context.mLteRecordList = lteRecordList;
            context.mWcdmaRecordList = wcdmaRecordList;
            context.mCdmaRecordList = cdmaRecordList;
            // The radio technology comes from MdsUtil for the whole device, not from the cells
            // collected above.
            context.mRadioTechnology = MdsUtil.getDetailedNetworkClass(mContext);

            mobileRecord = RecordContextBuilder.buildMobileRecord(mMobileRecordBuilder, context);

        }
        return mobileRecord;
    }
}
