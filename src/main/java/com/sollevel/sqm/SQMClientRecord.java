package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.StringUtil;

import java.io.File;

/**
 * The SQMClientRecord records the client related diagnostic information.
 * There is at most one client record; it is written to sqm_client.xml under
 * a custom tag <clientList>, which contains ONE <client></client> element.
 */
class SQMClientRecord extends SQMHashtable implements SQMRecord {

	public static final String CLIENT_ID = "clientId";

	/**
	 * The ClientRecord in sqm is client_diag fields: {@link #CLIENT_ID},
	 * {@link #CLIENT_ID_TIME_STAMP}, {@link #COMPANY_ID}, {@link #INSTALL_ID},
	 * {@link #HOST_LOCALE}, {@link #HOST_OS},{@link #HOST_OS_VERSION},
	 * {@link #PRODUCT_INFO}, {@link #PRODUCT_COMPONENTS}, {@link #PROFILES_LIST},
	 * {@link #NETWORK_DIRECTORY_LIST}, {@link #HOST_DEVICE_TYPE}
	 */

	public static final String COMPANY_ID = "companyId";

	public static final String INSTALL_ID = "installid";

	public static final String PRODUCT_INFO = "product";

	public static final String PRODUCT_COMPONENTS = "productcomponents";

	public static final String BINARIES_LIST = "binarieslist";

	public static final String PROFILES_LIST = "profiles";

	public static final String CLIENT_RECORD_TYPE = "client";

	public static final String CLIENT_ID_TIME_STAMP = "timestamp";

	public static final String PROFILE_ID = "profileid";

	public static final String HOST_LOCALE = "locale";

	public static final String HOST_OS = "os";

	public static final String HOST_OS_VERSION = "osVersion";

	public static final String NETWORK_DIRECTORY_LIST = "networkDirectories";

	public static final String HOST_DEVICE_TYPE = "hostDevice";

	private static final String SQMDIR = "SQM";// dir name

	private static final String SQMFILE = "sqm_client.xml";// file name

	private String mRecType;

	private String mRecSubType;

	/**
	 * The sqm_client.xml file is overwritten, not appended to.
	 */
	@Override
	public boolean appendFile() {
		// The file always holds only the latest record. SQMClientHelper reads it back to decide
		// whether a new record must be sent.
		return false;
	}

	/**
	 * Compare the string forms of the records
	 */
	@Override
	public synchronized boolean equals(Object object) {
		// Equality compares the string forms, so two records are equal only when their entries
		// print the same way.
		String obj1 = toString();
		String obj2 = String.valueOf(object);
		return obj1.equals(obj2);
	}

	/**
	 * Get the file name of the client record.
	 * 
	 * @return the file path of the client record file
	 */
	@Override
	public String getFileName(Context context) {
		File sqmConnectionFile = new File(context.getDir(SQMDIR,
				Context.MODE_PRIVATE), SQMFILE);
		return sqmConnectionFile.toString();

	}

	/**
	 * Get the formatted client record in a string:
	 * \<clientList\>\<client\> clientId, companyId, environment, installId,
	 * products, profiles, networkDirectories, hostDevice \</client\>\</clientList\>
	 */
	@Override
	public String getFormattedRecord(Context context) {
		String networkDirectoryXMLStr = "";
		String hostDeviceStr = "";
		String companyID = "";

		// clientId and installId are always written. companyId, networkDirectories and hostDevice
		// are left out when their value is empty.
		String clientID = String.format("<clientId timestamp=\"%s\">%s</clientId>",
						this.getAttribute(CLIENT_ID_TIME_STAMP), this.getAttribute(CLIENT_ID));

		String value = this.getAttribute(COMPANY_ID);
		if (!StringUtil.isNullOrEmpty(value)) {
			companyID = String.format("<companyId>%s</companyId>", value);
		}
		
		String environmentXMLStr = String.format("<environment>%s</environment>",
						this.getEnvironmentString());
		String installID = String.format("<installId>%s</installId>", this.getAttribute(INSTALL_ID));
		
		// See if we have any product or product components fetched
		String productXMLStr = String.format("<products><product>%s %s</product></products>",
								this.getRawAttribute(PRODUCT_INFO), 
								this.getRawAttribute(PRODUCT_COMPONENTS));
		
		String profilesXMLStr = String.format("<profiles>%s</profiles>",this.getRawAttribute(PROFILES_LIST));
		
		// Get Network Prefs details
		value = this.getRawAttribute(NETWORK_DIRECTORY_LIST);
		if (!StringUtil.isNullOrEmpty(value)) {
			networkDirectoryXMLStr = String.format("<networkDirectories>%s</networkDirectories>",value);
		}

		value = this.getRawAttribute(HOST_DEVICE_TYPE);
		if (!StringUtil.isNullOrEmpty(value)) {
			hostDeviceStr = String.format("<hostDevice>%s</hostDevice>", value);
		}

		// Fields are joined by single spaces, and omitted fields still leave their space. Any
		// change to this layout makes the next record differ from the stored copy, so it gets sent
		// again.
		String clientRecord = String.format(
				"<clientList><client>%s %s %s %s %s %s %s %s</client></clientList>",
				clientID, companyID, environmentXMLStr, installID,
				productXMLStr, profilesXMLStr, networkDirectoryXMLStr, hostDeviceStr);
		
		return clientRecord;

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
		String value = this.getAttribute(xmlAttr);
		if (value != null && value.length() > 0)
			sb.append(String.format("<%s>%s</%s>\n", xmlAttr, value, xmlAttr));
	}

	/**
	 * Get the environment similar string
	 * 
	 * @return environment string
	 */
	private String getEnvironmentString() {
		// Elements always come in the order locale, os, osVersion, each followed by a newline. An
		// empty value adds nothing.
		StringBuffer sb = new StringBuffer(256);

		addAttribute(sb, HOST_LOCALE);
		addAttribute(sb, HOST_OS);
		addAttribute(sb, HOST_OS_VERSION);
		return sb.toString();
	}

	@Override
	public boolean containsAttribute(String key) {
		return this.containsKey(key);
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

	@Override
	public String getAtrributeValue(String attribute) {
		return get(attribute);
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

}
