package com.sollevel.conn.util;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.StringUtil;

/**
 * NetworkUtil Helper class
 * 
 */
public class NetworkUtil
{
    private static String TAG = "OM.NetworkUtil";

    /**
     * Determines the network type of the connection.
     * @param networkType A connection type string
     * @return <code>true</code> if this connection type is WIFI type, <code>false</code> otherwise
     */
    public static boolean isWiFiType(String networkType)
    {
        boolean result = false;
        if (StringUtil.isNullOrEmpty(networkType))
        {
            Log.e(TAG, "networkType is empty");
            return result;
        }

        // The comparison is exact and case-sensitive, so "WiFi" gives false.
        result = networkType.equals("wifi");
        return result;
    }

    /**
     * Determines the network type of the connection.
     * @param networkType A connection type string
     * @return <code>true</code> if this connection type is WiMAX type, <code>false</code> otherwise
     */
    public static boolean isWiMaxType(String networkType)
    {
        boolean result = false;
        if (StringUtil.isNullOrEmpty(networkType))
        {
            Log.e(TAG, "networkType is empty");
            return result;
        }

        result = networkType.equals("wimax");
        return result;
    }

    /**
     * Determines the network type of the connection.
     * @param networkType A connection type string
     * @return <code>true</code> if this connection type is mobile or WiMAX type, <code>false</code> otherwise
     */
    public static boolean isMobileType(String networkType)
    {
        boolean result = false;
        if (StringUtil.isNullOrEmpty(networkType))
        {
            Log.e(TAG, "networkType is empty");
            return result;
        }

        // WiMAX counts as mobile too, so "wimax" is true here and in isWiMaxType.
        boolean isMobile = networkType.equals("mobile");
        boolean isWiMax =  networkType.equals("wimax");
        
        if (isMobile || isWiMax)
            result = true;
        return result;
    }
    

    /**
     * Get access type based on string parameter.
     * @param connectionType
     * @return enum access type
     */
    public static EnumAuthenticationMethod getAccessType(String connectionType) {
        
        // Matching is by case-insensitive prefix, so "gis" maps to GIS; the first matching prefix
        // wins, and input shorter than a prefix simply fails that test.
        if (connectionType == null)
        	return EnumAuthenticationMethod.Other;
        else    //FH, GI, DS, GC, CG, FLT.1 are valid inputs
            if(connectionType.regionMatches(true, 0, "FH", 0, 2))
                return EnumAuthenticationMethod.FHIS;
            else if( connectionType.regionMatches(true, 0, "GI", 0, 2))
                return EnumAuthenticationMethod.GIS;
            else if(connectionType.regionMatches(true, 0, "DS", 0, 2))
                return EnumAuthenticationMethod.DS;
            else if(connectionType.regionMatches(true, 0, "GC", 0, 2))
                return EnumAuthenticationMethod.GC;
            else if(connectionType.regionMatches(true, 0, "CG", 0, 2))
                return EnumAuthenticationMethod.CG;
            //NOTE: When using regionMatches, the "ignore case" flag should be
            //used only when comparing Strings composed only of characters from
            //the 'Basic Latin' Unicode block.
            else if(connectionType.regionMatches(true, 0, "FLT.1", 0, 5) || connectionType.regionMatches(true, 0, "FLT1", 0, 4))
                return EnumAuthenticationMethod.FLT1;
            else if (connectionType.compareToIgnoreCase("CUSTOM") == 0)
                return EnumAuthenticationMethod.CUSTOM;
            else if (connectionType.regionMatches(true, 0, "8021x", 0, 5))
                return EnumAuthenticationMethod.X8021;
            else
              return EnumAuthenticationMethod.Other;
    }
    
    /**
     * Reverses getAccessType for the listed methods; FLT1 is written as "FLT1", and CUSTOM and
     * Other give an empty string. A null method throws NullPointerException in the switch.
     */
    public static String getAccessProcedure(EnumAuthenticationMethod authenticationMethod) {
    	String access;
        switch(authenticationMethod)
        {
            case FHIS:
            	access  = "FH";
            	break;
            case GIS:
            	access  = "GI";
            	break;
            case DS:
            	access  = "DS";
            	break;
            case GC:
            	access  = "GC";
            	break;
            case CG:	
            	access  = "CG";
            	break;
            case X8021:
            	access  = "8021x";
            	break;
            case FLT1:
            	access  = "FLT1";
            	break;
            default:
            	access  = "";    // Returning empty for non-compliant access type. 
        }
        return access;
        
    }

    

}
