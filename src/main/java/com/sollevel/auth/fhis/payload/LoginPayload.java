package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * The captive page to open and the script that logs in from it.
 */
public class LoginPayload extends OMPayload
{
	private final String mPageUrl;
	private final String mScript;

	public LoginPayload(String pageUrl, String script)
	{
		mPageUrl = pageUrl;
		mScript = script;
	}

	public String getPageUrl()
	{
		return mPageUrl;
	}

	public String getScript()
	{
		return mScript;
	}
}
