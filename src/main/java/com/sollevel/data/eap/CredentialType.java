package com.sollevel.data.eap;

/**
 * Where the outer-tunnel credentials of an EAP network come from: the source the directory
 * defines, or the user's own credentials. The name is what the directory database stores.
 */
public enum CredentialType
{
    DEFINED_SOURCE,
    USER_SPECIFIED
}
