package com.sollevel.constants;

/**
 * Accuracy/power trade-off asked of the location service.
 */
public enum EnumLocationPriority {
    HIGH_ACCURACY,
    BALANCED_POWER_ACCURACY,
    LOW_POWER,
    NO_POWER
}
