/*
 * Runs one Wi-Fi login attempt for a connection state machine and reports the result as a success
 * or failure event. On entry it takes the LoginPayload, picks the next enabled authentication
 * record and calls login(), which builds method-specific login info and starts an authenticator.
 * Results come back asynchronously through the on*AuthNotification callbacks. Failures go to
 * handleLoginFailure, which may first run a connectivity test and then either fail over to the
 * next record or post a LoginFailedEvent. mError and mFailoverErrorList carry state between these
 * asynchronous steps, and every attempt's error code is collected for the final event.
 */
package com.sollevel.conn.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.FLT1LoginInfo;
import com.sollevel.auth.FhisLoginInfo;
import com.sollevel.auth.GisLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.IGisAuthenticator;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.InflightUrl;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.LogoutStore;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Login state; all results leave through postEvent calls carrying the state's accumulator and the
 * list of errors seen on failed-over attempts.
 */
public class LoggingInState extends AuthenticationState
{
	/**
	 * Request id handed to TestAmIOn.testConnection; the callback below does not check it.
	 */
	private final int REQUEST_ID = 11;
	/**
	 * Last error code passed to handleLoginFailure, kept so the asynchronous connectivity-test
	 * callback can reuse it.
	 */
	private int mError;
    /**
     * Recreated on every onEnter, so it only holds the errors from records tried since this state
     * was last entered.
     */
    private List<Integer> mFailoverErrorList; //record of failover errcodes as an accumulated log for login(s)
	
	public LoggingInState(ConnectionManagerSM connectionManagerSM)
    {
		super("LoggingInState", connectionManagerSM);	
	}
	
	@Override
	public void onEnter()
	{
		super.onEnter();
		// Reset before anything can fail, so that even the early-failure paths post events with an
		// empty list rather than a stale one.
		mFailoverErrorList = new  ArrayList<Integer>();
		LoginPayload payload = (LoginPayload) super.getPayload();
		// A null payload only logs; no event is posted, so the state machine gets no result from
		// this entry.
		if (payload == null)
        {
			Log.e(TAG, "received null LoginPayload, will not initiate login");
		}
        else if (!canProceedForLogin(payload))
        {
            Log.e(TAG, "cannot proceed to login");
        }
        else
        {
			WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
			// LOGGING_IN is broadcast and the diagnostics trace recorded before the login starts,
			// so both come before any result callback.
			broadcastConnectionEvent(EnumConnectionStatus.LOGGING_IN, wifiNet); 
			addDiagnosticsAuthenticationTrace(wifiNet);
			processLogin(payload);
		}
	}

	@Override
	public void onExit()
	{
		super.onExit();
	}

	/**
	 * Chooses the record to try and either starts login directly or waits for roaming consent
	 * first.
	 */
	private void processLogin(LoginPayload payload)
	{
		WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
        if (wifiNet.hasNextEnabledAuthRecord())
        {
            AuthNetworkRecord currAuthRec = wifiNet.getNextEnabledAuthRecord();
	    	// First iteration
	    	if (payload.getConnectionMode() == EnumConnectionMode.OS_CONN || payload.getConnectionMode() == EnumConnectionMode.UNINITIALIZED)
	    	{
	    		Log.i(TAG, "Incrementing sessionId in ", getName(), " for connection mode " , payload.getConnectionMode().toString());
	    		// Only a fresh connection (OS_CONN or UNINITIALIZED mode) gets a new session id
	    		// and a baseSessionId leaf; other modes keep the current session.
	    		mConnectionManagerSM.incrementSessionId(currAuthRec);
				getAccumulator().addLeafAccumulator(new OMLeafAccumulator("baseSessionId", mConnectionManagerSM.getCurrentSessionId()));
	    	}			
            // The user-probe flag on the network always mirrors the chosen record, so a value left
            // by an earlier record is overwritten.
            if (currAuthRec.isThemisUserProbe())
                wifiNet.setUserProbeEnabled(true);
            else
                wifiNet.setUserProbeEnabled(false);
            //user consent is only needed if not previously shown.
            if (!wifiNet.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(wifiNet))
            {
                //this will eventually call login()
                getUserConsentForRoaming(wifiNet);
            }
            else
            {
                AmIOnResult amionResult = payload.getAmIOnResult();
	    	    // Uses the HTTP and config responses captured by the earlier AmIOn check as input
	    	    // for the authenticator.
	    	    login(amionResult.getHttpResponse(), amionResult.getConfigResponse(), payload.getConnectionMode(), currAuthRec);
            }			
        }
        else
        {
            Log.i(TAG, "Cannot login as there are no authentication records for authentication");
            // With no enabled record left, the failure is reported with method Other, because no
            // record supplies a real method.
            boolean isCredsFromApi = isCredsFromApi(payload);
            sendLoginFailedEvent((WiFiNetwork)payload.getNetwork(), EnumAuthenticationMethod.Other, payload.getConnectionMode(), 
                    23006, 0, isCredsFromApi);
        }			
	}

