/*
 * Reads a profile configuration XML document into endpoint URL strings, one per child element of
 * the ProfileConfig root, and exposes each through a getter. XmlConfig drives the parse and calls
 * processXml for parser events. This class acts only on end tags: it checks the current element
 * path against its two-name path arrays and stores that element's text from getText. A getter
 * returns null for any element the document lacks, or before parsing has reached it.
 */
package com.sollevel.data;

import com.sollevel.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Package-private, so only code in com.sollevel.data can create or read it.
 */
class ProfileConfig extends XmlConfig
{
	/**
	 * Log tag used when processXml reports a parser exception.
	 */
	private static final String TAG = "OM.ProfileConfig";
	/**
	 * Root element name shared by every path array below. These name fields must stay declared
	 * above the arrays: Java runs instance field initializers in textual order, so an array built
	 * before its names are assigned would hold null.
	 */
	private String PROFILE_CONFIG = "ProfileConfig";
	private String PROFILE_FINDER_URL = "ProfileFinderURL";
	private String GCM_REGISTRATION_URL = "PushRegistrationURL";
	private String GCM_ACKNOWLEDGMENT_URL = "PushAcknowledgmentURL";
	private String BLACK_LIST_URL = "BlackListURL";
	private String WHITE_LIST_URL = "WhiteListURL";
	private String LOGIN_URL = "LoginURL";
	private String UPDATE_URL = "UpdateURL";
	private String ACTIVATION_CONFIRMATION = "ActivationConfirmationURL";
	private String AUTHORIZATION_URL = "UserAuthorizationURL";
	private String SQM_CLIENT = "SQMClientURL";
	private String SQM_CONNECTION_QUALITY_URL = "SQMConnectionQualityURL";
	private String SQM_POSIBLE_FP = "SQMFalsePositiveURL";
	private String ACTIVATION_SERVER_URL = "ActivationServerURL";
	private String CREDENTIALS_CHECK_URL = "CredentialsCheck";
	private String DYNAMIC_CODE_VALIDATION_URL = "DynamicCodeValidationURL";
	private String CFC_REGISTRATION_CHECK_URL = "CfcRegistrationCheckURL";
	private String ACA_MIGRATION_URL = "ACAMigrationURL";
	private String ACA_CRED_REISSUE_URL = "ACACredReissueURL";
	private String ISEEL_VERIFICATION_URL = "ISEELVerificationURL";
	private String TOKEN_VALIDATION_URL = "TokenValidationURL";
	private String DIALERID_URL = "DialerIdURL";
	private String DSREGISTRATION_URL = "DSRegistrationURL";
	private String KRONOS_REST_APQUERY_API = "KronosRestAPQueryAPI";
	private String KRONOS_REST_KEYEXCHANGE_API = "KronosKeyExchangeURL";
	private String SDK_ACTIVATION_SERVER_URL = "SDKActivationServerURL";
	private String SDK_VOUCHER_ACTIVATION_SERVER_URL = "SDKVoucherActivationURL";
	private String LOG_ANALYSIS_URL = "LogServiceURL";
	
