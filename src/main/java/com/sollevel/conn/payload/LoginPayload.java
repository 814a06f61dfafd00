/*
 * Gathers the inputs to a login step. The connection mode, Wi-Fi network, credentials, amion
 * result and pre-auth probe response are fixed at construction. The amion entry list, FHIS login
 * data, two inflight URLs, ISE EL key fields and the DS-login-after-amion flag are filled in
 * afterwards through setters and read back by matching getters. Any of these later fields that has
 * not been set reads as null, or as false for the flag.
 */
package com.sollevel.conn.payload;

import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrl;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/*
 * Payload carrying what is needed to log in: the credentials, the result of the amion test
 * and the response to the pre auth probe.
 */
public class LoginPayload extends ConnectivityPayload
{
    /**
     * These three are final and set once in the constructor; each may be null if null was passed.
     */
    private final Credentials mCredentials;
    private final AmIOnResult mAmIOnResult;	
    private final HttpResponse mPreAuthProbeResponse;
    /**
     * Stored and returned by reference, so the list a caller sets is the same list that later
     * readers get.
     */
    private ArrayList<AmIOnEntry> mAmIonList;
    private FhisLoginData mFhisLoginInfo;
    /**
     * Backs the setInflightAuthUrl and getInflightAuthUrl pair, while mAuthCheckUrl backs the
     * AuthCheck pair.
     */
    private InflightUrl mAuthDeviceUrl;
    private InflightUrl mAuthCheckUrl;
    
    private String mISEELPublicKey; //The current ISE EL Public Key
    private String mISEELKeyVersion; //The current key version
    private String mISEELAlgorithm; //The current algorithm
    
    /**
     * Reads false until setDSLoginAfterAmIon is called.
     */
    private boolean mDSLoginAfterAmIon;

	
    public LoginPayload(EnumConnectionMode connectionMode, WiFiNetwork network, Credentials creds, 
    		AmIOnResult amionResult, HttpResponse preAuthProbeResponse)
    {
    	super(connectionMode, network);
       	mAmIOnResult = amionResult;
        mPreAuthProbeResponse = preAuthProbeResponse;
        mCredentials = creds;
    }
    
    public AmIOnResult getAmIOnResult()
    {
    	return mAmIOnResult;
    }
    
    public HttpResponse getPreAuthProbeResponse()
    {
    	return mPreAuthProbeResponse;
    }

	public ArrayList<AmIOnEntry> getAmIonList() {
		return mAmIonList;
	}

	public void setAmIonList(ArrayList<AmIOnEntry> mAmIonList) {
		this.mAmIonList = mAmIonList;
	}

	public Credentials getCredentials() {
		return mCredentials;
	}
	
	public FhisLoginData getFhisLoginData() {
		return mFhisLoginInfo;
	}

	/**
	 * Writes the field that getFhisLoginData reads.
	 */
	public void setFhisLoginInfo(FhisLoginData fhisLoginData) {
		this.mFhisLoginInfo = fhisLoginData;
	}

	public String getISEELPublicKey() {
		return mISEELPublicKey;
	}

	public void setISEELPublicKey(String iSEELPublicKey) {
		this.mISEELPublicKey = iSEELPublicKey;
	}

	public String getISEELKeyVersion() {
		return mISEELKeyVersion;
	}

	public void setISEELKeyVersion(String iSEELKeyVersion) {
		this.mISEELKeyVersion = iSEELKeyVersion;
	}

	public String getISEELAlgorithm() {
		return mISEELAlgorithm;
	}

	public void setISEELAlgorithm(String iSEELAlgorithm) {
		this.mISEELAlgorithm = iSEELAlgorithm;
	}

	public boolean isDSLoginAfterAmIon() {
		return mDSLoginAfterAmIon;
	}

	public void setDSLoginAfterAmIon(boolean dsLoginAfterAmIon) {
		this.mDSLoginAfterAmIon = dsLoginAfterAmIon;
	}
	
	public void setInflightAuthUrl(InflightUrl authDeviceUrl) {
		this.mAuthDeviceUrl = authDeviceUrl;
	}
	
	public void setInflightAuthCheckUrl(InflightUrl authCheckUrl) {
		this.mAuthCheckUrl = authCheckUrl;
	}
	
	public InflightUrl getInflightAuthUrl() {
		return mAuthDeviceUrl;
	}
	
	public InflightUrl getInflightAuthCheckUrl() {
		return mAuthCheckUrl;
	}
}
