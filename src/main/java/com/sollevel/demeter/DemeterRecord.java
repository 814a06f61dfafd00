package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

import java.io.File;

/*
 * This class is the actual file written to the internal storage
 */

class DemeterRecord extends SQMHashtable implements SQMRecord {

	private String mRecordType;
	/**
	 * Per instance, so every record formats the payload passed to its own constructor call.
	 */
	private String mPayload;

	private static final String DEMETERDIR = "Demeter";
	private static final String DEMETERFILE = "demeter_";
	private static final String DEMETER_RECORDSDIR = "Queued/Records";
	private static final String DOUBLE_QUOTES = "\"";
	private static final int DEMETER_PAYLOAD_VERSION = 11;
	private static final int DEMETER_XML_VERSION = 1;
	/**
	 * Static: setTestMode changes the dbsave value written into the payload header of every record
	 * formatted afterwards.
	 */
	private static boolean mIsTestMode = false;

	private static final long serialVersionUID = -3021727004329971347L;

	public DemeterRecord(String payload) {
		mPayload = payload;
	}

	@Override
	public String getFormattedRecord(Context ctx) {
		return formatDemeterRecordFields();

	}

	@Override
	public String getFileName(Context ctx) {
		File demeterRecordDir = Util.getSubDirectory(ctx, DEMETERDIR,
				DEMETER_RECORDSDIR);
        
        // file name carries the current time in milliseconds
		String fileNameStr = DEMETERFILE + mRecordType + "_"
				+ System.currentTimeMillis() + ".xml";
		File demeterRecordFile = new File(demeterRecordDir, fileNameStr);
		while (demeterRecordFile.exists() == true) {
			fileNameStr = DEMETERFILE + mRecordType + "_"
					+ System.currentTimeMillis() + ".xml";
			demeterRecordFile = new File(demeterRecordDir, fileNameStr);
		}
		return demeterRecordFile.toString();
	}

	@Override
	public String getSQMLogFileName(Context ctx) {
		// Unlike getFileName, this name has no timestamp, so it is one fixed file per record type
		// in the app-private Demeter directory.
		File demeterDir = ctx.getDir(DEMETERDIR, Context.MODE_PRIVATE);
		File demeterRecordFile = new File(demeterDir, DEMETERFILE + mRecordType
				+ ".xml");

		return demeterRecordFile.toString();
	}

	@Override
	public String getAtrributeValue(String attrName) {
		return getAttribute(attrName);
	}

	@Override
	public boolean appendFile() {

		return true;
	}

	@Override
	public String getRecType() {
		return mRecordType;
	}

	@Override
	public void setRecType(String recType) {

		this.mRecordType = recType;

	}

	@Override
	public String getSubRecType() {

		return null;
	}

	@Override
	public void setSubRecType(String subRecType) {

	}

	@Override
	public boolean containsAttribute(String attrName) {

		return containsKey(attrName);
	}

	/*
	 * formatDemeterRecordFields
	 * 
	 * This function formats an SQM object which is a hashtable with extattr's
	 * and common attrs into standard xml format.
	 */
	public String formatDemeterRecordFields() {

		String retBuffer = null;
		StringBuffer buffer = new StringBuffer(1024);
		String sRec = null;

		try {
            //append extAttr1
			addAttribute(buffer, "extAttr1");
            //append extAttr2
			addAttribute(buffer, "extAttr2");
            //append extAttr3
			addAttribute(buffer, "extAttr3");
            //append extAttr4
			addAttribute(buffer, "extAttr4");
			
			//append timestamp,dbSave and payloadVersion
			long timestamp = System.currentTimeMillis();
			// Example header: <payload payloadType="demeter" version="11"
			// timestamp="1700000000000" dbsave="false">.
			String payloadHeader = "<payload payloadType=" + DOUBLE_QUOTES
					+ "demeter" + DOUBLE_QUOTES + " version="
					+ DOUBLE_QUOTES + DEMETER_PAYLOAD_VERSION + DOUBLE_QUOTES
					+ " timestamp=" + DOUBLE_QUOTES + timestamp
					+ DOUBLE_QUOTES + " dbsave="+ DOUBLE_QUOTES +  Boolean.toString(mIsTestMode) + DOUBLE_QUOTES +">";
			String payloadFooter = "</payload>";

			// The extended attribute elements come before the payload element, and all of it is
			// later wrapped inside diag.
			sRec = buffer + payloadHeader + mPayload + payloadFooter;

            //append xml version
			String diagHeader = "<" + "diag version=" + DOUBLE_QUOTES + DEMETER_XML_VERSION
					+ DOUBLE_QUOTES + ">";
			String diagFooter = "</diag>";

			// Resulting shape: <diag version="1"><extAttr1>…</extAttr1>\n<payload
			// …>…</payload></diag>.
			retBuffer = diagHeader + sRec + diagFooter;
			
			Log.i("DemeterRecord", new Object[] { retBuffer });

		} catch (Exception e) {
			Log.e("DemeterRecord", e.getMessage());
		}

		// Null if any step above threw; the exception is only logged.
		return retBuffer;

	}

	/**
	 * This function adds attribute to the string buffer. When
	 * no value is specified the attribute is not added to the buffer
	 * 
	 * @param sb
	 *            String buffer to append attribute value to
	 * @param name
	 *            Name of the XML attribute
	 */
	protected void addAttribute(StringBuffer sb, String name) {
		String value = getAttribute(name);

		// Null or empty values write no element at all, so an unset extAttr is simply absent from
		// the XML.
		if (value != null && value.length() > 0)
			sb.append(String.format("<%s>%s</%s>\n", name, value, name));
	}
	
	static public void setTestMode(boolean isTestMode) {
		mIsTestMode = isTestMode;
	}
}