	/**
	 * Each path pairs the root name with one child element name and is passed to isCurrentPath to
	 * recognise that element when its end tag is reached.
	 */
	private String[] PROFILE_FINDER_PATH = {PROFILE_CONFIG, PROFILE_FINDER_URL};
	private String[] GCM_REGISTRATION_PATH = {PROFILE_CONFIG, GCM_REGISTRATION_URL};
	private String[] GCM_ACKNOWLEDGMENT_PATH = {PROFILE_CONFIG, GCM_ACKNOWLEDGMENT_URL};
	private String[] BLACK_LIST_URL_PATH = {PROFILE_CONFIG, BLACK_LIST_URL};
	private String[] WHITE_LIST_URL_PATH = {PROFILE_CONFIG, WHITE_LIST_URL};
	private String[] LOGIN_URL_PATH = {PROFILE_CONFIG, LOGIN_URL};
	private String[] UPDATE_URL_PATH = {PROFILE_CONFIG, UPDATE_URL};
	private String[] ACTIVATION_CONFIRMATION_PATH = {PROFILE_CONFIG, ACTIVATION_CONFIRMATION};
	private String[] AUTHORIZATION_URL_PATH = {PROFILE_CONFIG, AUTHORIZATION_URL};
	private String[] SQM_CLIENT_PATH = {PROFILE_CONFIG, SQM_CLIENT};
	private String[] ACTIVATION_SERVER_PATH = {PROFILE_CONFIG, ACTIVATION_SERVER_URL};
	private String[] CREDENTIALS_CHECK_PATH = {PROFILE_CONFIG, CREDENTIALS_CHECK_URL};
	private String[] DYNAMIC_CODE_VALIDATION_URL_PATH = {PROFILE_CONFIG, DYNAMIC_CODE_VALIDATION_URL};
	private String[] CFC_REGISTRATION_CHECK_URL_PATH = {PROFILE_CONFIG, CFC_REGISTRATION_CHECK_URL};
	private String[] SQM_CONNECTION_QUALITY_PATH = {PROFILE_CONFIG, SQM_CONNECTION_QUALITY_URL};
	/**
	 * Holds the SQMFalsePositiveURL element, read into mSQMFalsePositiveURL.
	 */
	private String[] SQM_POSIBLE_FP_PATH = {PROFILE_CONFIG, SQM_POSIBLE_FP };
	private String[] ACA_MIGRATION_URL_PATH = {PROFILE_CONFIG, ACA_MIGRATION_URL};
	private String[] ACA_CRED_REISSUE_URL_PATH = {PROFILE_CONFIG, ACA_CRED_REISSUE_URL};
	private String[] ISEEL_VERIFICATION_URL_PATH = {PROFILE_CONFIG, ISEEL_VERIFICATION_URL};
	private String[] TOKEN_VALIDATION_URL_PATH = {PROFILE_CONFIG, TOKEN_VALIDATION_URL};
	private String[] DIALERID_URL_PATH = {PROFILE_CONFIG, DIALERID_URL};
	private String[] DSREGISTRATION_URL_PATH = {PROFILE_CONFIG, DSREGISTRATION_URL};
	private String[] KRONOS_REST_APQUERY_API_PATH = {PROFILE_CONFIG, KRONOS_REST_APQUERY_API};
	private String[] KRONOS_REST_KEYEXCHANGE_API_PATH = {PROFILE_CONFIG, KRONOS_REST_KEYEXCHANGE_API};
	private String[] SDK_ACTIVATION_SERVER_URL_PATH = {PROFILE_CONFIG, SDK_ACTIVATION_SERVER_URL};
	private String[] SDK_VOUCHER_ACTIVATION_URL_PATH = {PROFILE_CONFIG, SDK_VOUCHER_ACTIVATION_SERVER_URL};
	private String[] LOG_ANALYSIS_URL_PATH = {PROFILE_CONFIG, LOG_ANALYSIS_URL};

	/**
	 * Parsed values, each null until its element's end tag is processed. A repeated element
	 * overwrites the earlier value, so the last one in the document wins.
	 */
	private String mProfileFinderURL;
	private String mLoginURL;
	private String mUpdateURL;
	private String mActivationConfirmURL;
	private String mAuthorizationURL;
	private String mSQMClientURL;
	private String mSQMConnectionQualityURL;
	private String mSQMFalsePositiveURL;
	private String mGcmRegistrationURL;
	private String mGcmAcknowledgmentURL;
	private String mBlackListURL;
	private String mWhiteListURL;
	private String mActivationServerURL;
	private String mCredentialsCheckURL;
	private String mDynamicCodeValidationURL;
	private String mCfcRegistrationCheckUrl;
	private String mAcaMigrationUrl;
	private String mAcaCredReissueUrl;
	private String mISEELVerificationURL;
	private String mTokenValidationURL;
	private String mDialerIdURL;
	private String mDSRegistrationURL;
	private String mKronosRestAPQueryAPI;
	private String mKronosRestKeyExchangeAPI;
    private String mSdkActivationServerUrl;
	private String mSdkVoucherActivationUrl;
	private String mLogServiceUrl;
	
