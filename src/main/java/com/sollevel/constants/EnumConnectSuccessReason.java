package com.sollevel.constants;

/**
 * What showed that a connection works.
 */
public enum EnumConnectSuccessReason {
    AM_I_ON,
    WALLED_GARDEN,
    LOGIN_SUCCESS
}
