/*
 * Holds one false-positive diagnostic record: string attributes kept by SQMHashtable plus a list
 * of BSSIDs, rendered as a diag XML element. The three extAttr values become child elements. A
 * payload element follows, whose body is JSON holding the reason code, the BSSIDs and the
 * location. The record file and the send file both sit in the app's private "SQM" directory. The
 * header and footer wrap the concatenated diag elements from the send file into one sqmList
 * document.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SQMFalsePositiveRecord extends SQMHashtable implements SQMRecord
{

	private static String TAG = "OM.SQMFalsePositiveRecord";
	private List<String> mBSSIDs;

	public static final String DIAG = "diag";
	public static final String PAYLOAD = "payload";
	/**
	 * Written into the payloadType attribute of the payload element.
	 */
	private static final String TYPE = "fpr";
	
	public static final String EXTRA_ATT_1 = "extAttr1";// client ID
	public static final String EXTRA_ATT_2 = "extAttr2"; // session id
	public static final String EXTRA_ATT_3 = "extAttr3"; // location class 
	
	public static final String KEY_REASONCODE = "reasonCode";
	public static final String KEY_BSSIDs = "BSSIDs";	
	public static final String KEY_LOC = "Loc";
	public static final String KEY_LON = "Lon";		
	public static final String KEY_LAT = "Lat";		
	public static final String KEY_SOURCE = "Source";	
	public static final String KEY_FPR = "fpr";
	public static final String KEY_SSID = "SSIDs";
	public static final String LOC_CLASS = "loc_class";
	
	private static final String SQMDIR = "SQM";
	private static final String SQMFILE = "sqm_false_positive.xml";
	private static final String SQMSENDFILE = "sending_sqm_false_positive.xml";
	private String mRecType;
	private String mRecSubType;
	
	
	/**
	 * Returns the local SQM false positive file name.
     * This is the file to which writeSQMRecord() writes.
	 * @param ctx
	 * @return the local SQM false positive file name.
	 */
	@Override
	public String getFileName(Context ctx) {
		// getDir creates the "SQM" directory if needed. The record file and the send file resolve
		// to siblings in it.
		File sqmfpRecorderDir = ctx.getDir(SQMDIR, Context.MODE_PRIVATE);
		File sqmfpRecorderFile = new File(sqmfpRecorderDir, SQMFILE);
		return sqmfpRecorderFile.toString();
	}

	public String getSendFileName(Context ctx) {
		File sqmfpSendDirectory = ctx.getDir(SQMDIR, Context.MODE_PRIVATE);
		File sqmfpRecorderSendFile = new File(sqmfpSendDirectory, SQMSENDFILE);
		return sqmfpRecorderSendFile.toString();
	}

	protected void addAttribute(StringBuffer sb, String key)
	{	
		 String value = getAttribute(key);
		// For example, key extAttr2 with value "abc" adds "<extAttr2>abc</extAttr2>" and a
		// newline. A null or empty value adds nothing.
		if(( value != null) && (value.length() > 0)){
			///Otherwise we should avoid adding attributes without the expected value.
			String element = String.format("<%s>%s</%s>\n",key, value, key);
			sb.append(element);
		}		
	}

	
	public void setBSSIDS(List<String> BSSIDs){
		mBSSIDs = BSSIDs;
	}

	/**
	 * Returns the string of the formatted record that can be put in a public
     * SQM file.
	 * @return the string of the formatted record that can be put in a public
     * SQM file.
	 */
	public String formatFPRecordFields() 
	{
		StringBuffer sb = new StringBuffer(1024);

		addAttribute(sb, EXTRA_ATT_1);
		addAttribute(sb, EXTRA_ATT_2);		
		addAttribute(sb, EXTRA_ATT_3);		
		
		// Concatenation turns the buffer into a string, giving "<diag>" then the extAttr elements,
		// then the payload element, then "</diag>".
		String str = sb + getPayloadNode();
		return String.format("<%s>%s</%s>", DIAG, str, DIAG);
	}

	String getPayloadNode()
	{
		// The version is fixed at 2. The timestamp is the time of formatting in milliseconds, not
		// the time the record was filled, and the JSON body is padded with a space on each side.
		String str = String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
				TYPE, // payload type
				2,
				System.currentTimeMillis(), getPayload());

		return str;
	}

	@Override
	public String getFormattedRecord(Context context) {	
		return formatFPRecordFields();
	}

	/**
	 * Because this is true, writeToDisk appends, so records pile up in the record file until the
	 * helper renames it for sending.
	 */
	@Override
	public boolean appendFile() {
		//FalsePositive records are always appended to disk.
		return true;
	}

	@Override
	public boolean containsAttribute(String attribute) {
		return containsKey(attribute);
	}

	@Override
	public String getAtrributeValue(String attribute) {
		return get(attribute);
	}

	/**
	 * The debug log is named after the record file, and the collector adds ".txt" to that name.
	 */
	@Override
	public String getSQMLogFileName(Context ctx) {
		return getFileName(ctx);
	}


	
	private String getPayload()
	{		
		// Produces {"fpr":{...}}. If a JSONException occurs, it is logged and whatever the object
		// holds so far is returned.
		JSONObject objFpr = new JSONObject();
		try 
		{
			objFpr.put(KEY_FPR, getFPRValue());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}		
		return objFpr.toString();
	}

	private JSONArray getBssidValue()
	{
		JSONArray bssidArray = null;
		// A null or empty list gives null, so the caller leaves out the BSSIDs key.
		if (mBSSIDs != null  && mBSSIDs.size() > 0)
		{
			bssidArray = new JSONArray();
			Iterator<String> it = mBSSIDs.iterator();
			while (it.hasNext()) 
			{
				bssidArray.put(it.next());
			}
		}

		return bssidArray;
	}
	
	private JSONObject getFPRValue()
	{
		JSONObject obj = new JSONObject();
		try 
		{
			// org.json's put removes the key when the value is null, so a null reason code is
			// simply absent from the JSON.
			obj.put(KEY_REASONCODE, getAttribute(KEY_REASONCODE));
								
			JSONArray bssidArray = getBssidValue();
			if(bssidArray != null){
					obj.put(KEY_BSSIDs, bssidArray);
			}
			
			String latStr = getAttribute(KEY_LAT);
			String lonStr = getAttribute(KEY_LON);
			// Loc is added when either latitude or longitude has text. Any of its three values
			// that is null is left out by put.
			if ((!StringUtil.isNullOrEmpty(latStr)) || (!StringUtil.isNullOrEmpty(lonStr))) {
				obj.put(KEY_LOC, getLocationValue());
			}

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return obj;
	}
	
	
	private JSONObject getLocationValue() {
		JSONObject obj = new JSONObject();
		try {
		
			obj.put(KEY_LAT, getAttribute(KEY_LAT));
			obj.put(KEY_LON, getAttribute(KEY_LON));
			obj.put(KEY_SOURCE, getAttribute(KEY_SOURCE));
		
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return obj;
	}
	
	/**
	 * The header and footer bracket the diag elements read from the send file, so the upload forms
	 * a single XML document.
	 */
	public String getXMLHeader() {
		return "<sqmList>";
	}
	
	public String getXMLFooter() {
		return "</sqmList>";
	}

	@Override
	public String getRecType() {
		return mRecType;
	}

	@Override
	public void setRecType(String recType) {
		mRecType = recType;
		
	}

	@Override
	public String getSubRecType() {
		return mRecSubType;
	}

	@Override
	public void setSubRecType(String subRecType) {
		mRecSubType = subRecType;
	}
}
