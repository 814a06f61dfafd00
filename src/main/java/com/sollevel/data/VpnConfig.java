package com.sollevel.data;

import android.content.Context;

/**
 * VPN settings of a profile. The profile carries none that anything reads yet, so this only marks
 * that the VPN configuration was built for the given Config.
 */
public class VpnConfig
{
    public VpnConfig(Context context, Config config)
    {
    }
}
