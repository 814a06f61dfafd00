/*
 * Integer codes for each record kind, used by RecordFactory.createBuilder to pick a builder. The
 * values run from 0 to 34 without gaps, and the trailing comments name the record class each code
 * selects there.
 */
package com.sollevel.demeter.record;

/**
 * Interface fields are implicitly public, static and final, so these are compile-time constants
 * that RecordFactory can use as switch case labels.
 */
public interface RecordType
{
    public final static int DEVICE = 0;             // DeviceRecord
    public final static int GEOPOINT = 1;           // GeoRecord
    public final static int ACTIVE = 2;             // ActiveRecord
    public final static int AMION = 3;              // AmIOnRecord
    public final static int AMION_ATTEMPTS = 4;     // AmIOnAttemptsRecord
    public final static int ASSOCIATION = 5;        // AssociationRecord
    public final static int IPSTACK = 6;            // IPStackRecord
    public final static int NETWORK = 7;            // NetworkRecord
    public final static int PAGESOURCE = 8;         // PageSourceRecord
    public final static int AUTH = 9;               // AuthRecord
    public final static int AUTH_ATTEMPTS = 10;     // AuthAttemptRecord
    public final static int ACTIVE_START = 11;      // ActiveStartRecord
    public final static int SCAN = 12;              // ScanRecord
    public final static int SCAN_LIST = 13;         // ScanListRecord
    public final static int INACTIVE = 14;          // InActiveRecord
    
    /**
     * Codes 15 to 22 pair an identity record with a signal record for each of four cell
     * technologies.
     */
    public final static int GSMIDENTITY = 15;		  // GSMIdentityRecord
    public final static int GSMSIGNAL = 16;           // GSMSignalRecord
    public final static int CDMAIDENTITY = 17;        // CdmaIdentityRecord
    public final static int CDMASIGNAL = 18;          // CDMASignalRecord
    public final static int LTEIDENTITY = 19;         // LteIdentityRecord
    public final static int LTESIGNAL = 20;           // LteSignalRecord
    public final static int WCDMAIDENTITY = 21;       // WcdmaIdentityRecord
    public final static int WCDMASIGNAL = 22;         // WcdmaSignalRecord
    
    /**
     * Codes 23 to 26 select the per-technology records that MobileRecord nests in its "gsm",
     * "lte", "wcdma" and "cdma" arrays. Code 27 selects MobileRecord itself.
     */
    public final static int GSM = 23;		// GSMRecord
    public final static int LTE = 24;		// LteRecord
    public final static int WCDMA = 25;		// WcdmaRecord
    public final static int CDMA = 26;		// CDMARecord
    public final static int MOBILE = 27;	// MobileRecord
    
    public final static int KRONOS = 28;	  // KronosResponseRecord
    public final static int SPEED_TEST = 29;  // SpeedRecord
    
    public final static int SESSION = 30;    // SessionRecord
    public final static int USAGE_RECORD = 31;   // UsageRecord
    public final static int CELL_USAGE_RECORD = 32; // CellUsageRecord
    public final static int WIFI_USAGE_RECORD = 33; // WiFiUsageRecord
    
    /**
     * Selects VpnRecord.Builder in RecordFactory.
     */
    public final static int VPN_RECORD = 34;
}
