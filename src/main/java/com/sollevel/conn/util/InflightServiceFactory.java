/*
 * Builds the in-flight service check for an authentication method. It reads the two URLs that the
 * method needs from the URL map and hands them to the matching concrete service; only GC and FLT1
 * produce an instance.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.InflightUrl;
import com.sollevel.data.InflightUrlMap;

/**
 * Factory class creating concrete inflight service instances
 */
public final class InflightServiceFactory
{
    public static InflightServiceCheck createInflightServiceInstance(EnumAuthenticationMethod authProcedure,
                                             InflightUrlMap inflightUrls, Context context)
    {
        // A missing method or map gives null. So does any method other than GC or FLT1, because
        // iFlightService keeps its null starting value when no case matches.
        if (authProcedure == null || inflightUrls == null)
            return null;
        InflightServiceCheck iFlightService = null;
        switch (authProcedure)
        {
            case GC:
                InflightUrl servStatusUrl = inflightUrls.getServiceStatusUrl();
                InflightUrl flightInfoUrl = inflightUrls.getFlightInformation();
                iFlightService = new GogoInflightService(servStatusUrl, flightInfoUrl, context);
                break;
            case FLT1:
                InflightUrl portalHealthCheckUrl = inflightUrls.getPortalStatusUrl();
                InflightUrl aircraftInternetCheckUrl = inflightUrls.getAircraftConnStateUrl();
                // Unlike the GC branch, this service gets no Context, only the two URLs.
                iFlightService = new UnitedInflightService(portalHealthCheckUrl, aircraftInternetCheckUrl);
                break;
        }
        return iFlightService;
    }
}
