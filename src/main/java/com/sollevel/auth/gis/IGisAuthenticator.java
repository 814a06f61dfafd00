package com.sollevel.auth.gis;

/**
 * A GIS-family authenticator keeps the logoff URL the gateway sent with its last successful login.
 */
public interface IGisAuthenticator {
    /**
     * Null when the last login brought no logoff URL.
     */
    String getLogOffURL();
}
