package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.util.HashMap;

/**
 * The in-flight portal URLs of one network, keyed by their role (the type attribute of the policy
 * file): PortalStatus, ServiceStatus, FlightInformation, ActivateDevice, ActivationState.
 */
public class InflightUrlMap extends HashMap<String, InflightUrl>
{
    private static final long serialVersionUID = 1L;

    private static final String PORTAL_STATUS = "PortalStatus";
    private static final String SERVICE_STATUS = "ServiceStatus";
    private static final String FLIGHT_INFORMATION = "FlightInformation";
    private static final String ACTIVATE_DEVICE = "ActivateDevice";
    private static final String ACTIVATION_STATE = "ActivationState";

    public InflightUrl getPortalStatusUrl()
    {
        return get(PORTAL_STATUS);
    }

    public InflightUrl getServiceStatusUrl()
    {
        return get(SERVICE_STATUS);
    }

    /**
     * The aircraft's connection state is the service status of the portal (the built-in
     * ServiceStatus default is the portal's connState URL).
     */
    public InflightUrl getAircraftConnStateUrl()
    {
        return get(SERVICE_STATUS);
    }

    public InflightUrl getFlightInformation()
    {
        return get(FLIGHT_INFORMATION);
    }

    public InflightUrl getActivateDevice()
    {
        return get(ACTIVATE_DEVICE);
    }

    public InflightUrl getActivationState()
    {
        return get(ACTIVATION_STATE);
    }

    /**
     * True when a service status URL is configured, which both in-flight checkers poll.
     */
    public boolean isInflightStatusUrlExists()
    {
        InflightUrl url = get(SERVICE_STATUS);
        return url != null && !StringUtil.isNullOrEmpty(url.getUrl());
    }
}
