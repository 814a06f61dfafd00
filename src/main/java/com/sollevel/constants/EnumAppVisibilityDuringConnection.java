package com.sollevel.constants;

/**
 * Whether the app was seen in the foreground during a connection.
 */
public enum EnumAppVisibilityDuringConnection {
    UNINITIALIZED,
    FOREGROUND,
    BACKGROUND
}
