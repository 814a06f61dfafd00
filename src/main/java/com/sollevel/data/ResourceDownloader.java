package com.sollevel.data;

import android.content.Context;

import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.util.Log;
import com.sollevel.util.ZipUtil;

import java.io.File;

/* This class handles downloaded resource files.
 * 1. downloadToInternalMemory(fileUrl) : download given file to the configured directory.
 * 2. deCompressResource() : decompress the downloaded zip file.
 */
public class ResourceDownloader
{
	
	private static final String TAG = "ResourceDownloader";
	//directory for config files.
	private String mDirName ;
	//application context.
	private Context mContext ;
	
	/* local directory names for downloaded resources */
	public static final String PROFILE = "Profile";
	public static final String DIRECTORY = "Directory";
	public static final String POLICY = "Policy";
	
	private String mFileName = "";
	
	/*
	 * ResourceDownloader : constructor
	 * parameter <context>
	 * parameter <directory> name of the internal directory for downloads.
	 */
	public ResourceDownloader(Context context, String directory)
	{
		mDirName = directory;
		mContext = context;
	}
	
	/*
	 * downloadToInternalMemory <String> fileUrl.
	 * return true if the file was downloaded.
	 */
	public boolean downloadToInternalMemory(String fileUrl)
	{
		boolean res = false;	
		
		File dir = new File(mContext.getDir(mDirName, Context.MODE_PRIVATE), "");
		
		if (!(dir.exists()))
		{
			Log.e(TAG, "Failed to create directory");	
		}
		else {	
			//Set filename with fileUrl
			setFileName(fileUrl);

			String pathname = dir.getAbsolutePath() + "/" + mFileName;

			res = HttpClientUtil.downloadFile(fileUrl, pathname);

			if (res)
			{
				Log.i(TAG, "Downloaded " + pathname);
			}
			else{
				Log.e(TAG, "FAILED TO DOWNLOAD " + pathname);
			}
		}
		return res;
	}
	
	/* 
	 * deCompressResource : decompress the downloaded Zip file.
	 * 
	 */
	public boolean deCompressResource()
	{
		return ZipUtil.extractZipFile(mContext, mDirName, mFileName, "Profile_update");	
	}

	
	/*
	 * setFileName : help to parse filename from fileUrl.
	 * parameter <fileUrl> full path download url.
	 */
	private String setFileName(final String fileUrl)
	{
		int pos = fileUrl.lastIndexOf('/');
		if (pos >= 0)
		{
			mFileName = fileUrl.substring(pos + 1);
		}
		return mFileName;
	}
}
