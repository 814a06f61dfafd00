package com.sollevel.auth;

import com.sollevel.accumulator.OMAccumulator;

/**
 * This interface defines the set of behavior which is required on a authentication module.
 *
 */
public interface IAuthenticator {
	/**
	 * Login and logoff belong to the session marked by initialize and uninitialize below.
	 */
	void login(BaseLoginInfo loginInfo);

	/**
	 * logoutReason is caller-supplied text passed through to the implementation.
	 */
	void logoff(String logoutReason);

	//initialize authenticator, this indicate an authentication session has started.
	void initialize();

	//this indicate an authentication session has ended
	void uninitialize();

    //set user credentials: name, password, and if credentials needed to be saved.
	void setUserCreds(String name, String passwd, boolean saveCreds);

    //set whether retry on authentication timeout is allowed
	void setAuthRetryEnabled(boolean authRetryEnabled);

	//set timeout on authentication
	void setAuthTimeout(int authTimeout);

	//control if protocol detection is allowed on secure login
	void setAllowedInSecureLogin(boolean allowedInSecureLogin);

	//set accumulator for delta usage processing
	void setAccumulator(OMAccumulator accumulator);

	//aborting the authentication
	boolean abort();

	//set supported TLS protocols
	void setTLSProtocols(String[] protocols);
}
