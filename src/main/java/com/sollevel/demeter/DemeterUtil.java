/*
 * Static helpers that read Demeter record fields out of connection accumulators and map
 * connection, activity and authentication values to short codes. Each accumulator reader returns 0
 * or null when the accumulator is null, and several prefer the most recent entry of the nested
 * "Authentication" list over the top-level value.
 */
package com.sollevel.demeter;

import android.support.annotation.NonNull;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumActivityType;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;

import java.util.Iterator;
import java.util.List;

/*
 * Accumulator helper for demeter records
 */

class DemeterUtil {
	private static String TAG="OM.DemeterUtil";

	public static String getAuthMethod(OMAccumulator acc) {
		return (null != acc) ? acc.getValue("accessProcedure") : null;
	}

	/**
	 * Returns 0 when the accumulator, its Authentication accumulator or that list is missing;
	 * otherwise the string is converted with NumberUtil.getInteger.
	 */
	public static int getLoginResult(OMAccumulator acc) {
		int nConnectionStatus = 0;
		if (null != acc) {
            // the last authentication entry's connection status wins
			OMAccumulator authAcc = acc.getAccumulator("Authentication");
			if (authAcc != null) {
				List<AbstractAccumulator> accList = authAcc.getList();
				if (null != accList) {
					for (int iter = 0; iter < accList.size(); ++iter) {
						OMAccumulator omAcc = (OMAccumulator)accList.get(iter);
						String loginResult = omAcc.getValue("connectionStatus");
						nConnectionStatus = NumberUtil.getInteger(loginResult);
					}
				}
			}
        }
		
		return nConnectionStatus;
	}

	public static String getBaseSessionId(OMAccumulator acc) {
		return (null != acc) ? acc.getValue("baseSessionId") : null;
	}
	
	/**
	 * Starts from baseSessionId and replaces it with the sessionId of the last Authentication
	 * entry; without an Authentication accumulator, or when that entry is not an OMAccumulator,
	 * the base id is returned.
	 */
	public static String getSessionId(OMAccumulator acc) {
		String usid = null;
		if (null != acc) {
			usid = acc.getValue("baseSessionId");
			OMAccumulator authAcc = acc.getAccumulator("Authentication");

			if(authAcc!=null){
				@SuppressWarnings("unchecked")
 				AbstractAccumulator retrievedAccumulator =authAcc.getList().get(authAcc.getList().size()-1);
				if(retrievedAccumulator!=null && retrievedAccumulator instanceof OMAccumulator)
					usid = ((OMAccumulator)retrievedAccumulator).getValue("sessionId");
				else
					Log.e(TAG, "invalid data inside AuthAccumulator");
			}

		}
		return usid;
	}

	// ** Calculate X4 Connection Source **
	public static String getConnectionSource (EnumConnectionMode connMode, boolean isUserProbeRecoveryEnabled)
	{
		String conSource;

		// Probe recovery overrides the connection mode, so AUTO_CONN with recovery enabled still
		// yields "probe".
		if (isUserProbeRecoveryEnabled) {
			conSource = "probe";
		} else {
			switch (connMode) {
			case AUTO_CONN:
			case FORCED_CONN:
				conSource = "auto";
				break;
			case USER_CONN:
				conSource = "user";
				break;
			default:
				conSource = "os";
			}
		}
		return conSource;
	}

	//** Calculate X6 Frequency
	public static String getFrequency (Double frequency)
	{
		// For example 2412.0 becomes "F:2412.0:MHz".
		String freq = "F:";
		freq = freq + Double.toString(frequency) + ":MHz";
		return freq;
	}

	public static long getConnectionStartTime(OMAccumulator acc) {
		long connectionStartTime = 0;

		if (null != acc) {
			String startTime = acc.getValue("ConnectionStartMillis");
			connectionStartTime = NumberUtil.getLong(startTime);
			
		}

		return connectionStartTime;
	}
	