	/**
	 * Login method is split into two for use with UserConsentFroRoaming for asynchronous calls.
	 */
	protected void login(HttpResponse httpResponse, String configResponseData, EnumConnectionMode connectionMode, AuthNetworkRecord authRec)
    {
		LoginPayload loginPayload = (LoginPayload) super.getPayload();
		WiFiNetwork wifiNet =  (WiFiNetwork)loginPayload.getNetwork();
        ArrayList<AmIOnEntry> amIOnList =  loginPayload.getAmIonList();
		// The network's record is switched to this auth record before credentials are looked up,
		// so the calls below read the matching network data.
		wifiNet.setNetworkRecord(authRec.getNwRecord());

        EnumAuthenticationMethod authMethod = authRec.getAuthMethod();

		Credentials creds = loginPayload.getCredentials();
		// With null credentials nothing is started and no event is posted; only an error is
		// logged.
		if (creds != null)
        {
           String sessionId = "";
           boolean isCredsFromApi = creds.isCredentialsFromAPI();
            
           // Credentials supplied through the API keep an empty session id; only stored
           // credentials get a session id from updateSessionId.
           if(!isCredsFromApi)
           {
				sessionId = mConnectionManagerSM.updateSessionId(authRec);
           }
           HashMap<String, String> retCreds = new HashMap<String, String>();
           String pPublicKey = loginPayload.getISEELPublicKey();
           String pPublicKeyVersion = loginPayload.getISEELKeyVersion();
           String pPublicKeyAlgo = loginPayload.getISEELAlgorithm();
           // getAuthCreds fills retCreds, read below under the keys NAI and PASSWORD; its boolean
           // result gates the GIS-family and FLT1 branches.
           boolean bGetAuthCreds = mConnectionManagerSM.getAuthCreds(authRec, sessionId, creds, retCreds, pPublicKey, pPublicKeyVersion, pPublicKeyAlgo);
           String credUserNameString = retCreds.get("NAI");
           String credPasswordString;
           // For API credentials the password is taken unchanged from the Credentials object,
           // while the user name still comes from retCreds.
           if(isCredsFromApi)
           {
        	   credPasswordString = creds.getPassword();
           }
           else
           {
				credPasswordString = retCreds.get("PASSWORD");   
           }
            
			IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(authMethod, mAppContext);
            // A method without an authenticator fails this attempt (23006); the default branch
            // below posts nothing.
            if (authenticator == null)
            {
                Log.e(TAG, "Authenticator is null!! AuthMethod = ", authMethod);
                handleLoginFailure(23006);
                return;
            }
            OMAccumulator authTypeAcc = super.setupAuthenticationAccumulator(authRec, credUserNameString, sessionId);

            // The accumulator is attached only when one was built, so the authenticator may run
            // without one.
            if (authTypeAcc != null)
			    authenticator.setAccumulator(authTypeAcc);

            printLoginStart(sessionId);            		

            switch(authMethod)
            {
                case DS:
                    {
		    		    // This block needs refinement regarding boolean value for setting
		    		    // allow anonymous auth retry
		    		    boolean authRetryEnabled = false;
		    		    // Anonymous retry is allowed only when the network has exactly one auth
		    		    // record, e.g. 1 record gives true, 2 records give false.
		    		    if (wifiNet.getAuthRecords().size() == 1)
		    			    authRetryEnabled = true;
		    		    else
		    			    authRetryEnabled = false;

                        BaseLoginInfo info = new BaseLoginInfo(httpResponse, amIOnList);
                        // The DS-after-AmIon flag set here is read again in handleDSConnectOK and
                        // handleDSConnectFailure to choose the result code.
                        info.setLoginAfterAmIon(loginPayload.isDSLoginAfterAmIon());
						authenticator.setAuthRetryEnabled(authRetryEnabled);
                        authenticator.login(info);
                        Log.i(TAG, String.format("initiated login for network=%s with method: %s", wifiNet.getSSID(), authMethod));
                        break;
                    }
                case GIS:                
                case GC:
                case CG:
					// The GIS, GC and CG methods all need a successful credential lookup plus a
					// non-empty user name and password; otherwise the attempt fails with 23007.
					if ((bGetAuthCreds == true) &&
						!StringUtil.isNullOrEmpty(credPasswordString) &&
						!StringUtil.isNullOrEmpty(credUserNameString))
                    {
                        boolean authRetryEnabled = false;

	    		    	GisLoginInfo info = new GisLoginInfo(httpResponse, configResponseData, credUserNameString, 
	                            credPasswordString, amIOnList);

						// The dynamic-password flag is true only for stored credentials on a
						// DynPwd record; API credentials always pass false.
						authenticator.setUserCreds(credUserNameString, credPasswordString, !isCredsFromApi && (authRec.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd));
						authenticator.setAuthRetryEnabled(authRetryEnabled);
                        TimeoutPolicy.Timeout connTimeout = CMPolicyManager.getInstance().getTimeout(wifiNet.mSsid, TimeoutPolicy.Type.AUTH_POST_CRED);
                        String[] protocols = CMPolicyManager.getInstance().getTLSProtocols(wifiNet.mSsid);
                        boolean allowedInSecureLogin = Config.getInstance(mAppContext).allowedInSecureLogin(wifiNet.mSsid);
                        // The timeout is set only when the policy has one for this SSID; otherwise
                        // the authenticator keeps its own default.
                        if (connTimeout != null){
                            int timeout = connTimeout.getDefaultTimeout();
                            authenticator.setAuthTimeout(timeout);
                        }
                        authenticator.setTLSProtocols(protocols);
                        authenticator.setAllowedInSecureLogin(allowedInSecureLogin);
                        Log.i(TAG, "allowedInSecureLogin: ", allowedInSecureLogin);
	    		    	authenticator.login(info);
	    		    	Log.i(TAG, String.format("initiated login for network=%s with method: %s", wifiNet.getSSID(), authMethod));
                    }
                    else
                    {
	    				Log.e(TAG, "UserName or Password is empty, cannot proceed with authentication");
	    				handleLoginFailure(23007);
                    }
	    			break;
                case FHIS:
					FhisLoginData fhisLoginData = loginPayload.getFhisLoginData();
                    // Without FHIS data in the payload, minimal data is built from the network's
                    // SSID and BSSID so the login can still start.
                    if (fhisLoginData == null)
                    {
                        fhisLoginData = new FhisLoginData();
                        fhisLoginData.setSsid(wifiNet.getSSID());
                        fhisLoginData.setBssid(wifiNet.getBSSID());
                    }
					FhisLoginInfo flInfo = new FhisLoginInfo(fhisLoginData, amIOnList);					
					authenticator.login(flInfo);
                    Log.i(TAG, String.format("initiated login for network=%s with method: %s", wifiNet.getSSID(), authMethod));
					break;
                case FLT1:
                    InflightUrl flt1Url = loginPayload.getInflightAuthUrl();
                    // The inflight URL is checked before the credentials, so a missing URL fails
                    // with 26003 even when the credentials are also empty.
                    if (flt1Url != null && !StringUtil.isNullOrEmpty(flt1Url.getUrl()))
                    {
                        if ((bGetAuthCreds == true) &&
                                !StringUtil.isNullOrEmpty(credPasswordString) &&
                                !StringUtil.isNullOrEmpty(credUserNameString))
                        {
                            FLT1LoginInfo fInfo = new FLT1LoginInfo(loginPayload.getInflightAuthUrl(), loginPayload.getInflightAuthCheckUrl());
                            // Unlike the GIS branch, this dynamic-password flag depends only on
                            // the record's DynPwd mode, not on where the credentials came from.
                            authenticator.setUserCreds(credUserNameString, credPasswordString,
                                    (authRec.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd));
                            authenticator.login(fInfo);
                        }
                        else
                        {
                            Log.e(TAG, "UserName or Password is empty, cannot proceed with authentication");
                            handleLoginFailure(23007);
                        }
                    }
                    else
                    {
                        Log.e(TAG, "flt1 activate device url not found");
                        handleLoginFailure(26003);
                    }
                    break;
                default:
					// Methods without a case here only log; no failure is reported and no result
					// is posted.
					Log.e(TAG, String.format("invalid login call for Network=%s with method: %s", wifiNet.getSSID(), authMethod));
					break;
            }
        }
        else {
            Log.e(TAG, "Creds are null!!");
        }
	}

