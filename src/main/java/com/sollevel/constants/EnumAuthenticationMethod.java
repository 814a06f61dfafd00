package com.sollevel.constants;

/**
 * Authentication method of a network. The names are used as accumulator node names, so
 * their spelling matters.
 */
public enum EnumAuthenticationMethod {
    Unknown,
    Other,
    GIS,
    GC,
    CG,
    DS,
    FHIS,
    FLT1,
    X8021,
    CUSTOM
}
