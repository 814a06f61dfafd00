package com.sollevel.auth.devicescape;

import com.sollevel.auth.IAuthenticator;

/**
 * Devicescape authenticator: can also tell the SDK that the user accepted the network's terms.
 */
public interface IDSAuthenticator extends IAuthenticator {
    void setNetworkTCAcceptance();
}
