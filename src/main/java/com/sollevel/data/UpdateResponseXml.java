/*
 * Parses an update response, either fetched over HTTP or given as text, into a list of ResourceXml
 * entries, one per URL element under UpdateResponse/Job/Resource. processXml keeps the Name and
 * Compressed attributes from each Resource start tag in fields and uses them when that resource's
 * URL end tag arrives. The has methods scan the list for the Profile, Directory and Policy names.
 */
package com.sollevel.data;

import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateResponseXml extends XmlConfig
{
	private static final String TAG = "OM.UpdateResponseXml";

	private static final String UPDATERESPONSE = "UpdateResponse";
	private static final String JOB = "Job";
	private static final String RESOURCE = "Resource";
	private static final String COMPRESSED = "Compressed";
	private static final String NAME = "Name";
	private static final String URL = "URL";

	private static final String[] RESOURCE_PATH = { UPDATERESPONSE, JOB, RESOURCE };
	private static final String[] URL_PATH = { UPDATERESPONSE, JOB, RESOURCE, URL };

	/**
	 * Filled in document order during readXML; getResourceList hands out this same list.
	 */
	private ArrayList<ResourceXml> mResourceList = new ArrayList<ResourceXml>();
	// attributes of the resource currently being parsed
	private String mName;
	/**
	 * Overwritten at each Resource start tag, so every URL entry takes the values of the nearest
	 * preceding Resource.
	 */
	private boolean mCompressed;
	
	private boolean mValid;
	
	public UpdateResponseXml(String url, String content)
	{
		InputStream is = null;
		
		try
		{
			String respData;
			
			// download via http if url is specified, otherwise use the given content
			if (!StringUtil.isNullOrEmpty(url))
			{
				// A non-empty url takes precedence and content is ignored; with no url, content is
				// parsed directly.
				respData = HttpClientUtil.HttpGet(url);
			}
			else
			{
				respData = content;
			}
			
			// read xml data
			if (respData!=null)
			{
				is = new ByteArrayInputStream(respData.getBytes("UTF-8"));
				// A null response skips parsing and leaves mValid false without any exception.
				readXML(is);
				// Set only after readXML returns without throwing. Any exception from the download
				// or the parse skips this line and is logged instead.
				mValid = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		finally {
			close(is);
		}
	}
	
	@Override
	public boolean isValid()
	{
		return mValid;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		switch (parser.getEventType())
		{
			case XmlPullParser.START_TAG: 					
				if (isCurrentPath(RESOURCE_PATH))
				{
					mName = parser.getAttributeValue(null, NAME);
					// Compressed must be present on every Resource. "true" in any letter case,
					// such as "TRUE", counts as compressed, and any other text does not.
					mCompressed = parser.getAttributeValue(null, COMPRESSED).equalsIgnoreCase("true");
				}
				
				break;
			case XmlPullParser.END_TAG: 
				if (isCurrentPath(URL_PATH))
				{
					// Adds one entry per URL end tag, so a Resource with two URL elements yields
					// two entries that share its name and flag.
					mResourceList.add(new ResourceXml(mName, mCompressed, getText()));
				}
				break;
		}
		
		return true;
	}
	
	public ArrayList<ResourceXml> getResourceList()
	{
		return mResourceList;
	}
	
	public boolean hasDirectory()
	{
		for (ResourceXml rxml : mResourceList)
		{
			// The match is exact and case-sensitive against the constants in ResourceXml.
			if (rxml.getName().equals(ResourceXml.DIRECTORY))
				return true;
		}
		return false;
	}

	public boolean hasProfile()
	{
		for (ResourceXml rxml : mResourceList)
		{
			if (rxml.getName().equals(ResourceXml.PROFILE))
				return true;
		}
		return false;
	}

	public boolean hasPolicy()
	{
		for (ResourceXml rxml : mResourceList)
		{
			if (rxml.getName().equals(ResourceXml.POLICY))
				return true;
		}
		return false;
	}
	
	private void close(InputStream is)
	{
		if (is != null)
		{
			try 
			{
				is.close();
			}
			catch (IOException io)
			{
				Log.e(TAG, "IOException: " , io.getMessage());
			}
		}
	}
}
