package com.sollevel.themis.probe;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.themis.ThemisAPResponse;

/**
 * Object that contain WiFiNetwork to be probed, the authentication method used for the probe
 * and the themis ap response it was built from.
 */
public class ThemisProbeObject
{
    private final WiFiNetwork mWiFiNetwork;
    private final EnumAuthenticationMethod mAuthenticationMethod;
    private final ThemisAPResponse mThemisAPResponse;

    /**
     * No equals or hashCode is defined, so a LinkedHashSet of these keeps every instance by
     * identity, even two built from the same network and response.
     */
    public ThemisProbeObject(WiFiNetwork wiFiNetwork, EnumAuthenticationMethod authenticationMethod, ThemisAPResponse themisAPResponse)
    {
        this.mAuthenticationMethod = authenticationMethod;
        this.mWiFiNetwork = wiFiNetwork;
        this.mThemisAPResponse = themisAPResponse;
    }

    public EnumAuthenticationMethod getAuthMethod()
    {
        return this.mAuthenticationMethod;
    }

    public WiFiNetwork getWiFiNetwork()
    {
        return this.mWiFiNetwork;
    }

    public ThemisAPResponse getThemisAPResponse() {
        return this.mThemisAPResponse;
    }


}
