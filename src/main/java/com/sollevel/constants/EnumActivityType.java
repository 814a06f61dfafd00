/*
 * Seven constants; their declaration order fixes each one's ordinal and values() position.
 */
package com.sollevel.constants;

/**
 * Detected user activity.
 */
public enum EnumActivityType {
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    RUNNING,
    STILL,
    TILTING,
    WALKING
}
