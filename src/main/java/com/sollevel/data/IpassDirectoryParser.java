/*
 * Parses a network directory XML stream and writes one row per WifiEntryPoint through
 * WifiNetworkHelper, with one transaction for each readXML call. The base class drives the pull
 * parser and hands each event to processXml. Start tags reset per-entry state or capture
 * attributes, and end tags go to collectRecData, which matches the current tag path against the
 * path arrays. Each AuthProcedure block becomes an EapConfig cached under its Name, and when a
 * WifiEntryPoint closes, its AuthenticationMethod text selects a cached config whose EAP settings
 * and CA key fill the inserted row. Because lookup happens at the entry's end tag, a procedure
 * must close before any entry that uses it, and the cache and priority counter carry over between
 * readXML calls.
 */
package com.sollevel.data;

import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.data.eap.CertificateUtil;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * This class is responsible for parsing the network directory
 */
public class IpassDirectoryParser extends XmlConfig
{
    private static final String TAG = "OM.DirectoryParser";
    private static final String SSID = "ssid";
    /**
     * Element names as they appear in the directory XML; the path arrays below are built from
     * them.
     */
    private final String NETWORK_DIRECTORY = "NetworkDirectory";
    private final String WIFI_ENTRY_POINT = "WifiEntryPoint";
    private final String BROADCAST = "Broadcast";
    private final String SECURITY = "Security";
    private final String KEYVALUE = "KeyValue";
    private final String PREFIX = "Prefix";
    private final String SUFFIX = "Suffix";
    private final String AUTHENTICATION_METHOD = "AuthenticationMethod";
    private final String LOCAL_CONTENT_URL = "LocalContentURL";
    private final String POST_CONNECT_URL = "PostConnectURL";
    private final String USE_GATEWAY_RETURNED_URL = "UseGatewayReturnedURL";
    private final String AUTH_PROCEDURE_LIST = "AuthProcedureList";
    private final String AUTH_PROCEDURE = "AuthProcedure";
    private final String NAME = "Name";
    private final String PROTOCOL = "Protocol";
    private final String AUTH_MODE = "AuthMode";
    private final String USER = "User";
    private final String CREDENTIAL_SOURCE = "CredentialSource";
    private final String ACCOUNT = "Account";
    private final String OUTER_TUNNEL = "OuterTunnel";
    private final String INNER_TUNNEL = "InnerTunnel";
    private final String DEFINED_CREDENTIAL_SOURCE = "DefinedCredentialSource";
    private final String FORMAT = "Format";
    private final String SERVER_CERTIFICATE = "ServerCertificate";
    private final String VALIDATE_CERTIFICATE = "ValidateCertificate";
    private final String TRUSTED_CA_LIST = "TrustedCAList";
    private final String SERVER_NAME_LIST = "ServerNameList";
    /**
     * Compared ignoring case against the ValidateCertificate attribute, and used as the default
     * Broadcast value.
     */
    private final String TRUE = "true";
    private final String CA = "CA";
    private final String INPR = "INPR";
    private final String SUPPORTED_PREFIX_LIST = "SupportedPrefixList";
    private final String SUPPORTED_PREFIX = "SupportedPrefix";
    private final String SUPPORTED_SUFFIX_LIST = "SupportedSuffixList";
    private final String SUPPORTED_SUFFIX = "SupportedSuffix";
    private final String COMMON_RATE_SELECTOR = "CommonRateSelector";
    private final String ISEEL_ENABLED = "ISEELEnabled";
    private final String SSID_MATCH_REGEX = "SSIDMatchRegExp";
    private final String WILDCARD_PATTERN = "WildCardPattern";
    private final String USER_SPECIFIED = "UserSpecified";

