package com.sollevel.constants;

/**
 * Connectivity state of a data network.
 */
public enum EnumConnectionState {
    DISCONNECTED,
    CONNECTED,
    ONLINE
}