	/**
	 * Reads the top-level end time, then each Authentication entry overwrites it, so the last
	 * entry's value is returned when that list has entries.
	 */
	public static long getConnectionEndTime(OMAccumulator acc) {
        long connectionEndTime = 0;
        if (null != acc) {
            String EndTime = acc.getValue("ConnectionEndTimeMillis");
            connectionEndTime = NumberUtil.getLong(EndTime);
	        OMAccumulator authAcc = acc.getAccumulator("Authentication");
	        if (authAcc != null) {
	            @SuppressWarnings("unchecked")
	            Iterator<AbstractAccumulator> it = authAcc.getList().iterator();
	            while (it.hasNext()) {
	                String authEndTime = ((OMAccumulator) it.next()).getValue("ConnectionEndTimeMillis");
	                connectionEndTime = NumberUtil.getLong(authEndTime);
	            }
	        }
        }
        
        return connectionEndTime;
    }
	
	public static long getDisconnectEndTime(OMAccumulator acc) {
		long disconnectEndTime = 0;

        if (null != acc) {
            String EndTime = acc.getValue("DisconnectEndTimeMillis");
            disconnectEndTime = NumberUtil.getLong(EndTime);
        }

        return disconnectEndTime;
    }
	
	public static long getDhcpAcquiredTime(OMAccumulator acc) {
		long acquiredEndTime = 0;
		
		if (null != acc) {
			String strAcquiredEndTime = acc.getValue("dhcpAcquiredMillis");
			acquiredEndTime = NumberUtil.getLong(strAcquiredEndTime);
		}
		
		return acquiredEndTime;
	}
	
	public static long getAmIOnTime(OMAccumulator acc, boolean bStartTime)  {
		long amIOnEndTime = 0;
		
		if (null != acc) {
			// The flag picks the AmIOn start key when true and the end key when false; both are
			// parsed with NumberUtil.getLong.
			if (bStartTime) {
				String strAmIOnStartTime = acc.getValue("AmIOnStartMillis");
				amIOnEndTime = NumberUtil.getLong(strAmIOnStartTime);
			} else {
			String strAmIOnEndTime = acc.getValue("AmIOnEndMillis");
			amIOnEndTime = NumberUtil.getLong(strAmIOnEndTime);
			}
		}
		
		return amIOnEndTime;
	}
	
	/**
	 * Maps confidence to 0 for 0–40, 1 for 41–70 and 2 for anything else, including negatives: 55
	 * gives 1, 85 gives 2, -5 gives 2.
	 */
	public static int getActivityRank(int detectedConfidence){
		
		int rank = 0;
		if(detectedConfidence >= 0 && detectedConfidence <=40){
			rank = 0;
		}
		else if(detectedConfidence >= 41 && detectedConfidence <=70){
			rank = 1;
		}
		else{
			rank = 2;
		}
		return rank;
	}
	
	public static int getDetectedActivity(EnumActivityType activity){
		
		// A null activity or a type not listed below yields -1.
		int rank = -1;
		if(activity != null)
		{
			switch (activity){
			case STILL:
				rank = 0;
				break;
			case TILTING:
				rank = 1;
				break;
			case ON_FOOT:
				rank = 2;
				break;
			case WALKING:
				rank = 3;
				break;
			case RUNNING:
				rank = 4;
				break;
			case ON_BICYCLE:
				rank = 5;
				break;
			case IN_VEHICLE:
				rank = 6;
				break;
				default:
					break;
			}
		}
		return rank;
	}
	/*
	 * Ax=GI/DS/FH/CG
	 */
	public static String getAuthType(String authType) {
		
		// Converts the raw access string to an enum through NetworkUtil, then to the short Demeter
		// code.
		EnumAuthenticationMethod authMethod = NetworkUtil.getAccessType(authType);
		
		return(getAuthTypeFromEnum(authMethod));
	}

    @NonNull
    static String getAuthTypeFromEnum(EnumAuthenticationMethod authMethod) {
        // Enum values not listed in the switch leave the empty string, so the result is never
        // null.
        String demeterAuthStr = "";

		switch (authMethod) {
			case GIS:
				demeterAuthStr = "GI";
				break;
			case DS:
				demeterAuthStr = "DS";
				break;
			case FHIS:
				demeterAuthStr = "FH";
				break;
			case CG:
				demeterAuthStr = "CG";
				break;
			case GC:
				demeterAuthStr = "GC";
				break;
			case FLT1:
				demeterAuthStr = "FLT.1";
				break;
			case X8021:
				demeterAuthStr = "8021x";
				break;
		}
		return demeterAuthStr;
	}
}