    /**
     * Each path lists element names from the document root down to one element, and is passed to
     * isCurrentPath to decide which element just opened or closed.
     */
    private final String[] WIFI_ENTRY_POINT_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT };
    private final String[] BROADCAST_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, BROADCAST };
    private final String[] SECURITY_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SECURITY };
    private final String[] AUTHENTICATION_METHOD_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, AUTHENTICATION_METHOD };
    private final String[] PREFIX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, PREFIX };
    private final String[] SUFFIX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SUFFIX };
    private final String[] KEY_VALUE_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, KEYVALUE };
    private final String[] INPR_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, INPR };
    /**
     * PostConnectURL has no field of its own; only its two child elements are read.
     */
    private final String[] USE_GATEWAY_RETURNED_URL_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, POST_CONNECT_URL, USE_GATEWAY_RETURNED_URL };
    private final String[] LOCAL_CONTENT_URL_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, POST_CONNECT_URL, LOCAL_CONTENT_URL };
    /**
     * An SSIDMatchRegExp start tag marks the entry as wildcard; its WildCardPattern children
     * supply the patterns.
     */
    private final String[] SSID_MATCH_REGEX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SSID_MATCH_REGEX };
    private final String[] WILDCARD_PATTERN_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SSID_MATCH_REGEX, WILDCARD_PATTERN };

    /**
     * The Name attribute on this element becomes the key under which the finished EapConfig is
     * cached.
     */
    private final String[] AUTH_PROCEDURE_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE };
    // the null element matches the protocol tag, whatever its name
    private final String[] PROTOCOL_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null };

    /**
     * These paths run through the protocol's own element in the null slot, so they apply whatever
     * the protocol is called.
     */
    private final String[] ACCOUNT_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER,
            CREDENTIAL_SOURCE, ACCOUNT };
    private final String[] OUTER_TUNNEL_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER,
            OUTER_TUNNEL, DEFINED_CREDENTIAL_SOURCE, FORMAT };
    private final String[] OUTER_TUNNEL_PATH_USER_SPECIFIED =
    { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER, OUTER_TUNNEL, USER_SPECIFIED };
    private final String[] INNER_TUNNEL_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER,
            INNER_TUNNEL, DEFINED_CREDENTIAL_SOURCE, FORMAT };
    private final String[] SERVER_CERTIFICATE_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null,
            SERVER_CERTIFICATE };
    private final String[] CA_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, SERVER_CERTIFICATE,
            TRUSTED_CA_LIST, CA };
    /**
     * The literal "Name" is the same text as NAME; each match adds one server name.
     */
    private final String[] SERVERNAME_LIST_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, SERVER_CERTIFICATE,
            SERVER_NAME_LIST, "Name" };

    /**
     * Each matching element adds one item to a comma-separated list for the current entry.
     */
    private final String[] SUPPORTED_PREFIX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SUPPORTED_PREFIX_LIST, SUPPORTED_PREFIX };
    private final String[] SUPPORTED_SUFFIX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SUPPORTED_SUFFIX_LIST, SUPPORTED_SUFFIX };
    private final String[] COMMON_RATE_SELECTOR_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, COMMON_RATE_SELECTOR };
    private final String[] ISEEL_ENABLED_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, ISEEL_ENABLED };

    /**
     * Per-entry values, reset when a WifiEntryPoint start tag is seen and inserted when it closes.
     */
    private String mPrefix = null;
    private String mSuffix = null;
    private String mSSID = null;
    private String mKeyValue = null;
    private String mSecMode = null;
    private String mAuthMethod = null;
    private String mUseGatewayReturnedURL = null;
    private String mLocalContentURL = null;
    private String mBroadcast = TRUE; // if <Broadcast> tag not found then it is true by default

    /**
     * Name attribute of the AuthProcedure being read; not cleared at its end tag but overwritten
     * when the next one opens.
     */
    private String mAuthProcedure;
    private String mProtocol;
    private OuterTunnelFormat mOuterTunnelFormat;
    private InnerTunnelFormat mInnerTunnelFormat;
    // serverNames and trustedCAs may contain multiple entries. We weave them
    // into a single string each
    private String mServerNames;
    private String mTrustedCAs;
    /**
     * Set only for a CA name whose file exists under mCertificatePath; when several exist, the
     * last one wins.
     */
    private String mCaFilename;
    /**
     * Raw ValidateCertificate attribute text, null when the attribute is absent.
     */
    private String mValidateServerCert;
    private String mAccount;
    private String mINPR = null;

    private boolean mIsWildCard = false;
    private List<String> mWildCardPattern;

    /**
     * Counts readXML calls on this instance, so rows from the first file get priority 1 and rows
     * from the second get 2.
     */
    private int mPriority = 0;
    /**
     * Rows inserted during the current readXML call, logged once parsing succeeds.
     */
    private int mRecCount = 0;

    /**
     * Passed unchanged to every insert.
     */
    private String mDirectoryId = null;

    private WifiNetworkHelper mWifiNetworkHelper;
    private String mCertificatePath = null;

    /**
     * Keyed by AuthProcedure Name, so a later procedure with the same name replaces the earlier
     * one. It is never cleared, so procedures from one file stay visible to entries parsed by
     * later readXML calls.
     */
    private HashMap<String, IpassNwRecord.EapConfig> mEapCache = new HashMap<String, IpassNwRecord.EapConfig>();

    /**
     * Both lists start empty and gain a leading comma per item; trimStart strips the leading
     * commas before insert.
     */
    private String mSupportedPrefixList = "";
    private String mSupportedSuffixList = "";
    private String mCommonRateSelector = null;
    private String mISEELEnabled = null;

    /**
     * Joins multiple server names or trusted CA names into one string.
     */
    private char CHAR_PIPE_DELIM = '|';

    public IpassDirectoryParser(WifiNetworkHelper whDbHelper)
    {
        // Must be non-null, since readXML opens a transaction on it and every record is inserted
        // through it.
        mWifiNetworkHelper = whDbHelper;
    }

    /**
     * Sets the Directory id. This whole string will be passed in the WifiNetworkHelper
     */

    public void setDirectoryID(final String did)
    {
        // Stored with every row inserted afterwards.
        mDirectoryId = did;
    }

    /**
     * Sets the Certificate path. This is used in reading certs by filename
     *
     * @param cpath
     *            - undertermined length string, examples are like the following, however it can be more than one level depth. 1.
     *            /data/data/com.sollevel.conndemo/certs 2. /mnt/sdcard/output/certs 3. /mnt/sdcard/certs It is an absolute path name (should not end with
     *            "/")
     */
    public void setCertificatePath(final String cpath)
    {
        // CA file names are joined to this with a slash. Set it before parsing, or lookups use a
        // path that begins with the text null.
        mCertificatePath = cpath;
    }

    @Override
    public void readXML(final InputStream xmlData) throws IOException
    {
        // Raised before parsing, so every row of this stream shares the new priority even if
        // parsing later fails.
        mPriority++; // increment everytime we start parsing a new file
        mRecCount = 0;
        try
        {
            // Every insert made while parsing this stream falls between beginTransaction and
            // endTransaction.
            mWifiNetworkHelper.beginTransaction();
            super.readXML(xmlData);
            // Reached only when super.readXML returns without throwing.
            mWifiNetworkHelper.setTransactionSuccessful();
        }
        catch (IOException ex)
        {
            // Stops moving further; throws the exception to the caller
            Log.e(TAG, ex.getMessage());
            throw ex;
        }
        catch (Exception ae)
        {
            // Any other failure is logged and passed to the caller as an IOException.
            // setTransactionSuccessful is skipped and endTransaction still runs.
            Log.e(TAG, ae.getMessage());
            throw new IOException(ae.getMessage());
        }
        finally
        {
            // Runs on success and failure alike; on failure setTransactionSuccessful has been
            // skipped.
            mWifiNetworkHelper.endTransaction();
        }
        // Logged only after success, since both catch blocks rethrow.
        Log.i(TAG, String.format("loaded %d records", mRecCount));
    }

    void collectRecData(XmlPullParser xpp) throws IOException
    {// it is closing tag
        // Only end tags reach here, from processXml; a tag with a null name is ignored.
        if (xpp.getName() != null)
        {

            // AuthProcedure closes after all its children, so the protocol, tunnel, certificate
            // and account fields are complete at this point.
            if (isCurrentPath(AUTH_PROCEDURE_PATH))
            {

                boolean validateCertificate = false;
                // Only the text true, in any case, turns validation on; a missing attribute leaves
                // it off.
                if (mValidateServerCert != null && mValidateServerCert.equalsIgnoreCase(TRUE))
                {
                    validateCertificate = true;
                }

                IpassNwRecord.EapConfig eapCfg = new IpassNwRecord.EapConfig(mAccount, mProtocol, mAuthProcedure, mInnerTunnelFormat, mOuterTunnelFormat,
                        mServerNames, mTrustedCAs, mCaFilename, validateCertificate);

                // Requested validation stays on only if CertificateUtil reports the trusted CA
                // list as present; otherwise the config is cached with validation off.
                if (validateCertificate)
                {
                    boolean isCertInstalled = CertificateUtil.isCertExist(eapCfg.getTrustedCAList());
                    eapCfg.setValidateServerCertificate(isCertInstalled);
                }

                mEapCache.put(mAuthProcedure, eapCfg);

                // reset all these fields
                mProtocol = null;
                // Cleared so the next AuthProcedure does not inherit these values.
                mInnerTunnelFormat = null;
                mOuterTunnelFormat = null;
                mCaFilename = null;
                mServerNames = null;
                mTrustedCAs = null;
                mValidateServerCert = null;
                mAccount = null;
            }
            else if (isCurrentPath(OUTER_TUNNEL_PATH))
            {
                // A defined credential source: the Format text becomes the outer tunnel format.
                mOuterTunnelFormat = new OuterTunnelFormat(CredentialType.DEFINED_SOURCE, getText());
            }
            else if (isCurrentPath(OUTER_TUNNEL_PATH_USER_SPECIFIED))
            {
                // A UserSpecified outer tunnel, with that element's text as its value.
                mOuterTunnelFormat = new OuterTunnelFormat(CredentialType.USER_SPECIFIED, getText());
            }
            else if (isCurrentPath(INNER_TUNNEL_PATH))
            {
                mInnerTunnelFormat = new InnerTunnelFormat(getText());
            }
            else if (isCurrentPath(CA_PATH))
            {
                String caCertFileName = getText();

                // The CA text is first tried as a file name under mCertificatePath.
                File certFile = new File(mCertificatePath + "/" + caCertFileName);

                if (certFile != null && certFile.exists())
                {
                    mCaFilename = caCertFileName;
                }
                else // no such file: keep it as a trusted CA name
                {
                    // Names without a matching file are joined with '|'; if RootA and then RootB
                    // are both missing, the result is RootA|RootB.
                    if (mTrustedCAs == null)
                    {
                        mTrustedCAs = caCertFileName;
                    }
                    else
                    {
                        mTrustedCAs = new StringBuffer(mTrustedCAs).append(CHAR_PIPE_DELIM).append(caCertFileName).toString();
                    }
                }
            }
            else if (isCurrentPath(ACCOUNT_PATH))
            {
                mAccount = getText();
            }
            else if (isCurrentPath(PROTOCOL_PATH))
            {
                // The protocol is the child element's name, not its text, which is why this path
                // has a null slot.
                mProtocol = xpp.getName();
            }
            else if (isCurrentPath(PREFIX_PATH))
            {
                mPrefix = getText();
            }
            else if (isCurrentPath(SUFFIX_PATH))
            {
                mSuffix = getText();
            }
            else if (isCurrentPath(KEY_VALUE_PATH))
            {
                mKeyValue = getText();
            }
            else if (isCurrentPath(SECURITY_PATH))
            {
                mSecMode = getText();
            }
            else if (isCurrentPath(AUTHENTICATION_METHOD_PATH))
            {
                mAuthMethod = getText();
            }
            else if (isCurrentPath(LOCAL_CONTENT_URL_PATH))
            {
                mLocalContentURL = getText();
            }
            else if (isCurrentPath(USE_GATEWAY_RETURNED_URL_PATH))
            {
                mUseGatewayReturnedURL = getText();
            }
            else if (isCurrentPath(INPR_PATH))
            {
                mINPR = getText();
            }
            else if (isCurrentPath(SUPPORTED_PREFIX_PATH))
            {
                // Each item adds a leading comma: items a then b give ",a,b", which becomes "a,b"
                // when the entry closes.
                mSupportedPrefixList = mSupportedPrefixList + "," + getText();
            }
            else if (isCurrentPath(SUPPORTED_SUFFIX_PATH))
            {
                mSupportedSuffixList = mSupportedSuffixList + "," + getText();
            }
            else if (isCurrentPath(COMMON_RATE_SELECTOR_PATH))
            {
                mCommonRateSelector = getText();
            }
            else if (isCurrentPath(WILDCARD_PATTERN_PATH))
            {
                String wildCardString = getText();
                // Null or empty texts are skipped; the list was created when SSIDMatchRegExp
                // opened.
                if (!StringUtil.isNullOrEmpty(wildCardString))
                {
                    mWildCardPattern.add(wildCardString.trim());
                }
            }
            else if (isCurrentPath(ISEEL_ENABLED_PATH))
            {
                mISEELEnabled = getText();
                // Surrounding whitespace is removed before the value is stored.
                mISEELEnabled = mISEELEnabled.trim();
            }
            else if (isCurrentPath(SERVERNAME_LIST_PATH))
            {
                String serverName = getText();

                // The first name is stored as is; later ones are appended after a '|'.
                if (mServerNames == null)
                {
                    mServerNames = serverName;
                }
                else
                {
                    mServerNames = new StringBuffer(mServerNames).append(CHAR_PIPE_DELIM).append(serverName).toString();
                }
            }
            else if (isCurrentPath(BROADCAST_PATH))
            {
                // Replaces the default true with the element text as given.
                mBroadcast = getText();
            }
            else if (isCurrentPath(WIFI_ENTRY_POINT_PATH))
            {
                // certStr stays empty unless a CA key is loaded below.
                String certStr = "";
                String validateServerCert = null;
                String account = null;
                // Checking if any AuthProcedure defined at top of this wifi Entry Point
                IpassNwRecord.EapConfig eapConfig = mEapCache.get(mAuthMethod);
                boolean invalidCertfileName = false;
                CertKey key = null;
                // When AuthenticationMethod names a cached procedure, its EAP settings replace the
                // entry's own fields, including mAuthMethod itself. Without a match,
                // validateServerCert and account stay null and certStr stays empty.
                if (eapConfig != null)
                {

                    mAuthMethod = eapConfig.getAuthenticationMethod();
                    mProtocol = eapConfig.getProtocol();

                    mInnerTunnelFormat = eapConfig.getInnerTunnelFormat();
                    mOuterTunnelFormat = eapConfig.getOuterTunnelFormat();
                    mTrustedCAs = eapConfig.getConcatenatedTrustedCAs();
                    mServerNames = eapConfig.getConcatenatedServerNames();

                    if (eapConfig.getIsValidateServerCertificate())
                    {
                        validateServerCert = TRUE;
                    }
                    else
                    {
                        validateServerCert = "false";
                    }
                    account = eapConfig.getAccount();
                    if (eapConfig.getIsValidateServerCertificate())
                    {
                        String caFilename = eapConfig.getCaFileName();
                        if (!StringUtil.isNullOrEmpty(caFilename))
                        {
                            // A key is loaded only when the cached config validates the server and
                            // names a CA file that existed when the procedure was parsed.
                            try
                            {
                                key = CertificateManager.getKey(new File(mCertificatePath + "/" + caFilename));
                            }
                            catch (IOException ioe)
                            {
                                // An unreadable certificate file is logged and this entry is
                                // not inserted.
                                Log.i(TAG, "IOException found: " + ioe.getMessage());
                                invalidCertfileName = true;
                                // Returning skips the insert and mRecCount for this entry only;
                                // parsing continues with the next element.
                                return;
                            }

                            if (!invalidCertfileName)
                            {
                                // A null key aborts the whole stream: the IOException reaches
                                // readXML, which rethrows it without marking the transaction
                                // successful.
                                if (key == null)
                                {
                                    String message = "certificate " + caFilename + " not found";
                                    throw new IOException(message);
                                }
                                // The key's canonical string is what gets stored as the entry's
                                // certificate.
                                certStr = key.toCanonicalString();
                            }
                        }
                    }
                }
                // Removes the leading commas added as each item was appended; an entry with no
                // items keeps an empty string.
                mSupportedPrefixList = trimStart(mSupportedPrefixList, ',');
                mSupportedSuffixList = trimStart(mSupportedSuffixList, ',');

                String innerTunnelFormat = null;
                String outerTunnelFormat = null;
                String outerTunnelCredentialSourceType = null;
                // Both tunnel formats are optional; an absent one is inserted as null, along with
                // its credential type.
                if (mInnerTunnelFormat != null)
                {
                    innerTunnelFormat = mInnerTunnelFormat.getValue();
                }
                if (mOuterTunnelFormat != null)
                {
                    outerTunnelFormat = mOuterTunnelFormat.getValue();
                    outerTunnelCredentialSourceType = mOuterTunnelFormat.getCredentialType().toString();
                }

                // One row per entry, tagged with this file's priority and the directory ID.
                mWifiNetworkHelper.insert(mPriority, mSSID, mPrefix, mSuffix, mAuthMethod, mSecMode, mKeyValue, mDirectoryId, mProtocol, innerTunnelFormat,
                        outerTunnelFormat, outerTunnelCredentialSourceType, certStr, validateServerCert, mUseGatewayReturnedURL, mLocalContentURL, mINPR,
                        mSupportedPrefixList, mSupportedSuffixList, mCommonRateSelector, mISEELEnabled, mIsWildCard, mWildCardPattern, mBroadcast,
                        mServerNames, mTrustedCAs, account);
                mRecCount++;
            }
        }
    }

    /**
     * Returns val without its leading run of ch: trimStart(",,a,b", ',') gives "a,b", and a string
     * made only of ch gives an empty string.
     */
    private String trimStart(String val, char ch)
    {
        StringBuilder str = new StringBuilder(val);
        int startIndex = 0;

        // startIndex stops at the first character that differs from ch, or at the length if none
        // does.
        for (startIndex = 0; startIndex < str.length(); startIndex++)
        {
            if (str.charAt(startIndex) != ch)
            {
                break;
            }
        }

        return str.substring(startIndex, str.length());
    }

    /**
     * process the <tag attr="asdfsadf">some string</text> so xpp should have position at <...> at the time this function is called. customized
     * processes could be embedded in collectRecData()
     */
    @Override
    protected boolean processXml(final XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        int eventType = xpp.getEventType();
        int attributes = 0;

        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                // An entry start resets every per-entry field so nothing carries over from the
                // previous entry; mCommonRateSelector defaults to "*" and mBroadcast to true.
                if (xpp.getName().equals(WIFI_ENTRY_POINT))
                {
                    // reset all fields
                    mPrefix = null;
                    mSuffix = null;
                    mKeyValue = null;
                    mSecMode = null;
                    mAuthMethod = null;
                    mProtocol = null;
                    mInnerTunnelFormat = null;
                    mOuterTunnelFormat = null;
                    mTrustedCAs = null;
                    mServerNames = null;
                    mCaFilename = null;
                    mValidateServerCert = null;
                    mUseGatewayReturnedURL = null;
                    mLocalContentURL = null;
                    mINPR = null;
                    mSupportedPrefixList = "";
                    mSupportedSuffixList = "";
                    mCommonRateSelector = "*";
                    mISEELEnabled = null;
                    mIsWildCard = false;
                    mWildCardPattern = null;
                    mBroadcast = TRUE;
                    mAccount = null;
                    attributes = xpp.getAttributeCount();
                    // getAttributeValue returns null when ssid is missing, so mSSID is replaced
                    // for every entry, with null if needed.
                    if (attributes >= 0) // read the 'ssid' attribute
                        mSSID = xpp.getAttributeValue(null, SSID);

                }
                else if (isCurrentPath(AUTH_PROCEDURE_PATH))
                {
                    // Attributes can be read only while the parser is on a start tag, so the name
                    // is captured here rather than at the end tag.
                    mAuthProcedure = xpp.getAttributeValue(null, NAME);

                }
                else if (isCurrentPath(SERVER_CERTIFICATE_PATH))
                {
                    // Captured at the start tag for the same reason, and read when the enclosing
                    // AuthProcedure closes.
                    mValidateServerCert = xpp.getAttributeValue(null, VALIDATE_CERTIFICATE);

                }
                else if (isCurrentPath(SSID_MATCH_REGEX_PATH))
                {
                    // Starts a new pattern list, so only patterns from this SSIDMatchRegExp are
                    // kept.
                    mIsWildCard = true;
                    mWildCardPattern = new ArrayList<String>();
                    // when we encounter the wildcard we create a decision on the SSID handling later
                }

                break;
            case XmlPullParser.END_TAG:
                // End tags drive all text capture and the record insert.
                collectRecData(xpp);
                break;
            default:
                break;
        }
        // Returns true for every event.
        return true;
    }

}
