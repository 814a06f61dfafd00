/*
 * Carries a user agent, a redirect type code and page content, and writes them as a three-key JSON
 * object. The values come from the nested Builder, which leaves unset strings null and the
 * redirect type at 0.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PageSourceRecord extends Record 
{
    private static final String TAG = "OM.PageSourceRecord";
    
    private static final String USER_AGENT = "ua";
    private static final String REDIRECT_TYPE = "rd";
    private static final String PAGE_CONTENT = "ct";
    private String mUserAgent;
    private int mRedirectType;
    private String mPageContent;

    public PageSourceRecord(Builder builder) 
    {
        super(builder);
        mUserAgent = builder.mUserAgent;
        mRedirectType = builder.mRedirectType;
        mPageContent = builder.mPageContent;
    }

    @Override
    public JSONObject getJSONObject() 
    {   
        JSONObject pagesourceRecord = new JSONObject();

        try 
        {
        	// Both strings go through StringUtil.null2Empty before put, as NetworkRecord does for
        	// security. The redirect type is written as-is.
        	pagesourceRecord.put(USER_AGENT, StringUtil.null2Empty(mUserAgent));
        	pagesourceRecord.put(REDIRECT_TYPE, mRedirectType);
        	pagesourceRecord.put(PAGE_CONTENT, StringUtil.null2Empty(mPageContent));
        } catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }

        return pagesourceRecord;
    }

    public static class Builder extends Record.Builder 
    {
    	private String mUserAgent;
     	private int mRedirectType;
    	private String mPageContent;

    	public Builder addUserAgent(String userAgent) 
        {
    		mUserAgent = userAgent;
            return this; 
        }

        public Builder addRedirectType(int type) 
        {
        	mRedirectType = type;
            return this;
        }
        
        /**
         * The string is stored as given; nothing here encodes or checks it.
         */
        public Builder addPageContent(String base64EncPage) 
        {
        	mPageContent = base64EncPage;
            return this;
        }
        
        @Override
        public PageSourceRecord build() 
        {
            return new PageSourceRecord(this);
        }
    }
}
