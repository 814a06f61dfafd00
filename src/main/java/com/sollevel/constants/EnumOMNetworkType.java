package com.sollevel.constants;

/**
 * Kind of network: Wi-Fi or mobile data.
 */
public enum EnumOMNetworkType {
    WIFI,
    MDS
}
