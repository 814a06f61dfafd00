package com.sollevel.sqm;

import android.content.Context;

import java.io.File;

/**
 * <pre>
 * The SQMAuthCheckRecord records the authentication check diagnostic information.
 * Each authcheck_diag record is appended to the authcheck_diag file. The records
 * are grouped under a custom tag called <sqmList> (see getXMLHeader and getXMLFooter).
 * </pre>
 */
class SQMAuthCheckRecord extends SQMHashtable implements SQMRecord {

	/**
	 * The serialVersionUID is for serialize SQMAuthCheckRecord into disk.
	 * 
	 */
	private static final long serialVersionUID = -4701900485748384416L;

	/**
	 * The AuthCheckRecord in sqm is auth_check_diag fields: {@link #DIAG},
	 * {@link #PAYLOAD}, and {@link #KEY_ACH} {@link #KEY_REASONCODE}
	 * 
	 * \<diag\>\</diag\> \<payload\>\</payload\> \<ach\>\</ach\> \<reasonCode\>\</reasonCode\>
	 * .......
	 */
	public static final String DIAG = "diag";
	
	public static final String PAYLOAD = "payload";
	
	/* the authcheck attributes
	 * 
	 * typical payloadType is "authcheck"
	 * typical version = 2
	 * typical timestamp is payload creation time in milliseconds
	 * typical payloadMsg: <payload..> The message body </payload>
	 */
	public static final String KEY_ACH = "ach";
	
	public static final String KEY_REASONCODE = "reasonCode";

	/**
	 * Both record files live in the app-private "SQM" directory that Context.getDir returns.
	 * Context.getDir creates that directory if it does not exist.
	 */
	private static final String SQMDIR = "SQM";

	private static final String SQMFILE = "authcheck_diag.xml";

	private static final String SQMSENDFILE = "sending_authcheck_diag.xml";

    private static final String TYPE = "authcheck";
	
	private String mPayload;

	
	private String mRecType;

	private String mRecSubType;

	public static final String EXTRA_ATT_1 = "extAttr1";

	public static final String EXTRA_ATT_2 = "extAttr2";

	public static final String EXTRA_ATT_3 = "extAttr3";

	public static final String EXTRA_ATT_4 = "extAttr4";

	/**
	 * Get the file name to which the authcheck_diag record is appended.
	 */
	@Override
	public String getFileName(Context context) {
		File sqmACFile = new File(context.getDir(SQMDIR, Context.MODE_PRIVATE),
				SQMFILE);
		return sqmACFile.toString();
	}

	/**
	 * The file which contains the authcheck records for sending SQM from client
	 */
	public String getSendFileName(Context context) {
		File sqmACSendFile = new File(context.getDir(SQMDIR,
				Context.MODE_PRIVATE), SQMSENDFILE);
		return sqmACSendFile.toString();
	}

	/**
	 * Add the attribute value for the XML attribute
	 * 
	 * @param sb
	 *            - StringBuffer to add the attribute value
	 * @param xmlAttr
	 *            - XML attribute which maps to a key in this record
	 */
	protected void addAttribute(StringBuffer sb, String xmlAttr) {
		// A missing or empty value adds no element at all, so an unset extra attribute leaves no
		// empty tag behind.
		String value = this.getAttribute(xmlAttr);
		if (value != null && value.length() > 0)
			sb.append(String.format("<%s>%s</%s>\n", xmlAttr, value, xmlAttr));
	}

	/**
	 * Builds the diag element from the extra attributes and the payload node.
	 */
	public String formatACRecordFields() {

		// With only extAttr1="x" set and payload "p", this returns
		// <diag><extAttr1>x</extAttr1>\n<payload payloadType="authcheck" version="2"
		// timestamp="T"> p </payload></diag>.
		StringBuffer sb = new StringBuffer(1024);

		// The extra attributes always come out in the order 1 to 4, ahead of the payload node.
		addAttribute(sb, EXTRA_ATT_1);
		addAttribute(sb, EXTRA_ATT_2);
		addAttribute(sb, EXTRA_ATT_3);
		addAttribute(sb, EXTRA_ATT_4);

		String acRecord = sb + getPayloadNode();

		return String.format("<%s>%s</%s>", DIAG, acRecord, DIAG);

	}

	String getPayloadNode() { 
		
		// The timestamp is taken each time the record is formatted, so two calls on the same
		// record give different strings. A null payload is written as "null" by String.format.
		String payloadNode = String.format(
				"<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
				TYPE, 2, System.currentTimeMillis(), getPayload());
		return payloadNode;
	}
	
	private String getPayload() {
		return this.mPayload;
		
	}
	
	//Set payload field
	public void setPayload(String authCheckResult) {
		this.mPayload = authCheckResult;
		
	}


	@Override
	public String getFormattedRecord(Context context) {
		return formatACRecordFields();
	}

	@Override
	public boolean appendFile() {
		// Each authcheck record is added to the end of the file rather than replacing it.
		// SQMClientRecord does the opposite.
		return true;
	}

	@Override
	public boolean containsAttribute(String key) {
		return containsKey(key);
	}

	@Override
	public String getAtrributeValue(String attribute) {
		return get(attribute);
	}

	/**
	 * The header and footer wrap the appended diag records in one sqmList element.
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
		return this.mRecSubType;
	}

	@Override
	public void setSubRecType(String subRecType) {
		this.mRecSubType = subRecType;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

}