	/**
	 * Asks the UI for roaming consent and resumes login when an OMLoginEvent arrives.
	 */
	private void getUserConsentForRoaming(final WiFiNetwork wifiNet)
    {
		// The receiver is subscribed before the request is broadcast, so a reply that comes at
		// once is not missed. Any OMLoginEvent continues the login, because its content is not
		// read.
		EventCenter.getInstance().subscribe(OMLoginEvent.class, new BroadcastReceiver(){
        	public void onReceive(Context context, Intent intent) {
          		//unsubscribe to avoid interference with further network roam alerts.
        		EventCenter.getInstance().unsubscribe(this);
        		// The login is run through execute() rather than inside the receiver itself.
        		execute(new Runnable() {
        			public void run() {
        				LoginPayload payload = (LoginPayload) getPayload();
        		        AmIOnResult amionResult = payload.getAmIOnResult();
        				//continue login
        				login(amionResult.getHttpResponse(), amionResult.getConfigResponse(), payload.getConnectionMode(), wifiNet.getCurrentAuthRecord());
        			}
        		});
        	}        		
        });
        //ask for roaming consent; login continues once OMLoginEvent arrives
        EventCenter.getInstance().broadcastOnMainThread(new OMPreLoginEvent(wifiNet, mConnectionManagerSM.getConnectMode())); 		
	}
	
