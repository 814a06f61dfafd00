/*
 * Describes one downloadable resource from an update response: its name, whether it is compressed,
 * its URL with spaces encoded, and a file name taken from the URL's last path segment. Its two
 * download methods save the file under that file name in a given folder.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.util.Log;

import java.io.File;

public class ResourceXml
{
	private static final String TAG = "OM.ResourceXml";
	
	/* local directory names for downloaded resources */
	public static final String PROFILE = "Profile";
	public static final String DIRECTORY = "Directory";
	public static final String POLICY = "Policy";
	
	private String mName;
	private boolean mCompressed;
	private String mFilename;
	private String mUrl;
	
	public ResourceXml(String name, boolean compressed, String url)
	{
		this.mName = name;
		this.mCompressed = compressed;
		
		// extract filename
		int pos = url.lastIndexOf('/');
		if (pos>=0) 
		{
			this.mFilename = url.substring(pos+1);
		}
		else {
			this.mFilename = url;
		}
		
		// replace space to %20
		this.mUrl = url.replace(" ", "%20");
	}
	
	public boolean download(String dir)
	{
		// dir is joined with no separator, so it must already end with one.
		String pathname = dir + mFilename;
		boolean res = HttpClientUtil.downloadFile(mUrl, pathname);
		if (res)
		{
			Log.i(TAG, "Downloaded " + pathname);
		}
		else {
			Log.e(TAG, "FAILED TO DOWNLOAD " + pathname);
		}
		return res;
	}
	
	public boolean downloadToInternalMemory(Context context, String directory)
	{
		boolean res = false;	
		
		// Context.getDir creates the private folder when it is missing, so the check below fails
		// only if that creation failed.
		File dir = new File(context.getDir(directory, Context.MODE_PRIVATE), "");
		if (!(dir.exists()))
		{
			Log.e(TAG, "Failed to create directory");	
		}
		else {	
			String pathname = dir.getAbsolutePath() + "/" + mFilename;
			res = HttpClientUtil.downloadFile(mUrl, pathname);
			if (res)
			{
				Log.i(TAG, "Downloaded " + pathname);
			}
			else {
				Log.e(TAG, "FAILED TO DOWNLOAD " + pathname);
			}
		}
		return res;
	}
	
	public String getUrl()
	{
		return mUrl;
	}

	public String getFilename()
	{
		return mFilename;
	}
	
	public boolean isCompressed()
	{
		return mCompressed;
	}
	
	public String getName()
	{
		return mName;
	}
}
