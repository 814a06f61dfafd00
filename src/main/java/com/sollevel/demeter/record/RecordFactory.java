/*
 * Maps an integer code from RecordType to a new, empty Builder of the matching record class.
 * Callers such as MobileRecord.fromJson and NetworkRecord.fromJson cast the returned
 * Record.Builder to a concrete builder type. Each case must therefore construct the builder of the
 * class named beside that constant in RecordType. Every constant declared in RecordType has a case
 * here.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

public class RecordFactory
{
	private static final String TAG = "OM.RecordFactory";

	/**
	 * Each call returns a fresh builder, so builders from separate calls are never shared. An
	 * unknown value such as -1 or 35 logs an error and returns null. Callers must check the
	 * result, since casting null succeeds and the failure only appears later as a
	 * NullPointerException.
	 */
	public static Record.Builder createBuilder(int type)
	{
    	Record.Builder builder = null;
    	switch (type)
    	{
    		// Case labels must be compile-time constants, which the interface fields are. Two
    		// constants sharing a value would fail to compile here.
    		case RecordType.DEVICE:
    			builder = new DeviceRecord.Builder();
    			break;
            case RecordType.GEOPOINT:
                builder = new GeoRecord.Builder();
                break;
            case RecordType.ACTIVE:
                builder = new ActiveRecord.Builder();
                break;
            case RecordType.AMION:
                builder = new AmIOnRecord.Builder();
                break;
            case RecordType.AMION_ATTEMPTS:
                builder = new AmIOnAttemptsRecord.Builder();
                break;
            case RecordType.ASSOCIATION:
                builder = new AssociationRecord.Builder();
                break;
            case RecordType.IPSTACK:
                builder = new IPStackRecord.Builder();
                break;
            // NetworkRecord.fromJson casts to NetworkRecord.Builder and depends on this pairing.
            case RecordType.NETWORK:
            	builder = new NetworkRecord.Builder();
            	break;
            case RecordType.PAGESOURCE:
                builder = new PageSourceRecord.Builder();
                break;
            case RecordType.AUTH:
                builder = new AuthRecord.Builder();
                break;
            case RecordType.AUTH_ATTEMPTS:
                builder = new AuthAttemptRecord.Builder();
                break;
            case RecordType.ACTIVE_START:
                builder = new ActiveStartRecord.Builder();
                break;
            case RecordType.SCAN:
                builder = new ScanRecord.Builder();
                break;
            case RecordType.SCAN_LIST:
                builder = new ScanListRecord.Builder();
                break;
            case RecordType.INACTIVE:
                builder = new InActiveRecord.Builder();
                break;
            case RecordType.GSMIDENTITY:
                builder = new GSMIdentityRecord.Builder();
                break;
            case RecordType.GSMSIGNAL:
                builder = new GSMSignalRecord.Builder();
                break;
            case RecordType.CDMAIDENTITY:
                builder = new CdmaIdentityRecord.Builder();
                break;
            case RecordType.CDMASIGNAL:
                builder = new CDMASignalRecord.Builder();
                break;
            case RecordType.LTEIDENTITY:
                builder = new LteIdentityRecord.Builder();
                break;
            case RecordType.LTESIGNAL:
                builder = new LteSignalRecord.Builder();
                break;
            case RecordType.WCDMAIDENTITY:
                builder = new WcdmaIdentityRecord.Builder();
                break;
            case RecordType.WCDMASIGNAL:
                builder = new WcdmaSignalRecord.Builder();
                break;
            case RecordType.GSM:
                builder = new GSMRecord.Builder();
                break;
            case RecordType.LTE:
                builder = new LteRecord.Builder();
                break;
            case RecordType.WCDMA:
                builder = new WcdmaRecord.Builder();
                break;
            case RecordType.CDMA:
                builder = new CDMARecord.Builder();
                break;
            // MobileRecord.fromJson casts to MobileRecord.Builder and depends on this pairing.
            case RecordType.MOBILE:
                builder = new MobileRecord.Builder();
                break;
            case RecordType.KRONOS:
                builder = new KronosResponseRecord.Builder();
                break;
            case RecordType.SPEED_TEST:
                builder = new SpeedRecord.Builder();
                break;
            case RecordType.SESSION:
                builder = new SessionRecord.Builder();
                break;
            case RecordType.USAGE_RECORD:
                builder = new UsageRecord.Builder();
                break;
            case RecordType.CELL_USAGE_RECORD:
                builder = new CellUsageRecord.Builder();
                break;
            case RecordType.WIFI_USAGE_RECORD:
                builder = new WiFiUsageRecord.Builder();
                break;
            case RecordType.VPN_RECORD:
                builder = new VpnRecord.Builder();
                break;
            
			// Reached for any int outside the listed constants, with builder left null.
			default:
				Log.e(TAG, "Unknown record type");
				break;
    	}
    	return builder;
	}

}