	/**
	 * Records the method, directory id and user agent of this attempt under an AuthTrace
	 * accumulator.
	 */
	protected void addDiagnosticsAuthenticationTrace(WiFiNetwork wifiNet)
    {
		ArrayList<AmIOnEntry> amIOnList =  getAmIOnList();
		String userAgent = "";
		// The user agent comes from the first AmIOn entry; with an empty list it stays "".
		if (amIOnList.size() > 0)
			userAgent = amIOnList.get(0).getUserAgent();
		OMAccumulator acc = new OMAccumulator("AuthTrace");
		acc.addLeafAccumulator(new OMLeafAccumulator("AuthMethod", wifiNet.getAuthMethod()));
		acc.addLeafAccumulator(new OMLeafAccumulator("DirID", wifiNet.getDirID()));
		acc.addLeafAccumulator(new OMLeafAccumulator("UserAgent", userAgent));
		super.addAccumulator(acc);
	}
	
	/**
	 * Maps a GIS result code to success or failure.
	 */
	@Override
	protected void onGisAuthNotification(GisAuthNotification authNotif)
    {
		if (authNotif == null)
        {
			Log.e(TAG, "received null gis auth notification during login");
			return;
		}
		int responseCode = authNotif.getResponseCode();
		Log.i(TAG, String.format("received GIS response code=%d", responseCode));

		// The login end is logged before the code is looked at, so every GIS result, success or
		// failure, closes the session trace.
		printLoginEnd(mConnectionManagerSM.getCurrentSessionId());

		switch (responseCode)
		{
			// Only 14407 and 17050 count as success; the log-out URL is stored first, and the
			// early return skips the failure path.
			case 14407:
			case 17050:
				storeLogOutUrl();
	    		sendLoginSuccessEvent(responseCode);					
                return;
            // 17100 first broadcasts an ISEEL failure, then falls out of the switch into the
            // normal failure handling.
            case 17100:
                notifyISEELFailure(authNotif);
                break;					   
		}
        handleLoginFailure(responseCode);
	}
	
	
	/**
	 * Maps a Devicescape code either to a result or to a terms-and-conditions prompt.
	 */
	@Override
	protected void onDSAuthNotification(DSAuthNotification authNotif)
    {
		if (authNotif == null)
        {
			Log.e(TAG, "received null Devicescape auth notification during login");
			return;
		}
		int rc = authNotif.getResponseCode();
		Log.i(TAG, String.format("received Devicescape code=%d", rc));
		// 106 asks the user to accept terms and does not end the login, so it does not print the
		// login end.
		if (rc != 106)
			printLoginEnd(mConnectionManagerSM.getCurrentSessionId());
		switch (rc)
		{
			// Codes 50 to 53 are all treated as a successful connect.
			case 50:
			case 51:
			case 52:
			case 53:
				handleDSConnectOK();
				break;
			case 100:
                // 18100 always becomes a failure in handleDSConnectFailure, even when login
                // follows AmIon.
                handleDSConnectFailure(18100);
                break;
			case 106:
				String tcMsg = authNotif.getTCMsg();
				HandleDSTCMsg(tcMsg);
				break;
				
			case 151:
                handleLoginFailure(18254);
                break;
			
			case 18101:
				handleLoginFailure(18101);
				break;
							
			// Any other code becomes 18001, which handleDSConnectFailure may still turn into a
			// success.
			default:
				handleDSConnectFailure(18001);
				break;
		}
	}
	
	/**
	 * Either fails with code or, for a DS login that follows AmIon, reports success 18407. The
	 * 18407 path also marks the auth accumulator as connected, e.g. 18001 after AmIon gives
	 * success 18407.
	 */
	private void handleDSConnectFailure(int code)
	{
		LoginPayload payload = (LoginPayload) super.getPayload();
		if(code == 18100)
	    {
			handleLoginFailure(code);
	    }
		else if (payload.isDSLoginAfterAmIon())
		{
			updateAuthAccumulator(18407, "1");
			sendLoginSuccessEvent(18407);
		}
        else
        {
            handleLoginFailure(code);
        }
	}
	
	/**
	 * The success code depends only on the payload flag: 18407 after AmIon, otherwise 18050.
	 */
	private void handleDSConnectOK()
	{
		LoginPayload payload = (LoginPayload) super.getPayload();
		if (payload.isDSLoginAfterAmIon())
		{
			sendLoginSuccessEvent(18407);
		}
        else
        {
            sendLoginSuccessEvent(18050);
        }
	}
	
