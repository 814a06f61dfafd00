package com.sollevel.constants;

/**
 * How a connection was started. The name is written to the connection accumulator as "Mode".
 */
public enum EnumConnectionMode {
    UNINITIALIZED,
    USER_CONN,
    AUTO_CONN,
    FORCED_CONN,
    OS_CONN,
    THEMIS_PROBE
}
