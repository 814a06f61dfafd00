package com.fendatro.smartconnect;

/**
 * Whether data usage can be tracked, or which permission is still missing for it.
 */
public enum EnumUsageTrackingState {
    ENABLED,
    USAGE_PERMISSION_REQUIRED,
    PHONE_STATE_PERMISSION_REQUIRED
}
