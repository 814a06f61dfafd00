/*
 * Reads a network-filter policy XML and stores each listed network, with its filter action and
 * type, through a ManualLoginNetworkHelper inside one transaction. XmlConfig drives the parse and
 * calls processXml for each pull event. The start and end tags of the NetworkFilter element set
 * and clear the action and type, and each Network element's end tag inserts a row built from the
 * ssid and mac read at its start tag. The fields carry this state between events, so a Network is
 * stored only while inside a filter that has both attributes. Static helpers locate the policy
 * files in the app's private Profile or Profile_update directory.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.data.ManualLogin.ManualLoginNetworkHelper;
import com.sollevel.util.Log;
import com.sollevel.util.MacAddressUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManualLoginParser extends XmlConfig 
{

	private static final String TAG = "OM.BlacklistParser";
	
	// CHANGES TO FILENAME WILL REQUIRE ALL ASSOCIATED FILES ON SERVER TO BE RE-CREATED.
	private static final OMFilename FILENAME = new OMFilename("GlobalCMPolicy", "XML");
	private static final OMFilename  CM_FILENAME = CMPolicyXml.FILENAME;
	
	public static final String FILTER_ACTION_BLACK_LIST = "BlackList";
	public static final String FILTER_TYPE_DO_NOT_SHOW_IPASS = "DoNotShowAsiPass";
	public static final String ANY = "any";
	public static final String FILTER_ACTION_MANUAL_NETWORK_LOGIN = "ManualNetworkLogin";
	  
	private final String CMPOLICY = "CMPolicy";
    private final String CANNED_POLICY = "CannedPolicy";
    private final String NETWORK_FILTER = "NetworkFilter";
    private final String NETWORK_S = "Networks";
    private final String NETWORK = "Network"; 
    /**
     * Element paths from the root: the first matches the filter element, the second each network
     * inside it.
     */
    private final String[] NETWORK_FILTER_PATH = 
    {
        CMPOLICY,
        CANNED_POLICY,
        NETWORK_FILTER 
    };
    private final String[] NETWORK_LIST_ITEM =
    {
        CMPOLICY,
        CANNED_POLICY,
        NETWORK_FILTER,
        NETWORK_S,
        NETWORK
    };
    private final String NETWORK_FILTER_TYPE = "Type";
    private final String NETWORK_FILTER_ACTION = "Action";
    private final String SSID = "ssid";
    private final String MAC = "mac";
    
    /**
     * An empty string, not null, marks no current value; each is reset on the matching end tag.
     */
    private String mFilterAction = "";
    private String mFilterType = "";
    private String mSsid = "";
    private String mMac = "";
    
    protected ManualLoginNetworkHelper mBlacklistNwrkHelper; 
	
	public ManualLoginParser(ManualLoginNetworkHelper blacklistNwrkHelper)
	{
		mBlacklistNwrkHelper = blacklistNwrkHelper;
	}
	
	/**
     * 
     * @see com.sollevel.data.XmlConfig#readXML(java.io.InputStream)
     */
    @Override
    public void readXML(InputStream xmlData) throws IOException 
    {
        try
        {
            // The transaction is opened before parsing and marked successful only when the whole
            // parse returns normally; endTransaction in finally closes it either way. An
            // IOException is rethrown to the caller, while any other exception is only logged,
            // leaving the transaction unmarked and the caller uninformed.
            mBlacklistNwrkHelper.beginTransaction();
            super.readXML(xmlData);     
            mBlacklistNwrkHelper.setTransactionSuccessful();
        } catch (IOException ex)
        {
            Log.e(TAG, ex.getMessage());
            throw ex;
        } catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        } finally
        {
            mBlacklistNwrkHelper.endTransaction();
        }
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException,
            XmlPullParserException 
    {
        switch (xpp.getEventType()) 
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(NETWORK_FILTER_PATH))
                {
                    // getAttributeValue returns null for a missing attribute, and insertRecordInDb
                    // then skips every network under this filter.
                    mFilterAction = xpp.getAttributeValue(null, NETWORK_FILTER_ACTION);
                    mFilterType = xpp.getAttributeValue(null, NETWORK_FILTER_TYPE);
                } else if (isCurrentPath(NETWORK_LIST_ITEM))
                {
                    mSsid = xpp.getAttributeValue(null, SSID);
                    String mac = xpp.getAttributeValue(null, MAC);
                    mMac = MacAddressUtil.convertToOMFormat(mac); // Save the mac address in OM format.
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(NETWORK_FILTER_PATH))
                {
                    // Clearing here stops Network elements after this filter from using its action
                    // and type.
                    mFilterAction = "";
                    mFilterType = "";
                } else if (isCurrentPath(NETWORK_LIST_ITEM))
                {
                    // The insert happens at the end tag, after the start tag's attributes were
                    // read; ssid and mac are then cleared so the next Network does not inherit
                    // them.
                    insertRecordInDb();
                    mSsid = "";
                	mMac = "";
                }
                break;
        }
        return true;
    }
    
    private boolean insertRecordInDb() 
    {
        boolean insertSuccess = false;
        
        // SSID, action and type are required, while mac may be empty. Helper failures are logged
        // and reported as false.
        if (isNullOrEmpty(mSsid) || isNullOrEmpty(mFilterAction) || isNullOrEmpty(mFilterType))
        {
            insertSuccess = false;
        } else
        {
            try
            {
                insertSuccess = mBlacklistNwrkHelper.insert(mSsid, mMac, mFilterAction, mFilterType);
            } catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }
        return insertSuccess;
    }
    
    private boolean isNullOrEmpty(String val)
    {
        boolean bNullOrEmpty = false;
        bNullOrEmpty = (val == null || val.length() == 0) ? true : false;
        
        return bNullOrEmpty;
    }
	
	/**
     * Get the filename and path for the appropriate blacklist network file
     * location.
     */
	public static ArrayList<String> getBlacklistNetworkFile(Context ctx, boolean queryInstance )
	{
	    ArrayList<String> fileName = new ArrayList<String>();
	   	// Any exception is logged, and the paths gathered so far are returned.
	   	try
	   	{
		   	 String gcMFilePathCustom;
		   	 String cmFilePathCustom;
			 String gcmFilePathProfile;
			 String cmFilePathProfile;
			// true reads the Profile directory and false the Profile_update directory; each has a
			// Custom subfolder that is checked first.
			if (queryInstance)
			{
				gcMFilePathCustom = ctx.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + FILENAME;
				cmFilePathCustom = ctx.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + CM_FILENAME;
				gcmFilePathProfile= ctx.getDir("Profile", Context.MODE_PRIVATE)  + "/" + FILENAME;
				cmFilePathProfile= ctx.getDir("Profile", Context.MODE_PRIVATE) + "/" + CM_FILENAME;
			} else
			{
				gcMFilePathCustom = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + FILENAME;
				cmFilePathCustom = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + CM_FILENAME;
				gcmFilePathProfile = ctx.getDir("Profile_update", Context.MODE_PRIVATE)  + "/" + FILENAME;
				cmFilePathProfile = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + CM_FILENAME;
			}
	     	File gcmFileCustom = new File(gcMFilePathCustom);	
	     	File gcmFileProfile = new File(gcmFilePathProfile);
	     	
	     	File cmFileCustom = new File(cmFilePathCustom);
	     	File cmFileProfile = new File(cmFilePathProfile);
	     	
	     	// Custom wins outright: if either custom file exists, only custom paths are returned.
	     	// Example: custom holds only the CM policy while the profile folder holds both, so the
	     	// result is that one custom CM path. The global file is always listed before the CM
	     	// file.
	     	if (!gcmFileCustom.exists() && !cmFileCustom.exists())
	     	{
	     		if (!gcmFileProfile.exists() && !cmFileProfile.exists())
		     	{
	     			Log.i(TAG, "File for blacklist networks does not exist");	
		     	}else
		     	{
		     		if (gcmFileProfile.exists())
		     			fileName.add(gcmFilePathProfile);
		     		if (cmFileProfile.exists())
		     			fileName.add(cmFilePathProfile);
		     	}
	     	}
	     	else
	     	{
	     			
	     		if (gcmFileCustom.exists())
	     			fileName.add(gcMFilePathCustom);
	     		if (cmFileCustom.exists())
	     			fileName.add(cmFilePathCustom);
	     	}
     	}catch(Exception ex){
     		Log.i(TAG, ex.getMessage());
     	}
		return fileName;
	}
	public static boolean isAvailableGlobalCMPolicy(Context context)
	{
	   	boolean bFound = false;
	   	try{
	   		// Checks both the current profile directory and the update directory; an existing file
	   		// in either makes the result true.
	   		ArrayList<String> normalFile = getBlacklistNetworkFile(context, Boolean.TRUE);
		   	ArrayList<String> updateFile = getBlacklistNetworkFile(context, Boolean.FALSE);
		   	
		   	// Paths are never empty strings, so the first entry in either list sets the flag.
		   	// If both lists are empty, the loop never runs and the result is false.
		   	for (int i = 0; i< Math.max(normalFile.size(), updateFile.size()); i++)
		   	{
		   		if ((i < normalFile.size() && normalFile.get(i).length() > 0)
		   				|| (i < updateFile.size() && updateFile.get(i).length() > 0))
		   		{
		   			bFound = true;
		   			break;
		   		}
		   	}
	   }catch(Exception ex)
    	{
	   		Log.i(TAG, ex.getMessage());
    	}
	   	return bFound;
	}
}
