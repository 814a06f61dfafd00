package com.sollevel.preauth.data;

import java.util.ArrayList;

/**
 * A network of the pre-auth configuration: how to probe its landing page and the actions to take.
 */
public class PreAuthNetwork
{
    /** The SSID. */
    public String networkName;
    public String matchType;
    public String userAgent;
    public boolean followHTMLRedirect;
    public ArrayList<PreAuthAction> actions = new ArrayList<PreAuthAction>();
}