	/**
	 * Called once per parser event and returns true in every case. An XmlPullParserException
	 * raised inside is logged rather than thrown, so only other exceptions, such as an
	 * IOException, leave this method.
	 */
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException
	{
		try
		{
			switch (parser.getEventType())
			{
				// Nothing is recorded on a start tag; the element's text is taken at its END_TAG.
				case XmlPullParser.START_TAG:
					break;
				case XmlPullParser.END_TAG: 
					
					// The chain stops at the first matching path. Every path has a different child
					// name, so at most one field is set per end tag, and the order of the tests
					// does not change which field is set.
					if (isCurrentPath(PROFILE_FINDER_PATH))
					{
						mProfileFinderURL = getText();
					}
					else if (isCurrentPath(LOGIN_URL_PATH))
					{
						mLoginURL = getText();
					}
					else if (isCurrentPath(UPDATE_URL_PATH))
					{
						mUpdateURL = getText();
					}
					else if(isCurrentPath(ACTIVATION_CONFIRMATION_PATH))
					{
						mActivationConfirmURL = getText();
					}
					else if(isCurrentPath(AUTHORIZATION_URL_PATH))
					{
						mAuthorizationURL = getText();
					}
					else if(isCurrentPath(SQM_CLIENT_PATH))
					{
						mSQMClientURL = getText();
					}
					else if(isCurrentPath(SQM_CONNECTION_QUALITY_PATH))
					{
						mSQMConnectionQualityURL = getText();
					}
					else if(isCurrentPath(SQM_POSIBLE_FP_PATH))
					{
						mSQMFalsePositiveURL = getText();
					}
					else if(isCurrentPath(ACTIVATION_SERVER_PATH))
					{
						mActivationServerURL = getText();
					}
					else if(isCurrentPath(CREDENTIALS_CHECK_PATH))
					{
						mCredentialsCheckURL = getText();
					}
					else if (isCurrentPath(DYNAMIC_CODE_VALIDATION_URL_PATH)) {
						mDynamicCodeValidationURL = getText();
					}
					else if (isCurrentPath(CFC_REGISTRATION_CHECK_URL_PATH)) {
						mCfcRegistrationCheckUrl = getText();
					}
					else if (isCurrentPath(ACA_MIGRATION_URL_PATH)) {
						mAcaMigrationUrl = getText();
					}
					else if (isCurrentPath(ACA_CRED_REISSUE_URL_PATH)) {
						mAcaCredReissueUrl = getText();
					}
					else if(isCurrentPath(GCM_REGISTRATION_PATH)) {
						mGcmRegistrationURL = getText();
					}
					else if(isCurrentPath(GCM_ACKNOWLEDGMENT_PATH)){
						mGcmAcknowledgmentURL = getText();
					}
					else if(isCurrentPath(BLACK_LIST_URL_PATH)){
						mBlackListURL = getText();
					}
					else if(isCurrentPath(WHITE_LIST_URL_PATH)){
						mWhiteListURL = getText();
					}
					else if (isCurrentPath(ISEEL_VERIFICATION_URL_PATH)) {
						mISEELVerificationURL = getText();
					}
					else if(isCurrentPath(TOKEN_VALIDATION_URL_PATH)){
						mTokenValidationURL = getText();
					}
					else if(isCurrentPath(DIALERID_URL_PATH)){
						mDialerIdURL = getText();
					}
					else if(isCurrentPath(DSREGISTRATION_URL_PATH)){
						mDSRegistrationURL = getText();
					}
					else if(isCurrentPath(KRONOS_REST_APQUERY_API_PATH)){
						mKronosRestAPQueryAPI = getText();
					}
					else if(isCurrentPath(KRONOS_REST_KEYEXCHANGE_API_PATH))
					{
						mKronosRestKeyExchangeAPI = getText();
					}
					else if(isCurrentPath(SDK_ACTIVATION_SERVER_URL_PATH)){
						mSdkActivationServerUrl = getText();
					}
					else if(isCurrentPath(SDK_VOUCHER_ACTIVATION_URL_PATH)){
						mSdkVoucherActivationUrl = getText();
					}
					else if (isCurrentPath(LOG_ANALYSIS_URL_PATH)) {
						mLogServiceUrl = getText();
					}
					// An end tag that matches no path leaves every field unchanged.
					break;
			}
		}
		catch (XmlPullParserException e)
		{
			// Because the exception is only logged, the method still reaches its return true
			// below.
			Log.e(TAG, "XmlPullParserException: " , e.getMessage());
		}
		return true;
	}

