package com.sollevel.constants;

/**
 * Transport network that can be requested from the OS.
 */
public enum EnumTransportNetwork {
    NONE,
    TRANSPORT_NETWORK_WIFI,
    TRANSPORT_NETWORK_CELLULAR
}
