package com.sollevel.constants;

/**
 * What a pre-authentication check decided.
 */
public enum EnumPreAuthAction {
    ASSOCIATE,
    DISCONNECT
}