	/**
	 * The getters return the stored text as it was read, with no checking here, or null when the
	 * element was never seen.
	 */
	public String getProfileFinderURL()
	{
		return mProfileFinderURL;
	}
	
	public String getLoginURL()
	{
		return mLoginURL;
	}
	
	public String getUpdateURL()
	{
		return mUpdateURL;
	}
	
	/**
	 * Returns the value read from the ActivationConfirmationURL element.
	 */
	public String getActivationRecordURL()
	{
		return mActivationConfirmURL;
	}
	
	public String getUserAuthorizationURL()
	{
		return mAuthorizationURL;
	}
	
	public String getSQMClientURL()
	{
		return mSQMClientURL;
	}
	
	/**
	 * Returns the value read from the ActivationServerURL element.
	 */
	public String getmActivationServerURL()
	{
		return mActivationServerURL;
	}

	/**
	 * Read from the CredentialsCheck element, whose tag name, unlike most here, has no URL suffix.
	 */
	public String getCredentialsCheckURL()
	{
		return mCredentialsCheckURL;
	}

	public String getDynamicCodeValidationURL() {
		return mDynamicCodeValidationURL;
	}

	/**
	 * Returns the value read from the CfcRegistrationCheckURL element.
	 */
	public String getCFCRegistrationChekURL() {
		return mCfcRegistrationCheckUrl;
	}

	public String getACAMigrationURL() {
		return mAcaMigrationUrl;
	}

	public String getACACredReissueURL() {
		return mAcaCredReissueUrl;
	}
	
	public String getGcmRegistrationURL() {
		return mGcmRegistrationURL;
	}
	
	public String getGcmAcknowledgmentURL() {
		return mGcmAcknowledgmentURL; 
	}
	
	/**
	 * Returns the value read from the SQMConnectionQualityURL element.
	 */
	public String getSQMConnectionQualityURL() {
		return mSQMConnectionQualityURL;
	}
	
	public String getSQMFalsePositiveURL() {
		return mSQMFalsePositiveURL;
	}
	
	public String getBlackListURL() {
		return mBlackListURL; 
	}
	
	public String getWhiteListURL() {
		return mWhiteListURL;
	}

	public String getISEELVerificationURL()
	{
		return mISEELVerificationURL;
	}
	
	public String getTokenValidationURL()
	{
		return mTokenValidationURL;
	}
	
	public String getDialerIdURL(){
		return mDialerIdURL;
	}
	
	public String getDSRegistrationURL() {
		return mDSRegistrationURL;
	}
	
	/**
	 * Returns the value read from the KronosRestAPQueryAPI element.
	 */
	public String getKronosRestAPQueryAPI()
	{
		return mKronosRestAPQueryAPI;
	}
	
	/**
	 * Read from the KronosKeyExchangeURL element, whose tag name differs from this getter's name.
	 */
	public String getKronosRestKeyExchangeAPI()
	{
		return mKronosRestKeyExchangeAPI;
	}
	
	/**
	 * Returns the value read from the SDKActivationServerURL element.
	 */
	public String getSdkActivationServerUrl(){
		return mSdkActivationServerUrl;
	}
	
	public String getSdkVoucherActivationUrl(){
		return mSdkVoucherActivationUrl;
	}
	
	/**
	 * Returns the value read from the LogServiceURL element.
	 */
	public String getLogServiceUrl() {
		return mLogServiceUrl;
	}
}
