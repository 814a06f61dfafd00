/*
 * Carries the HTTP response and AmIOn entries handed to an authenticator's login, plus a flag for
 * login after AmIOn. Subclasses add data for a specific method. Any field not set by the chosen
 * constructor stays null.
 */
package com.sollevel.auth;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class BaseLoginInfo {
	protected ArrayList<AmIOnEntry> mAmIOnList;
	protected HttpResponse mResponse;
	/**
	 * Defaults to false, and changes only through setLoginAfterAmIon.
	 */
	protected boolean mLoginAfterAmIon;

	public BaseLoginInfo() {
	}

	public BaseLoginInfo(ArrayList<AmIOnEntry> amIOnList) {
		mAmIOnList = amIOnList;
	}
	public BaseLoginInfo( HttpResponse response, ArrayList<AmIOnEntry> amIOnList) {
		mResponse = response;
		mAmIOnList = amIOnList;
	}

	/**
	 * @return the mResponse
	 */
	public HttpResponse getResponse() {
		return mResponse;
	}

	/**
	 * @return the amIOnList
	 */
	public ArrayList<AmIOnEntry> getAmIOnList() {
		return mAmIOnList;
	}

	public boolean isLoginAfterAmIon() {
		return mLoginAfterAmIon;
	}

	public void setLoginAfterAmIon(boolean mLoginAfterAmIon) {
		this.mLoginAfterAmIon = mLoginAfterAmIon;
	}


}
