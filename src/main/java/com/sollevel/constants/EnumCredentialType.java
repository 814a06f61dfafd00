package com.sollevel.constants;

/**
 * Kind of stored user credentials.
 */
public enum EnumCredentialType {
    ACA_MIGRATED
}
