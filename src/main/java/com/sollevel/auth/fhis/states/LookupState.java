/*
 * onEnter picks the path. Missing FHIS data goes straight to a connectivity check, a missing
 * lookup URL fails, and otherwise fetch starts a GET. processHttpResponse handles each response:
 * it follows a 302 or a refresh URL back into fetch, ends the login with success or failure, hands
 * over to Verify, or posts LoginEvt with the captive page URL and the matched entry's script.
 * mRedirectCount caps the fetch chain of one entry, and the HTTP callbacks are acted on only while
 * isActive() holds.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.events.LoginEvt;
import com.sollevel.auth.fhis.payload.LoginPayload;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.errorcodes.ErrorCode;
import com.sollevel.http.OMHttpClient;
import com.sollevel.net.http.AsyncHttpClient;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * Gets the captive page (the lookup URL, following redirects and meta refreshes) and finds the
 * network's FHIS entry whose pattern matches it. Without an entry for the SSID, a matching
 * pattern or an action for it, a connectivity check decides between the "does not exist" codes.
 */
public class LookupState extends FHISStepState
{
	private int mRedirectCount;

	public LookupState(StateMachine owner)
	{
		super("FHISLookupState", owner);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		// Reset on each entry, so a restarted login gets the full redirect allowance.
		mRedirectCount = 0;
		if (getFhisData() == null)
		{
			Log.i(TAG, "no FHIS entry for the network");
			verify(ErrorCode.FHIS_SSID_DOES_NOT_EXISTS_LOGIN_SUCCEEDED, ErrorCode.FHIS_SSID_DOES_NOT_EXISTS);
			return;
		}
		String url = getLookUpUrl();
		if (StringUtil.isNullOrEmpty(url))
		{
			Log.e(TAG, "no lookup url");
			notifyFailure(ErrorCode.FHIS_NO_CAPTIVE_PAGE_SOURCE_EXISTS);
			return;
		}
		fetch(url);
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		Log.e(TAG, "FHIS lookup timeout");
		notifyFailure(ErrorCode.FHIS_LOOKUP_TIMEROUT);
	}

	private void fetch(String url)
	{
		Log.i(TAG, "lookup url: ", url);
		// Each fetch builds a new client with the authenticator's TLS protocols.
		OMHttpClient httpClient = new HttpFactory().getApacheInstance(Constants.USER_AGENT, mAuthenticator.getTLSProtocols());
		// request type 0: GET; redirects are followed here, one at a time
		httpClient.sendHttpRequest(url, 0, null, new AsyncHttpHandler()
		{
			@Override
			public void onSuccess(HttpResponse response)
			{
				if (isActive())
				{
					processHttpResponse(response);
				}
			}

			@Override
			public void onError(HttpResponse response)
			{
				if (!isActive())
				{
					return;
				}
				int statusCode = response.getResponseCode();
				Log.e(TAG, "lookup http error: ", statusCode);
				addErrorTrace(String.valueOf(statusCode),
						response.getThrowable() == null ? "" : response.getThrowable().getMessage());
				// An SSL failure gets its own code; every other error reported by the client maps
				// to the network-error code.
				notifyFailure(statusCode == AsyncHttpClient.ERROR_SSL ? ErrorCode.FHIS_INVALID_SSL_ERROR : ErrorCode.FHIS_NETWORK_ERROR);
			}
		});
	}

