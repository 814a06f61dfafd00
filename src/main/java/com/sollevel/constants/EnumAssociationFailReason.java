package com.sollevel.constants;

/**
 * Why associating with a Wi-Fi network failed.
 */
public enum EnumAssociationFailReason {
    ASSOCIATION_FAILED,
    FAILED_TO_OBTAIN_IP,
    WIFI_KEY_INVALID,
    EAP_AUTHENTICATION_FAILURE,
    EAP_CERTIFICATE_FAILURE
}
