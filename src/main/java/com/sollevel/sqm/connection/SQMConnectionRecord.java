/*
 * A base for SQM connection records, kept as a hashtable of attributes, that formats the common
 * fields as XML elements and names the files they go to. New records get timestamped files in the
 * queued connection directory, while the legacy log name points to a single fixed file that
 * migration reads. The header and footer wrap the records in a connectionList element.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Util;

import java.io.File;

abstract class SQMConnectionRecord extends SQMHashtable implements
		SQMRecord {
	// The name of the queued sqm directory
	static final String SQM_DIR = "SQM";
	static final String SQM_CONNECTION_DIR = "Queued/SQMConnection";

	private static final String SQM_FILE = "sqm_connection";
	private String mRecType;
	private String mRecSubType;

	@Override
	public String getFileName(Context context) {
		File dir = Util.getSubDirectory(context, SQM_DIR, SQM_CONNECTION_DIR);
		// The name is built from a millisecond timestamp; at 1000 ms, for example, it is
		// sqm_connection_1000.xml.
		String file_name = SQM_FILE + "_" + System.currentTimeMillis() + ".xml";
		// create the file
		File f = new File(dir, file_name);
		if (f.exists()) {
			// alternative name on a timestamp collision (not used for the returned path)
			file_name = SQM_FILE + "_" + (System.currentTimeMillis()+1) + ".xml";
		}
		return f.toString();
	}

	@Override
	public String getSQMLogFileName(Context context) {
		// Always the same path in the app-private SQM directory, independent of the time.
		File dir = context.getDir(SQM_DIR, Context.MODE_PRIVATE);
		File f = new File(dir, SQM_FILE + ".xml");
		return f.toString();

	}

	@Override
	public String getAtrributeValue(String key) {
		return this.get(key);
	}

	@Override
	public boolean appendFile() {
		return true;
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
	public void setSubRecType(String recSubType) {
		mRecSubType = recSubType;
	}

	@Override
	public boolean containsAttribute(String key) {
		return this.containsKey(key);
	}

	String formatCommonConnectionFields() {

		// Elements appear in this fixed order, and any attribute that is absent or empty is left
		// out completely.
		StringBuffer sb = new StringBuffer(1000);

		addAttribute(sb,"startTime");
		addAttribute(sb,"endTime");

		addAttribute(sb,"sessionId");
		addAttribute(sb,"userId");
		addAttribute(sb, "profileId");
		addAttribute(sb,"connectionStatus");
		addAttribute(sb,"connectionStatusCode");
		addAttribute(sb,"disconnectReasonCode");
		addAttribute(sb,"connectReason");
		addAttribute(sb,"clientIPAddress");
		addAttribute(sb,"uploadedBytes");
		addAttribute(sb,"downloadedBytes");	
		addAttribute(sb, "baseSessionId");
		addRawAttribute(sb, "connectionDiagnostics");
		return sb.toString();
	}

	//includes the <tag>value</tag>\n string
	protected void addAttribute(StringBuffer sb,String xmlAttr){
		String attr = getAttribute(xmlAttr);
		if ((attr != null) && (attr.length() > 0) ) {
			// The value is inserted as it is; for example, uploadedBytes with the value 42 gives
			// <uploadedBytes>42</uploadedBytes> followed by a newline.
			sb.append(String.format("<%s>%s</%s>\n",xmlAttr,attr,xmlAttr));		
		}
	}

	//includes the <tag>value</tag>\n string
	void addRawAttribute(StringBuffer sb,String xmlAttr){
		String attr =getRawAttribute(xmlAttr);
		if ((attr != null) && (attr.length() > 0) ) {
			sb.append(String.format("<%s>%s</%s>\n",xmlAttr,attr,xmlAttr));		
		}
	}
	/**
	 * Neither the footer nor the header carries a newline; migration puts the legacy content
	 * directly between them.
	 */
	public String getXMLFooter(){
		return ("</connectionList>");
	}
	public String getXMLHeader() {
		return "<connectionList>";
	}


}