	private void processHttpResponse(HttpResponse response)
	{
		String page = response.getResponseBody();
		GisUtil util = new GisUtil(TAG);
		// Only status 302 is followed as a redirect, and it is checked before the body, so a
		// redirect body is never matched. Other statuses go through the page checks.
		if (response.getResponseCode() == 302)
		{
			follow(util.getRedirectURL(response));
			return;
		}
		if (StringUtil.isNullOrEmpty(page))
		{
			notifyFailure(ErrorCode.FHIS_NO_CAPTIVE_PAGE_SOURCE_EXISTS);
			return;
		}
		String expectedText = getExpectedText();
		// A page containing the AmIOn answer means the lookup URL was reached directly, so the
		// login ends as succeeded without Login or Verify.
		if (!StringUtil.isNullOrEmpty(expectedText) && page.contains(expectedText))
		{
			Log.i(TAG, "AmIOn answer reached during lookup, network is open");
			notifySuccess(ErrorCode.FHIS_LOGIN_SUCCEEDED);
			return;
		}

		FhisData.Entry match = null;
		// The first entry in database order whose pattern matches wins; later entries are not
		// tried.
		for (FhisData.Entry entry : getFhisData().getEntries())
		{
			if (matches(page, entry.getRegex()))
			{
				match = entry;
				break;
			}
		}
		if (match == null)
		{
			// Without a match, a refresh target in the page is followed before concluding that no
			// pattern fits.
			String refreshUrl = util.getRedirectURL(response);
			if (!StringUtil.isNullOrEmpty(refreshUrl))
			{
				follow(refreshUrl);
			}
			else
			{
				Log.i(TAG, "no FHIS pattern matches the captive page");
				verify(ErrorCode.FHIS_REGEX_DOES_NOT_EXISTS_LOGIN_SUCCEEDED, ErrorCode.FHIS_REGEX_DOES_NOT_EXISTS);
			}
			return;
		}

		addLeafAccumulator(new OMLeafAccumulator("actionId", match.getActionId()));
		if (StringUtil.isNullOrEmpty(match.getScript()))
		{
			Log.i(TAG, "no FHIS action ", match.getActionId());
			verify(ErrorCode.FHIS_ACTION_ID_DOES_NOT_EXISTS_LOGIN_SUCCEEDED, ErrorCode.FHIS_ACTION_ID_DOES_NOT_EXISTS);
			return;
		}
		String pageUrl = response.getTargetUri() != null ? response.getTargetUri() : response.getURL();
		String lowerUrl = pageUrl == null ? "" : pageUrl.toLowerCase(Locale.US);
		if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://"))
		{
			notifyFailure(ErrorCode.FHIS_HTTP_TYPE_NOT_SUPPORTED);
			return;
		}
		addLeafAccumulator(new OMLeafAccumulator("captivePageUrl", pageUrl));
		LoginEvt evt = new LoginEvt(new LoginPayload(pageUrl, match.getScript()));
		// Posted directly with the step's accumulator, because FHISStepState's post helper is
		// private.
		evt.setAccumulator(mAccumulator);
		postEvent(evt);
	}

	/**
	 * A pattern the database got wrong matches nothing.
	 */
	private boolean matches(String page, String regex)
	{
		try
		{
			return foundRegexMatch(page, regex);
		}
		catch (PatternSyntaxException e)
		{
			// Returning false lets the loop move on to the next entry.
			Log.e(TAG, "invalid FHIS pattern: ", regex);
			return false;
		}
	}

	private void follow(String url)
	{
		if (StringUtil.isNullOrEmpty(url))
		{
			notifyFailure(ErrorCode.FHIS_INCORRECT_RESPONSE_DATA);
		}
		else if (++mRedirectCount > Constants.MAX_FHIS_REDIRECT_COUNT)
		{
			// Redirects and refreshes share one counter: with a limit of N, the (N+1)th follow
			// fails instead of fetching.
			notifyFailure(ErrorCode.FHIS_MAX_REDIRECT_EXCEEDED);
		}
		else
		{
			fetch(url);
		}
	}

	/**
	 * The text an online answer of the lookup URL contains.
	 */
	private String getExpectedText()
	{
		ArrayList<AmIOnEntry> amIOnList = getAmIOnList();
		// This is the same first entry the authenticator took the lookup URL from.
		return (amIOnList == null || amIOnList.isEmpty()) ? null : amIOnList.get(0).getResponse();
	}
}