    private void HandleDSTCMsg(String msg)
    {
    	Log.i(TAG, "TC Message=", msg);
    	// send need network TC_accept message to the UI for ds
    	handleNetworkTCMessage(msg);
    }
    
    /**
     * Stores the message on the network and broadcasts NEED_NETWORK_TC_ACCEPT with code 106. The
     * login stays pending, since no success or failure is posted here.
     */
    private void handleNetworkTCMessage(String tcMsg)
    {
        LoginPayload payload = (LoginPayload) super.getPayload();
        WiFiNetwork wifiNet = (WiFiNetwork) payload.getNetwork();
        wifiNet.setTCMsg(tcMsg);
    	super.broadcastConnectionEvent(EnumConnectionStatus.NEED_NETWORK_TC_ACCEPT, wifiNet, 106, tcMsg);
    }
    
    /**
     * Maps each captcha state to a connection status broadcast. No success or failure is posted
     * from here, and states without a case are reported as CAPTCHA_FAILED.
     */
    @Override
    protected void onCaptchaNotification(CaptchaNotification msg)
    {
        Log.i(TAG, "got CaptchaNotification, capthca state: " + msg.getCaptchaState());
        LoginPayload payload = (LoginPayload) super.getPayload();
        WiFiNetwork wifiNet = (WiFiNetwork) payload.getNetwork();
    	CaptchaNotification.CaptchaState state = msg.getCaptchaState();
        switch(state)
        {
        case DisplayCaptcha:
        	String captchaURL = msg.getCaptchaUrl();
        	wifiNet.setCaptchaURL(captchaURL);
        	broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_PENDING, wifiNet);
        	break;
        case CaptchaSuccess:
        	broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_SUCCESS, wifiNet);
        	break;
        case GatewayReject:
        	broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_GATEWAY_REJECTED, wifiNet);
        	break;
        case Timeout:
        	broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, wifiNet);
        	break;
        case CloseCaptchaLoginFail:
        	broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_CLOSE_LOGIN_FAILED, wifiNet);
        	break;
        default:
        	broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, wifiNet);
        	break;
        }
    }
    
	/**
	 * Posts the LoginSuccessEvent with the given code, the failover error list and the
	 * accumulator.
	 */
	protected void sendLoginSuccessEvent(int loginSuccessCode)
    {
		LoginPayload payload = (LoginPayload)super.getPayload();
		WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
		AuthNetworkRecord authRecord = network.getCurrentAuthRecord();
	    // only set user probe when login succeeds
		if (payload.isDSLoginAfterAmIon() || authRecord == null || !authRecord.isThemisUserProbe())
	        network.setUserProbSuccess(false);
	    else
	        network.setUserProbSuccess(true);        
        boolean isCredsFromApi = isCredsFromApi(payload);
		LoginSuccessEvent loginSuccessEvt = new LoginSuccessEvent(loginSuccessCode, authRecord.getAuthMethod(), 
		payload.getConnectionMode(), network, mFailoverErrorList, isCredsFromApi);
		loginSuccessEvt.setAccumulator(mAccumulator);
		super.postEvent(loginSuccessEvt);
	}
	
	/**
	 * Adds the log-off URL reported by a GIS authenticator to LogoutStore under the network's
	 * SSID. Other authenticator types add nothing.
	 */
	protected void storeLogOutUrl()
    {
		LoginPayload payload = (LoginPayload)super.getPayload();
		WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
		EnumAuthenticationMethod enumAuthenticationMethod = wifiNet.getCurrentAuthRecord().getAuthMethod();	
		// A new authenticator is fetched from the factory for the current method, not the instance
		// that ran this login.
		IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(enumAuthenticationMethod, mAppContext);
		if (authenticator instanceof GISAuthenticator)
        {
			IGisAuthenticator iGISAuthenticator = (IGisAuthenticator)authenticator;
			String logOffUrl = iGISAuthenticator.getLogOffURL();
			if (!StringUtil.isNullOrEmpty(logOffUrl))
			{
				// The store is loaded first so the new SSID entry is added to the entries already
				// there.
				LogoutStore gisLogoutStore = new LogoutStore();
				gisLogoutStore.load(mAppContext);
				gisLogoutStore.add(wifiNet.mSsid, logOffUrl);
				Log.i(TAG, "stored logout url to the store successfully");
			}
			else
            {
				Log.e(TAG, "logout URL is null/empty");
			}
		}
	}

    /**
     * Broadcasts an ISEEL failure with the notification's NAI and password, only when a current
     * record exists and allows ISEEL auth.
     */
    protected void notifyISEELFailure(GisAuthNotification authNotif)
    {
        LoginPayload payload = (LoginPayload) super.getPayload();
        WiFiNetwork wifiNet = (WiFiNetwork) payload.getNetwork();
        if (wifiNet != null)
        {
            AuthNetworkRecord currAuthRec = wifiNet.getCurrentAuthRecord();
            if ((currAuthRec != null) && currAuthRec.canDoISEELAuth(mAppContext))
            {
                // Broadcast that ISEEL auth failed.
                broadcastISeelAuthEvent(authNotif.getNAIString(), authNotif.getPassword(), false);
            }
        }
    }

	/**
	 * Entry point for every failure. It saves the code in mError so that the asynchronous
	 * TestAmIOnCallback can reuse it.
	 */
	protected void handleLoginFailure(int errorCode)
	{
        mError = errorCode;
		LoginPayload payload = (LoginPayload) super.getPayload();
		WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
        // When policy requires a connectivity check, the result is decided later in
        // TestAmIOnCallback; otherwise failure handling goes on at once.
        if (!checkAndPerformAmIon(wifiNet.getSSID(), mError))
        {
            proceedLoginFailure(mError);
        }
    }

    /**
     * Either fails over to the next record or posts the final LoginFailedEvent; in both cases the
     * code is kept.
     */
    protected void proceedLoginFailure(int errorCode)
    {
        LoginPayload payload = (LoginPayload) super.getPayload();
        WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
        boolean bfailurePostLogin = false;
            boolean isFailOver = false;
            // When no current record is left, canProceedForLogin posts its own 23006 failure, so
            // no second event is sent from here.
            if (canProceedForLogin(payload))
            {
                isFailOver = performFailover(errorCode);
                if(!isFailOver)
                    bfailurePostLogin = true;
            }
            else
            {
                bfailurePostLogin = false;
            }
        // The final event carries mFailoverErrorList, which holds the codes of earlier records but
        // not errorCode itself.
        if (bfailurePostLogin == true)
        {
            EnumConnectionMode connectionMode = payload.getConnectionMode();
            EnumAuthenticationMethod authenticationMethod = wifiNet.getCurrentAuthRecord().getAuthMethod();
            boolean isCredsFromApi = isCredsFromApi(payload);
            sendLoginFailedEvent(wifiNet, authenticationMethod, connectionMode, errorCode, 0, mFailoverErrorList, isCredsFromApi);
        }
        else
        {	
            // Reached after a failover or a canProceedForLogin failure; the code is recorded so
            // that a later success or failure event lists it.
            mFailoverErrorList.add(new Integer(errorCode));
        }
    }

    /**
     * Returns false when the payload has no credentials.
     */
    private boolean isCredsFromApi(LoginPayload payload) {
    	Credentials creds = payload.getCredentials();
    	boolean isCredsFromApi = false;
    	if( creds != null ){
    		isCredsFromApi = creds.isCredentialsFromAPI();    		
    	}
		return isCredsFromApi;
	}

	/**
	 * Returns true only when policy requires an AmIOn test for this SSID and code; the test is
	 * then started and the result comes later through the callback.
	 */
	private boolean checkAndPerformAmIon(String ssid, int errorCode) 
    {
        boolean doingConnValidation = true;
        boolean amionPolicy = CMPolicyManager.getInstance().isAmIonRequired(ssid, errorCode);
        Log.i(TAG, "AmIon required after Login failed" , amionPolicy);
        if (amionPolicy) 
        {
            performAmIonTest();
        } else
        {
            doingConnValidation = false;
        }
        return doingConnValidation;
    }

    /**
     * A new TestAmIOn is created for each check, and the callback is registered before the test
     * starts.
     */
    private void performAmIonTest()
    {
        TestAmIOn testAmIon = new TestAmIOn();
        testAmIon.registerCallback(new TestAmIOnCallback());
        testAmIon.testConnection(mAppContext, REQUEST_ID);
    }

    /**
     * Turns the connectivity test result into success or failure, using the code saved in mError.
     */
    private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback 
    {
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int requestId)
        {
            // Results that arrive after the state is no longer active are ignored, so they cannot
            // post events for a later state.
            if (isActive())
            {
                if( status == TestAmIOn.INTERNET_STATUS.CONNECTED)
                {
                    Log.i(TAG, "Post login fail connectivity amIon result: CONNECTED");
                    // Reports success with the failure code prefixed by 9 (e.g. 17100 gives
                    // 917100), so it differs from a real success code.
                    int code = getSuccessErrorCode(mError);
                    updateAuthAccumulator(code, "1");
                    sendLoginSuccessEvent(code);
                } 
                else 
                {
                    Log.i(TAG,"Post login fail connectivity amIon result: Not connected, proceeding with LoginFailure");                    
                    proceedLoginFailure(mError);
                }
            }
        }
    }
    
    /**
     * Writes the status code and status into the most recent child of the Authentication
     * accumulator. Any exception, such as a child that is not an OMAccumulator, is only logged.
     */
    private void updateAuthAccumulator(int connectionStatusCode, String connectionStatus) 
    {
        try 
        {
            if (super.getAccumulator() != null) 
            {
                OMAccumulator authAcc = super.getAccumulator().getAccumulator("Authentication");
                if (authAcc != null) 
                {
                    OMAccumulator acc = null; 
                    List<AbstractAccumulator> accAuthList = authAcc.getList();
                    if (accAuthList != null && accAuthList.size() > 0) 
                    {
                        // The last entry is taken as the current attempt, since each attempt's
                        // accumulator is added after the ones before it.
                        acc = (OMAccumulator) accAuthList.get(accAuthList.size() - 1);
                    }
                    if (acc != null) 
                    {
                        acc.updateValue("connectionStatusCode",String.valueOf(connectionStatusCode));
                        acc.updateValue("connectionStatus", String.valueOf(connectionStatus));
                    }
                }
            }
        }
        catch(Exception e) 
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds the code by text concatenation and parses it back, e.g. 18001 becomes "918001" and
     * then 918001.
     */
    private int getSuccessErrorCode(int aError)
    {
        String erroCode = "9" + String.valueOf(aError);
        int connectionStatusCode = Integer.parseInt(erroCode);
        return connectionStatusCode;
    }

    /**
     * Returns true only when a new login was started on another record. false leads
     * proceedLoginFailure to post the final failure.
     */
    private boolean performFailover(int responseCode)
    {
        LoginPayload payload = (LoginPayload) super.getPayload();
		WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
        boolean res = false;
        if (canFailover(responseCode))
        {
            // Credential errors 17100 and 17505 do not skip the current network record before the
            // next enabled auth record is looked up.
            if(responseCode != 17100 && responseCode != 17505)
            {
                wifiNet.skipCurrentNwRecord();
            }
            if (wifiNet.hasNextEnabledAuthRecord())
            {
                boolean login = true;
                AuthNetworkRecord rec = wifiNet.getNextEnabledAuthRecord();
                String password = payload.getCredentials().getPassword();
                // A record whose method needs a password is not tried with an empty password
                // unless dynamic-password auth is allowed.
                if (requiresPassword(rec.getAuthMethod()) && password.length() == 0 && !UserPref.getInstance(mAppContext).canDoDynamicPasswordAuth())
                {
                    Log.i(TAG, "Cannot failover as password is not populated..., aborting...");
                    login = false;
                }
                if (login)
                {
                    res = true;
                    broadcastConnectionEvent(EnumConnectionStatus.LOGGING_IN, wifiNet);
                    // Every failover attempt gets a new session id, unlike processLogin, where
                    // only fresh connections do.
                    mConnectionManagerSM.incrementSessionId(rec);
                    if (!wifiNet.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(wifiNet))
                    {
                        //this will eventually call login()
                        getUserConsentForRoaming(wifiNet);
                    }
                    else
                    {
                        AmIOnResult amionResult = payload.getAmIOnResult();
                        login(amionResult.getHttpResponse(), amionResult.getConfigResponse(), payload.getConnectionMode(), rec);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Lists the methods that need a non-empty password before failover can try them.
     */
    private boolean requiresPassword(EnumAuthenticationMethod authMethod)
    {
        //ds is an exception.  user name and password can be empty.
        return EnumAuthenticationMethod.GIS == authMethod ||
                EnumAuthenticationMethod.GC == authMethod ||
                EnumAuthenticationMethod.CG == authMethod ||
                EnumAuthenticationMethod.FLT1 == authMethod;
    }

    /**
     * Allows failover for every method. For the GIS family and FLT1 the answer comes from
     * canHandleGISError, whose side effects run here.
     */
    private boolean canFailover(int error)
    {
        boolean res = true;
        LoginPayload payload = (LoginPayload) super.getPayload();
		WiFiNetwork wifiNet = (WiFiNetwork)payload.getNetwork();
        EnumAuthenticationMethod authMethod = wifiNet.getCurrentAuthRecord().getAuthMethod();
        switch (authMethod)
        {
            case GIS:
            case GC:
            case CG:
            case FLT1:
                res = !canHandleGISError(error);
                break;
        }
        return res;
    }

    /**
     * Decides whether a GIS-family code is handled without failover. As written it returns false
     * for every code, so canFailover returns true.
     */
    protected boolean canHandleGISError(int responseCode)
    {
        boolean handled = false;
        LoginPayload payload = (LoginPayload) super.getPayload();
	    WiFiNetwork wifiNet =  (WiFiNetwork)payload.getNetwork();
        payload.getConnectionMode();
        wifiNet.getCurrentAuthRecord().getAuthMethod();

        switch(responseCode) 
        {
        case 17100:
        case 17505:
            Log.i(TAG, "auth failed due to invalid credentials");
            handled = false;
            break;
        // Codes 17103 and 17105 mark the network as a false positive, broadcast that with the
        // lowercased BSSID and set the status codes before failover goes on.
        case 17103:
        case 17105:
        	Log.i(TAG, "False postive network detected");
        	String bssid = wifiNet.mBssid != null ? wifiNet.mBssid.toLowerCase() : null;
        	EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(wifiNet.mSsid, bssid));
        	setConnectionStatus(Integer.parseInt("0"), responseCode);
        	wifiNet.setFalsePostiveNetwork(true);
        	wifiNet.setSendFalsePositiveRecord(true);
            setPossibleFalsePositiveCode(20100, 20101);
            handled = false;
            break;
        }

        return handled;
    }

	/**
	 * Uses the state's own failover list; the delay is passed to postEvent.
	 */
	protected void sendLoginFailedEvent(WiFiNetwork wifiNet, EnumAuthenticationMethod authenticationMethod, 
			EnumConnectionMode connectionMode, int responseCode, int delay, boolean isCredFromApi)
	{
		LoginFailedEvent loginFailedEvt = new LoginFailedEvent(responseCode, authenticationMethod, connectionMode,
				wifiNet, mFailoverErrorList, isCredFromApi);
		loginFailedEvt.setAccumulator(mAccumulator);
		super.postEvent(loginFailedEvt, delay);
	}
	
	/**
	 * Same as above, but with an explicit error list.
	 */
	protected void sendLoginFailedEvent(WiFiNetwork wifiNet, EnumAuthenticationMethod authenticationMethod, 
                EnumConnectionMode connectionMode, int responseCode, int delay, List<Integer> failoverErrors, boolean isCredFromApi)
    {
		LoginFailedEvent loginFailedEvt = new LoginFailedEvent(responseCode, authenticationMethod, connectionMode, 
				wifiNet, failoverErrors, isCredFromApi);
        loginFailedEvt.setAccumulator(mAccumulator);
		super.postEvent(loginFailedEvt, delay);
    }
    
	  /**
	   * Maps FHIS codes 22000, 22100, 22200 and 22300 all to success code 22000; any other code
	   * goes to failure handling.
	   */
	  @Override
	  protected void onFHISAuthNotification(FHISAuthNotification authNotif)
	  {
              if (authNotif == null)
              {
                  Log.e(TAG, "received null FHIS auth notification during login");
                  return;
              }
              int responseCode = authNotif.getResponseCode();
              Log.i(TAG, String.format("received FHIS code=%d", responseCode));
              switch(responseCode)
              {
                  case 22000:
                  case 22100:
                  case 22200:
                  case 22300:
                      sendLoginSuccessEvent(22000);
                      break;
                  default:
                      handleLoginFailure(responseCode);
                      break;
              }
	  }

    /**
     * Maps FLT1 codes 26000 and 26050 to success, passing the received code unchanged; any other
     * code goes to failure handling.
     */
    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification authNotif) 
    {
        if (authNotif == null) 
        {
        	Log.e(TAG, "received null FLT1 auth notification");
        	return;
        }
        int responseCode = authNotif.getResponseCode();
        Log.i(TAG, "received FLT1 code:", responseCode);
        switch (responseCode) 
        {
            case 26000:
            case 26050:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleLoginFailure(responseCode);
                break;
        }
    }

	/**
	 * Returns false only when the network has no current auth record; in that case it also sets
	 * the status and posts a 23006 LoginFailedEvent.
	 */
	private boolean canProceedForLogin(LoginPayload payLoad)
    {
        boolean canProceed = false;
        Log.i(TAG, "canProceedForLogin enter");
        WiFiNetwork wifiNet = (WiFiNetwork) payLoad.getNetwork();
        AuthNetworkRecord authNetworkRecord = wifiNet.getCurrentAuthRecord();
        if(authNetworkRecord == null)
        {
            boolean isCredsFromApi = isCredsFromApi(payLoad);
            int responseCode = 23006;
            setConnectionStatus(Integer.parseInt("0"), responseCode);
            sendLoginFailedEvent(wifiNet, EnumAuthenticationMethod.Other, payLoad.getConnectionMode(), responseCode, 0, isCredsFromApi);
        }
        else{
            canProceed = true;
        }
        return canProceed;
    }

	/**
	 * Reads the AmIOn entries from the current payload on every call; nothing is cached.
	 */
	private ArrayList<AmIOnEntry> getAmIOnList()
    {
		LoginPayload payload = (LoginPayload) super.getPayload();					
		return payload.getAmIonList();
	}

    /**
     * Writes diagnostic logs that bracket one login attempt by session id.
     */
    private void printLoginStart(String sessionID)
    {
        Log.logDiagInfoEx(TAG, "login start with session ID: ", sessionID);
    }
    private void printLoginEnd(String sessionID)
    {
    	Log.logDiagInfoEx(TAG, "login completed for session ID: ", sessionID);
    }
}
