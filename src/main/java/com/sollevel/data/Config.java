/*
 * Loads the application's profile configuration and holds it. Each instance reads a set of XML
 * files from its private directory into parser objects: profile, engine, service interface,
 * accounts, localized strings, contact info, signal thresholds, SQM filters, policies, UI,
 * directories and pre-auth. The instance then exposes their values through getters. Two static
 * instances can coexist: the live one over the Profile directory and an update one over
 * Profile_update, which swapInstances promotes by moving the update directory into place.
 * loadConfig is the single full reload path, and it reads files in a fixed order because later
 * steps read results of earlier ones. File lookups go through findConfigFile and makeConfigPath,
 * which search Custom, Profile and bundle folders in a priority the caller gives; help files and
 * bundled resources use similar ordered searches with locale fallbacks.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.fhis.data.FHISDBHelper;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.CustomCMPolicy;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.preauth.data.PreAuthCondition;
import com.sollevel.preauth.data.PreAuthNetwork;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Instances are only made through getInstance and getUpdateInstance. Every loader writes into
 * instance fields, so reloading one instance leaves the other untouched. The two still share the
 * static context, the directory handles and the Themis record map.
 */
public class Config {
	
	
	// variables

	private static final String TAG = "OM.Config";

	/**
	 * Live configuration read from the Profile directory; replaced by swapInstances and cleared by
	 * uninitialize.
	 */
	private static Config mInstance = null;
	/**
	 * Configuration read from Profile_update while an update is staged; null again after it is
	 * swapped in or uninitialized.
	 */
	private static Config mUpdateInstance = null;

	/**
	 * Shared by both instances but set only when the live instance is first created.
	 * getUpdateInstance and the static resource helpers therefore depend on getInstance having run
	 * first.
	 */
	private static Context mContext;

	private LocalizerXML mLocalizerXML;
	private ContactInfoConfig mContactInfoConfig;
	private SignalThresholdConfig mSignalThresholdCfg;
	/**
	 * Directory every loader searches, always ending in a slash so file names can be appended
	 * directly. It is pointed at the Profile directory when an update instance is promoted.
	 */
	private String mConfigPath;
	
	private EngineXml mEngineXml;
	private ProfileXml mProfileXml;
	/**
	 * Collects profile and company ids from profile.xml and URLs from the service interface
	 * config. Most URL getters below read from it, so they only carry values after loadBasicConfig
	 * has run.
	 */
	private ProfileBuilder mProfileBuilder;
	private CMPolicyXml mCmPolicyXml;
	private AccountsXml mAccountsXml;
	private UIConfigXml mUiconfigXml;
	private ServiceInterfaceXml mServiceInterfaceXml;
	private ConnectionsProfilerXml mConnectionProfiler;

	/**
	 * Parsed directory XMLs, filled by loadDirectoryXMLs or, when loadConfig is asked not to load
	 * directories, copied from WifiNetworkHelper.
	 */
	private ArrayList<DirectoryXml> mDirectoryXmlList;

	private PreAuthXml mPreAuthXml;

	/**
	 * Set false at the start of each loadConfig and true only after every load step has finished.
	 */
	private boolean mValid;
	/**
	 * Runtime-only switch set through disableSessionAutoConnect. It is not stored in any file, and
	 * when true it overrides every other auto-connect rule in isAutoConnect.
	 */
	private boolean mSessionACDisabled;
	/**
	 * Filled lazily from the beta_customer string array on the first isBetaCustomer call and
	 * reused afterwards.
	 */
	private String[] mBetaCustomers = null;
	private VpnConfig mVpnConfig;
	private CustomCMPolicy mCustomCMPolicy;
	private SQMFiltersParser mSQMFiletrParser;

	/**
	 * Cached results of Context.getDir for the two directories. They are kept across uninitialize,
	 * so later instances reuse the same handles.
	 */
	static File mUpdateDirHndl = null;
	static File mProfileDirHndl = null;
	/**
	 * Static, so the records outlive instance swaps. The map is keyed by directory id string,
	 * filled lazily on first lookup, and refilled by swapInstances.
	 */
	private static HashMap<String,  IpassDirectoryRecord > mThemisRecordMap = new HashMap<String,  IpassDirectoryRecord >();



	/*
	 * Subscribes to locale change events so that localized resources are reloaded.
	 */
	private Config() {
		// Every instance registers its own receiver, the update instance included, so a locale
		// change reloads the localized files of each object created.
		EventCenter.getInstance().subscribe(OMLocaleEvent.class, new LocaleChangeReceiver());
	}

	/**
	 * Synchronized with the other static accessors so only one live instance is built. The context
	 * is stored only on the first call; later calls return the cached instance and ignore their
	 * argument.
	 */
	public synchronized static Config getInstance(Context context) {
	    
		if (mInstance == null) {
		
			mContext = context;
	
			mInstance = new Config();
			if (mProfileDirHndl == null) {
				mProfileDirHndl = context.getDir("Profile", Context.MODE_PRIVATE);
			}
			// Must be set before loadConfig because every loader resolves files relative to this
			// path.
			mInstance.mConfigPath = mProfileDirHndl.toString() + "/";

			// Directories are parsed from their XML files, and no zip extraction is done because
			// isRequestForUpdate is false.
			mInstance.loadConfig(true, false);
		}
		return mInstance;
	}

	/**
	 * Only drops the references, and the next getInstance reads every file again. The stored
	 * context, the directory handles and the Themis map are kept.
	 */
	public synchronized static void uninitialize() {
		mInstance = null;
		mUpdateInstance = null;
	}

	/**
	 * Unlike getInstance, this does not store the context, so loaders that use mContext rely on
	 * getInstance having set it already.
	 */
	public synchronized static Config getUpdateInstance(Context context) {

        if (mUpdateInstance == null) {

            mUpdateInstance = new Config();

            if (mUpdateDirHndl == null) {
                mUpdateDirHndl = context.getDir("Profile_update", Context.MODE_PRIVATE);
            }
           
            mUpdateInstance.mConfigPath = mUpdateDirHndl.toString() + "/";

            // Reads whatever files are currently in Profile_update. Directory zips there are not
            // extracted by this call.
            mUpdateInstance.loadConfig(true, false);

			Log.i(TAG, "PATH: " + mUpdateDirHndl.toString());
        }
        return mUpdateInstance;
    }

	/**
	 * The steps run in order. First the update object becomes live and its path is pointed at the
	 * Profile directory, because the update directory is about to be renamed there. Then the old
	 * Profile directory is deleted and the update directory is renamed over it. Any exception is
	 * logged and skips the remaining steps. mProfileDirHndl must already be set by getInstance.
	 */
	public synchronized static void swapInstances(Context context) {
		Log.i(TAG, "Swapping instances");
        // replace the Profile dir with the updated one
		try {
	        mInstance = mUpdateInstance;
	        
	        mInstance.mConfigPath = mProfileDirHndl.toString() + "/";
	        
	        File srcDir = context.getDir("Profile_update",Context.MODE_PRIVATE);
	        
	        iPassFile dstDir = new iPassFile(context.getDir("Profile",Context.MODE_PRIVATE).toString());
	
	        dstDir.delete();
	
	        // After the rename, the promoted instance's files lie under the path assigned above.
	        srcDir.renameTo(dstDir);
	        mUpdateInstance = null;
	        
	        // Refills the static Themis map; HashMap.put replaces any existing entries with the
	        // same ids.
	        createThemisDirectoryNetworkRecord();
        } catch (Exception ex) {
        	  Log.e(TAG, "Exception: " + ex.getMessage());
        }

	}

	/**
	 * Load the localize xml file into a data structure. The file name is the
	 * resource file name given in accounts.xml followed by the locale, such as
	 * <resourceFileName>-en-US.xml. If no file matches the locale, en-US is used.
	 */

	public void loadLocalizeResource() {

		// A fresh LocalizerXML is assigned before any check. If the resource name is missing or
		// loading fails, the instance therefore holds a new, unread localizer rather than the
		// previous one.
		mLocalizerXML = new LocalizerXML();

		FileInputStream fis = null;
		try {

			// Reads mAccountsXml, so this must run after loadBasicConfig has loaded the accounts.
			if (StringUtil.isNullOrEmpty(mAccountsXml.getResourceFilename())) {
				Log.i(TAG,"loadLocalizeResource: Resource file is Not specified");
				return;
			}

			Locale default_locale = Locale.getDefault();
			String locale_data = default_locale.toString();
			// Turns the Locale.toString form into a hyphenated suffix; for example fr_CA gives
			// <resource name>-fr-CA.
			String locale_data1 = locale_data.replace("_", "-");
			String xmlFile = mAccountsXml.getResourceFilename() + "-" + locale_data1;
			
			OMFilename fileName = new OMFilename(xmlFile,"XML");
			
			File file = fileName.searchIgnoringExtnCase(mConfigPath);
			
			// Second attempt. For a language other than en or ja the suffix becomes
			// language-LANGUAGE, so fr_CA gives <resource name>-fr-FR. For en and ja, -US or -JP
			// is appended to the locale string, so a bare ja locale gives <resource name>-ja-JP.
			if (file == null) {
				
				Log.i(TAG, fileName + " Not present");
				
				//build the locale name for en and ja:
                //ja-> ja-JP
                //en->en-US
                //others will be default to be language-LANGUAGE
                default_locale = Locale.getDefault();
                locale_data = default_locale.toString();
                String locale_language =  default_locale.getLanguage();
                
                if(locale_language.equalsIgnoreCase("en"))
                	locale_data = locale_data + "-US";
                else if(locale_language.equalsIgnoreCase("ja"))
                	locale_data = locale_data + "-JP";
                else
                	locale_data = locale_language +"-"+locale_language.toUpperCase(Locale.ENGLISH );
                
				xmlFile = mAccountsXml.getResourceFilename() + "-" + locale_data;
				
			}
				
			Log.i(TAG, fileName);

			OMFilename localizedFileName = new OMFilename(xmlFile,"XML");
			
			File localizerFile = localizedFileName.searchIgnoringExtnCase(mConfigPath);
			
			// Third attempt falls back to en-US. If that file is also absent, localizerFile below
			// is null and opening it throws; the exception is logged and the localizer is left
			// unread.
			if (localizerFile == null) {
				xmlFile = mAccountsXml.getResourceFilename() + "-en-US";
			}
			
			OMFilename defaultFileName = new OMFilename(xmlFile,"XML");
			
			localizerFile = defaultFileName.searchIgnoringExtnCase(mConfigPath);
			
			fis = new FileInputStream(localizerFile);
			mLocalizerXML.readXML(fis);

		} catch (Exception e) {
			Log.e(TAG,"failed to load XML configuration files: " + e.getMessage());
		} finally {
			close(fis);
		}
	}

	/*
	 * Load contact information string from contact information xml file
	 * depending on user locale. EG) for Locale English, US
	 * ContactInformation-en-US.xml, for Locale Japanese, JP
	 * ContactInformation-ja-JP.xml
	 */
	private void loadContactInfoConfig() {

		Log.i(TAG, "Loading ContactInformation file for current locale");
		// Three attempts in order: the default locale, then en_US, then the file name without a
		// locale suffix. Each attempt replaces mContactInfoConfig, so after a full miss the object
		// from the last attempt is the one marked unavailable.
		boolean isFileLoaded = loadContactInfoConfig(Locale.getDefault());

		if (isFileLoaded) {
			Log.i(TAG, "ContactInformation file successfully loaded for " + Locale.getDefault().toString());
		}
		else {
			// ContactInformation-*-*.xml not found
			Log.i(TAG, "Loading ContactInformation file for default locale");

			isFileLoaded = loadContactInfoConfig(Locale.US);

			if (isFileLoaded) {
				Log.i(TAG, "Default ContactInformation file successfully loaded");
			}
			else {
				Log.i(TAG, "Loading old ContactInformation file");

				isFileLoaded = loadContactInfoConfig(null);

				if (isFileLoaded) {
					Log.i(TAG, "Old ContactInformation file successfully loaded");
				}
				else {
					Log.i(TAG, "ContactInformation file not loaded");
					mContactInfoConfig.setContactInfoAvailable(false);
				}
			}
		}
	}

	/**
	 * Returns true only when a matching file was found and parsed. A missing file returns false
	 * without marking anything. A parse error marks the config unavailable and also returns false.
	 */
	private boolean loadContactInfoConfig(Locale locale) {
		boolean isFileLoaded = false;
		mContactInfoConfig = new ContactInfoConfig();

		FileInputStream fis = null;
		
		try {

			OMFilename fileName = getLocalizedXMLFile("ContactInformation", locale);
			
			// Here the Profile copy is searched before the Custom one, the reverse of the signal
			// threshold and connections profiler lookups.
			EnumFileLocation[] locs = {EnumFileLocation.AppProfile, EnumFileLocation.AppProfile_Custom, EnumFileLocation.AppBundle_OmClientConfig};
			
			File file = findConfigFile(locs, fileName);
			
			if (file != null) {
				
				Log.i(TAG,"Loading from path = " + file.getPath());
				
				// loadContactInfo opens and closes its own stream. The local fis stays null, so
				// the finally below has nothing to close.
				loadContactInfo(file,fis);
				isFileLoaded = true;
	            
		    } 
		} catch (Exception ex) {
			Log.e(TAG, "Failed to load ContactInfoConfig " + ex.getMessage());
			mContactInfoConfig.setContactInfoAvailable(false);
		}
		finally {
			close(fis);
		}
		
		
		return isFileLoaded;
	}
	
	/**
	 * Assigning to the parameter only changes the local copy. Availability is set to true only
	 * after readXML returns without throwing.
	 */
	private void loadContactInfo(File file, FileInputStream fis) throws Exception {
		 //Xml file exists in the given path so load it
		
		fis = new FileInputStream(file);
		try {
		    mContactInfoConfig.readXML(fis);
		    mContactInfoConfig.setContactInfoAvailable(true);
		} finally {
		    close(fis);
		}
	}

	/**
	 * Builds the XML name for a locale; for example ContactInformation with Locale.US gives
	 * ContactInformation-en-US, and a null locale gives the plain base name.
	 */
	private OMFilename getLocalizedXMLFile(String fileNameWithoutExtn, Locale locale) {
		 String xmlFile = fileNameWithoutExtn;

		 if (locale != null) {
		     String locale_data = locale.toString();
		     locale_data = locale_data.replace("_", "-");
		     xmlFile = fileNameWithoutExtn + "-" + locale_data;
		 }
		 else {
		     xmlFile = fileNameWithoutExtn;
		 }
		  
		 OMFilename omFileName = new OMFilename(xmlFile,"XML");
		 
		 return omFileName;
	}
	
	/**
	 * Load the signal threshold xml file
	 */
	private void loadSignalThresholdConfig() {

		mSignalThresholdCfg= new SignalThresholdConfig();

		FileInputStream fis = null;
		
		try {
			
			// Custom overrides the profile copy, which in turn overrides the bundled default. When
			// none exists, the fresh SignalThresholdConfig stays unread.
			EnumFileLocation[] locs = {EnumFileLocation.AppProfile_Custom, EnumFileLocation.AppProfile, EnumFileLocation.AppBundle_OmClientConfig};
			
			File file = findConfigFile(locs, SignalThresholdConfig.FILENAME);
			
			
			if (file == null) {
				Log.i(TAG,"File not found, fileName = "+ SignalThresholdConfig.FILENAME);
	            return;
	        }
			Log.i(TAG,"Loading from path = " + file.getPath());

	        fis = new FileInputStream(file);
	        mSignalThresholdCfg.readXML(fis);
		    
		} catch (Exception ex) {
			Log.e(TAG,"failed to load XML configuration files: " + ex.getMessage());
		} finally {
			close(fis);
		}
	}
	
	/**
	 * Parses into the object created in loadBasicConfig and catches its own errors, so a bad file
	 * here does not abort the other basic loads.
	 */
	private void loadConnectionsProfilerConfig() {
		FileInputStream fis = null;
		
		try {
			
			EnumFileLocation[] locs = {EnumFileLocation.AppProfile_Custom,EnumFileLocation.AppProfile, EnumFileLocation.AppBundle_OmClientConfig};
			File file = findConfigFile(locs, ConnectionsProfilerXml.FILENAME);
			
			if (file == null) {
				Log.i(TAG,"File not found, fileName = "+ ConnectionsProfilerXml.FILENAME);
	            return;
	        }
			Log.i(TAG,"Loading from path = " + file.getPath());

	        fis = new FileInputStream(file);
			mConnectionProfiler.readXML(fis);
		} catch (Exception ex) {
			Log.e(TAG, "failed to load connections profiler: ",ex.getMessage());
		} finally {
			close(fis);
		}
	}
	
	/**
	 * Load the SQMFilters.xml file
	 */
	private void loadSQMFilterConfig() {
		FileInputStream fis = null;

		mSQMFiletrParser = new SQMFiltersParser();
		
		try {
			
			// Only the Custom folder is searched. A missing file or a parse error clears the
			// filter records, so filters apply only when a readable custom file exists.
			EnumFileLocation[] locs = {EnumFileLocation.AppProfile_Custom};
			File file = findConfigFile(locs, SQMFiltersParser.FILENAME);
			
			if (file == null) {
				Log.i(TAG,"File not found, fileName = "+ SQMFiltersParser.FILENAME);
				mSQMFiletrParser.clearFilterRecord();
	            return;
	        }

			fis = new FileInputStream(file);
			mSQMFiletrParser.readXML(fis);
		} catch (Exception ex) {
			Log.e(TAG, "failed to load XML SQMFilters " + ex.getMessage());
			mSQMFiletrParser.clearFilterRecord();
		} finally {
			close(fis);
		}
	}
	
	/**
	 * Re-reads only profile.xml, replacing both mProfileXml and mProfileBuilder; the other parsers
	 * are untouched. Errors are logged, not thrown.
	 */
	public void loadProfileFile() {

		mProfileXml = new ProfileXml();
		mProfileBuilder = new ProfileBuilder(mContext);

		try {
			loadProfile();
			
		} catch (FileNotFoundException fnfe) {

			Log.e(TAG,"File not found: " + fnfe.getMessage());

		} catch (Exception ex) {

			Log.e(TAG,"failed to load XML configuration files: " + ex.getMessage());
			ex.printStackTrace();

		}
	}

	
	
	/**
	 * Load the profile, engine, service interface, accounts and connections profiler configuration
	 */
	private void loadBasicConfig() {

		// All basic parsers are recreated before any reading. A failed step therefore leaves
		// constructed but unread objects instead of data from the previous load.
		mEngineXml = new EngineXml();

		mProfileXml = new ProfileXml();

		mAccountsXml = new AccountsXml();

		mProfileBuilder = new ProfileBuilder(mContext);

		mConnectionProfiler = new ConnectionsProfilerXml();
		
		mServiceInterfaceXml = new ServiceInterfaceXml();
		
		// Order matters: loadProfile seeds the builder with the profile and company ids, and
		// loadServerInterfaceConfig then adds URLs to it. An exception from any of the first four
		// steps skips the steps after it.
		try {
			loadProfile();
			loadEngineConfig();
			loadServerInterfaceConfig();
			loadAccounts();
			loadConnectionsProfilerConfig();
			
		} catch (FileNotFoundException fnfe) {

			Log.e(TAG,"File not found: " + fnfe.getMessage());

		} catch (Exception ex) {

			Log.e(TAG, "failed to load XML configuration files: "+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	public String getMasterAccount() {
		return (mAccountsXml.getAccountName());
	}

	/** (Re)load the configuration files, this reads all the xml files present in the profile folder
	 *
	 */
	public void loadConfig(boolean loadDirectory, boolean isRequestForUpdate) {
	    
	    	Log.d(TAG, "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));
		
            // Pessimistic Assumption
            mValid = false;
            mUiconfigXml = new UIConfigXml();

            mCmPolicyXml = new CMPolicyXml();

            mDirectoryXmlList = new ArrayList<DirectoryXml>();

            mPreAuthXml = new PreAuthXml();

            mCustomCMPolicy = new CustomCMPolicy();
			
		try {	
		    
		   
			loadBasicConfig();   // loads basic info from profile, engine, serviceinterface, accounts and connections profiler files
			
			// Must follow loadBasicConfig because it reads the resource file name from the
			// accounts config.
			loadLocalizeResource();   		 // loads localize-xx-XX.xml file
			
			loadSignalThresholdConfig();
			
			loadContactInfoConfig();         // loads ContactInformation-xx-XX.xml file
			
			loadSQMFilterConfig();
			
		    loadCMPolicy();
			
			loadUIConfig();
			
			loadCustomCMPolicy();
			
			// Load all the directory xml
			if(loadDirectory) {
			    // A false result ends the load here with mValid still false. Pre-auth, auth
			    // network record and VPN setup are then skipped.
			    if(!loadDirectories(isRequestForUpdate)) { // loads all the dir*.xml files
			        return;
			    }
			} else {
			    mDirectoryXmlList.addAll(WifiNetworkHelper.getInstance(mContext).getDirectoryXmlList());
			}
			
			loadPreAuthConfig();
		    // Passes this instance's own directory, so the update instance passes its
		    // Profile_update path.
		    AuthNetworkRecordBuilder.init(mConfigPath);
			loadVpnConfig(); 
			

			mValid = true;

		} catch (Exception ex) {
			Log.e(TAG, "failed to load XML configuration files: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Null-tolerant close used by every loader. An IOException from close is logged rather than
	 * thrown, so it cannot replace an exception already leaving a try block.
	 */
	public static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException io_ex) {
				Log.e(TAG, "IOException: ", io_ex.getMessage());
			}
		}
	}
	
	/**
	 * extracts file if it is zipped
	 * 
	 * @param fileName
	 */
	private boolean extractZipedDirectory(Context appContext, String fileName) {
		
		// Returns false only when <fileName>.zip exists in Profile_update and extraction fails; no
		// zip counts as success. The zip is deleted after any attempt, so a failed extraction is
		// not retried on a later load.
		boolean isExtracted = true;
		String zipFileName = fileName + ".zip";
		
		// make file objects of dir.zip
		File zipedFile = new File(appContext.getDir("Profile_update",Context.MODE_PRIVATE), zipFileName);
		
		// check if zip file exists
		if(zipedFile.exists()) {
			
			Log.d(TAG, String.format("%s file found", zipFileName));
			
			// first unzip the file 
			Log.d(TAG, String.format("extracting file %s", zipFileName));
			if(!ZipUtil.extractZipFile(appContext, "Profile_update", zipFileName, "Profile_update")) {
				Log.i(TAG, String.format("failed to unzip %s", zipFileName));
				isExtracted = false;
			} else {
				Log.i(TAG, String.format("successfully unzipped %s", zipFileName));
				isExtracted = true;
			}
			
			// delete the zip file
			zipedFile.delete();
			
		} else {
			Log.i(TAG, String.format("%s not found", zipFileName));
		}
		
		return isExtracted;
	}

	/**
	 * 
	 * Were all configuration files loaded?
	 * 
	 * @return
	 */
	public boolean isValid() {
		return (mValid);
	}
	
	/**
	 * Window title to display on the top
	 * 
	 * @return
	 */
	
	public String getTitle() {
		return mUiconfigXml.getTitle();
	}
	/**
	 * Default message to display when a connection to the network is avaliable.
	 * 
	 * @return
	 */
	public String getNetworkAlertMessage() {
		return(mUiconfigXml.getNetworkAvailableMessage());
	}
	
	/**
	 * Gets the url to send SQM connection data to
	 * 
	 * @return
	 */
	public String getSqmConnectionUrl() {
		return mServiceInterfaceXml.getSqmConnectionUrl();
	}
	
	/**
	 * Gets the url to send SQM false positive data to
	 * 
	 * @return
	 */
	public String getSqmFalsePositiveUrl() {
		// Comes from the builder, which loadServerInterfaceConfig fills with the service
		// interface's SQM URL.
		return mProfileBuilder.getSQMFalsePositiveURL();
	}
	
	/**
	 * Gets the url to send fhis db details to
	 * 
	 * @return
	 */
	public String getSqmFhisUrl() {
		return mServiceInterfaceXml.getSqmFhisUrl();
	}

	/**
	 * Gets the url to send SQM client data to
	 * 
	 * @return
	 */
	public String getSqmClientUrl() {
		// Copied into the builder from the service interface config during
		// loadServerInterfaceConfig.
		return mProfileBuilder.getSQMClientURL();
	}

	/*
	 * Get the profile finder url
	 * 
	 */
	public String getProfileFinderURL() {
		return mProfileBuilder.getProfileFinderURL();
	}

	/*
	 * Get the url to attempt a server user Login
	 * 
	 */
	public String getLoginURL() {
		return mProfileBuilder.getLoginURL();
	}

	/*
	 * Get the update url
	 * 
	 */
	public String getUpdateURL() {
		return mProfileBuilder.getUpdateURL();
	}

	/*
	 * Get the url to send activation confirmation to
	 * 
	 */
	public String getActivationConfirmURL() {
		return mProfileBuilder.getActivationRecordPostURL();
	}
	
	/*
	 * Get the authorization url
	 * 
	 */
	public String getAuthorizationUrl() {
		return mProfileBuilder.getAuthorizationURL();
	}

	
	/*
	 * Should the Network list be filtered by usid?
	 */
	public boolean isDirUsidEnabled(String directoryId) {

        // A directory id unknown to engine.xml gives false.
        IpassDirectoryRecord rec = mEngineXml.getDirInfo(directoryId);
        if (rec != null) {
            return rec.isUsidEnabled();
        }
        
        return false;
	}


	
	/**
	 * provide the authFormat to use for a particular directory
	 */
	public String getAuthFormat(String directoryId) {

        // The directory's own format wins when non-empty. A directory with an empty or missing
        // format, or an unknown id, uses the accounts default.
        IpassDirectoryRecord rec = mEngineXml.getDirInfo(directoryId);
        // the format for  a particular directory overides the default authformat if present
        if (rec != null && rec.getAuthFormat() != null && rec.getAuthFormat().length() > 0) {
            return rec.getAuthFormat();
        }
        else {
            return mAccountsXml.getAuthFormat();
        }

	}

	/**
	 * Returns true if ACA is enabled in the accounts configuration
	 */
	public boolean isACAEnaledInAccounts() {
		return mAccountsXml.getIsAcaEnabled();
	}

	/**
	 * Get the directory record for the technology profile id
	 * 
	 */
	public IpassDirectoryRecord getDirectoryRecord(final String directotyId) {
	    // Themis ids are served from the static map instead of engine.xml, so they resolve even
	    // when engine.xml lists no such directory.
	    if (!StringUtil.isNullOrEmpty(directotyId) && ThemisUtil.isThemisAuthDirectoryId(directotyId)) {
	        return getThemisDirectoryNetworkRecord(directotyId);
	    } else {
	        return mEngineXml.getDirInfo(directotyId);
	    }
	}

    private IpassDirectoryRecord getThemisDirectoryNetworkRecord(final String directotyId) {
        // The map is built on first use. Because the records are only ever added, this runs once
        // per process unless the map is emptied elsewhere.
        if (mThemisRecordMap.size() == 0) {
            // Lazy Initialization
            createThemisDirectoryNetworkRecord();
        }
        return mThemisRecordMap.get(directotyId);
    }

    private static void createThemisDirectoryNetworkRecord() {
        // The three records differ only in their id; each uses themis_unknown_icon and has
        // auto-connect set to DIR_AC_ENABLED.
        IpassDirectoryRecord dirRec108 = new IpassDirectoryRecord("-108", "", "", "", "themis_unknown_icon", true, "", false, EngineXml.DirectoryACValues.DIR_AC_ENABLED);
        mThemisRecordMap.put("-108", dirRec108);

        IpassDirectoryRecord dirRec109 = new IpassDirectoryRecord("-109", "", "", "", "themis_unknown_icon", true, "", false, EngineXml.DirectoryACValues.DIR_AC_ENABLED);
        mThemisRecordMap.put("-109", dirRec109);

        IpassDirectoryRecord dirRec111 = new IpassDirectoryRecord("-111", "", "", "", "themis_unknown_icon", true, "", false, EngineXml.DirectoryACValues.DIR_AC_ENABLED);
        mThemisRecordMap.put("-111", dirRec111);
    }

	/** 
	 * Get the Dialer ID url
	 * @return
	 */
	public String getDialerIdUrl() {
	    return mProfileBuilder.getDialerIdURL();
	}
	
	/**
	 * Get the Data Services Registration url
	 * 
	 */
	public String getDSRegistrationUrl() {
	    return mProfileBuilder.getDSRegistrationURL();
	}
	
	public boolean isReplaceProfileEnabled() {
	    return mProfileXml.isReplaceProfileEnabled();
	}
	
	/**
	 * Get the send to email address
	 * 
	 */
	public String getEmailSendTo() {
	    return mEngineXml.getEmailSendTo();
	}
	
	public boolean isAllowDefaultEmailText() {
		return mEngineXml.isAllowDefaultEmailText();
	}
	
	public String getEmailTextResourceId() {
		return mEngineXml.getEmailTextResourceId();
	}
	
	public String getEmailText() {
	    return mEngineXml.getEmailText();
	}
	
	/**
	 * Get the Profile ID as read from profile.xml
	 * 
	 */
	public String getProfileID() {
	    return(mProfileBuilder.getProfileID());
	}
	
	/**
	 * Get the Profile Version as read from profile.xml
	 * 
	 */
	 public String getProfileVersion() {
             return mProfileXml.getVersion();
        }

	
	/**
	 * Get the Company ID as read from profile.xml
	 * 
	 */
	public String getCompanyID() {
	    return (mProfileBuilder.getCompanyID());
	}

	/**
	 * Get the url for the activation server
	 * 
	 */
	public String getActivationServerURL() {
	    return mProfileBuilder.getActivationServerURL();
	}

	public String getSdkVoucherActivationURL() {
	    return mProfileBuilder.getSdkVoucherActivationUrl();
	}
	
    public String getSdkActivationServerURL() {
        return mProfileBuilder.getSdkActivationServerUrl();
    }

	public String getCredentialsCheckURL() {
	    return mProfileBuilder.getCredentialsCheckURL();
	}
	
	public String getDynamicCodeValidationURL() {
	    return mProfileBuilder.getDynamicCodeActivationURL();
	}
	
	public String getCfcRegistrationCheckURL() {
		return mProfileBuilder.getCfcRegistrationCheckURL();
	}
	
	public String getACAMigrationURL() {
		return mProfileBuilder.getACAMigrationURL();
	}
	
	/**
	 * Get the url for the AcaReissue server
	 * 
	 */
	public String getAcaReissueURL() {
	    return mProfileBuilder.getACACredReissueURL();
	}
	
	/**
	 * Get the url for the gcm server
	 * 
	 */
	public String getGcmRegistrationURL() {
	    return mProfileBuilder.getGcmRegistrationPostURL();
	}
	
	/**
	 * Get the url for the gcm acknowledge
	 * 
	 */
	public String getGcmAcknowledgmentURL() {
	    return mProfileBuilder.getGcmAcknowledgmentPostURL();
	}
	
	/**
	 * Get the url for blacklist
	 * 
	 */
	public String getBlackListURL() {
	    return mProfileBuilder.getBlackListURL();
	}
	
	/**
	 * Get the url for whitelist
	 * 
	 */
	public String getWhiteListURL() {
	    return mProfileBuilder.getwhiteListURL();
	}

	/**
	 * Get directory list from profile config file
	 */
	public ArrayList<IpassDirectoryRecord> getDirectoryList() {
		ArrayList<IpassDirectoryRecord> dirList = mEngineXml.getDirectoryList();
		return dirList;
	}
	
	/**
	 * Get parsed xml files for each directory in directory list
	 */
	public ArrayList<DirectoryXml> getDirectoryXmlList() {
		return mDirectoryXmlList;
	}
	
	
	/**
	 * Returns Update string needed for Update Query
	 * 
	 * @param clientID
	 * @return
	 */
	public String getUpdateUrl(String clientID, ICoreCallback callback) {

		// Builds the update query. It starts from the service interface base URL with client id,
		// profile id, version and test flag. One &phonebookid=<id>.V<version> follows per loaded
		// directory. Policy ids, contract id, notifications version, pre-auth version and FHIS
		// version are then appended as returned. Any exception yields an empty string.
		String updateURL = "";
		
		try {
            // append each directory id and version
            String directoryList = "";
            
            if(mDirectoryXmlList != null) {
                for (DirectoryXml dir : mDirectoryXmlList) {
                    // For example, a directory with id 42 and version 7 adds &phonebookid=42.V7.
                    directoryList += "&phonebookid=" + dir.getId() + ".V" + dir.getVersion();
                }
            } else {
                Log.e(TAG, "mDirectoryXmlList is null");
            }
            String policyIdsList = CMPolicyManager.getInstance().getPolicyIds();

            String contractId = AuthNetworkRecordBuilder.getInstance().getContractId(); 
            
            String notificationsVersion = "";
            if(callback != null) {
                notificationsVersion = callback.getNotificationsVersion();
            }
            
            String preAuthVersion = PreAuthXml.getVersion(mContext, EnumFileLocation.AppProfile);
            String fhisVersion = FHISDBHelper.getInstance(mContext).getVersion();
            Log.d(TAG, "fhisVersion=",fhisVersion);

            updateURL = mServiceInterfaceXml.getUpdateUrl(clientID, 
                    mProfileXml.getProfileId(), mProfileXml.getVersion(), mProfileXml.isTestProfile()) + 
                    directoryList + policyIdsList +contractId + notificationsVersion+ preAuthVersion + fhisVersion;

		} catch(Exception ex) {
		    Log.e(TAG, "Exception occured in getUpdateUrl " + ex);
		}
		
		return updateURL;
	}

	/**
	 * Returns true if this is a test profile
	 * 
	 * @return
	 */
	public boolean isTestProfile() {
		return mProfileXml.isTestProfile();
	}
	

	

	/**
	 * Returns string used for customerAuthPrefix preference
	 * 
	 * @return
	 */
	public String getCustomerAuthPrefix() {
		return mAccountsXml.getPrefix();
	}
	

	
	public boolean getIsPreAuthValidationEnabled() {
		return mAccountsXml.getIsPreAuthValidationEnabled();
	}
	

	
	/**
	 * splash screen resource to show when application is starting
	 * 
	 * @return
	 */
	public String getSplashScreen() {
		return (mUiconfigXml.getSplashScreen());
	}
	
	/**
	 * iPass network icon
	 * 
	 * @return
	 */
	public String getiPassNetworkIcon() {
		return("ipass.png");
	}


	
	/**
	 * Application name
	 * 
	 * @return
	 */
	public String getAppName() {
	    return (mUiconfigXml.getTitle());
	}
	
	
	/**
	 * Main Logo image
	 * 
	 * @return
	 */
	public String getLogoImage() {
	    // The only getter here that checks for a missing UI config; it returns an empty string in
	    // that case.
	    return mUiconfigXml != null?mUiconfigXml.getLogoImage():"";
	}
	
	/** 
	 * Get the list of Am I on entries.
	 * If the engine config has none, a single entry built from AppParams is used.
	 * @return
	 */
	public ArrayList<AmIOnEntry> getAmIOnList() {
	    // Falls back to one entry built from AppParams with the standard user agent. When the
	    // engine config returns an empty list, the entry is added to that same list object; when
	    // it returns null, a new list is made.
	    ArrayList<AmIOnEntry> amIOnList = mEngineXml.getAmIOnList();
	    if(amIOnList != null) {
	        if(amIOnList.size() == 0) {
	            amIOnList.add(getAmIOnFromAppParams());
	        }	
	    } else {
	        amIOnList = new ArrayList<AmIOnEntry>();
	        amIOnList.add(getAmIOnFromAppParams());
	    }
	    
	    return amIOnList;
	}
	
	private AmIOnEntry getAmIOnFromAppParams() {
	    String url = AppParams.getAmIOnUrl();
        String response = AppParams.getAmIOnResponse();
        AmIOnEntry amIonEntry = new AmIOnEntry(url, response, Constants.USER_AGENT);
        return amIonEntry;
	}
	
	/** url to use to find new hotspots
	 * 
	 * @return
	 */
	public String getHotspotFinderUrl() {
	    return (mEngineXml.getHotspotFinderUrl());
	}

	public AccountsXml getAccounts() {
		return mAccountsXml;
	}

    public LocalizerXML getLocalize() {
        return mLocalizerXML;
    }
    
    public SignalThresholdConfig getSignalThresholdConfig(){
        return mSignalThresholdCfg;
    }
    
    public ContactInfoConfig getContactInfoConfig() {
    	return mContactInfoConfig;
    }

	public SQMFiltersParser getSQMFilterConfig() {
		return mSQMFiletrParser;
	}
    
    public CMPolicyXml.CMPolicy getCMPolicy(String ssid) {
        return mCmPolicyXml.getCMPolicy(ssid);
    }

	/**
	 * Takes effect only while no accounts object exists, and once one is loaded the argument is
	 * ignored. The object constructed first is immediately replaced by acctXml.
	 */
	public void setAccounts(AccountsXml acctXml) {
		if (null == mAccountsXml) {
			mAccountsXml = new AccountsXml();
			mAccountsXml= acctXml;
		}

	}

	public String getPlatform() {
		return mProfileXml.getPlatform();
	}
	
	public String getPlatformVersion() {
		return mProfileXml.getPlatformVersion();
	}

	/**
	 * returns true if there is atleast 1 directory
	 * that needs to be force autoconnected (regardless
	 * of user preferences)
	 * @return
	 */
	public boolean hasForceAutoConnectDir() {
		boolean status = mEngineXml.hasForceAutoConnectDirectory();
		
		return status;
	}

	/**
	 * returns true if mobile sqm feature is enabled
	 * @return
	 */
	public boolean isMobileSQMEnabled() {
		boolean status = mEngineXml.getMobileSQMEnabled();
		
		return status;
	}
	
	/**
	 * returns the kronos key exchange url
	 * @return
	 */
	public String getKronosEcdhKeyExchangeUrl() {
		
		return(mProfileBuilder.getKronosKeyExchangeUrl());
	}

	public String getKronosRestAPQueryApi() {
		
		return(mProfileBuilder.getKronosRestAPQueryApi());
	}
	
	public String getDefaultHotspotHostname() {
		return mProfileBuilder.getDefaultHSFHostname();
	}

	
	/**
	 * returns the hotspot host name
	 * @return
	 */
	public String getHotspotHostname() {
		
		return(mEngineXml.getHotspotHostname());
	}
	
	public String getHotspotWebBasedUrl() {
		return mEngineXml.getHotspotWebBasedUrl();
	}
	
	/*
	 * Return true if the companies USID is to be available
	 */
	public boolean getProfileUSIDEnabled() {
		return mEngineXml.getProfileUSIDEnabled();
	}
	
	/*
	 * Return true if ISEEL service is supported in the corresponding profile 
	 */
	public boolean getProfileISEELSupported() {
		return mEngineXml.getProfileISEELSupported();
	}
	
	/*
	 * Change the Profile ISEEL Supported status
	 */
	public void setProfileISEELSupported(boolean isISEELSupported){
		mEngineXml.setProfileISEELSupported(isISEELSupported);
		
	}

	/*
	 * return the ISEEL key version 
	 */	
	public	String getISEELKeyVersion(){
		return mEngineXml.getISEELKeyVersion();
	}
	
	/*
	 * return the public key for ISEEL
	 */	
	public	String getISEELPublicKey(){
		return mEngineXml.getISEELPublicKey();
	}
	
	/*
	 * return the algorithm used for generating ISEEL key
	 */	
	public	String getISEELAlgorithm(){
		return mEngineXml.getISEELAlgorithm();
	}
	
	/*
	 * return the ISEEL key validation backend URL
	 */	
	public	String getISEELVerificationURL(){
		return mProfileBuilder.getISEELVerificationURL();
	}
	
    /*
     * Return the server URL to validate the SDK Token
     */
    public String getTokenValidationURL(){
        return mProfileBuilder.getTokenValidationURL();
    }

	
	public ConnectionsProfilerXml getConnectionProfiler() {
		return mConnectionProfiler;
	}
	
	/**
	 * Gets the url to send connection quality details to
	 * 
	 * @return
	 */
	public String getSqmConnectionQualityUrl() {
		return mProfileBuilder.getSQMConnectionQualityURL();
	}

	public boolean isBetaCustomer() {

	    boolean result = false;
		// The profile's account id is compared exactly against each beta entry. A null or empty id
		// returns false without scanning.
		String id = mProfileXml.getAccountId();
		
		if(null == mBetaCustomers){
			
			mBetaCustomers = mContext.getResources().getStringArray(R.array.beta_customer);
		}
		
		if(StringUtil.isNullOrEmpty(id) || null == mBetaCustomers){
			
			return result;
			
		}

		for(String str : mBetaCustomers){
			
			if(str.equals(id)){
				
				return true;
				
			}
		}
		
		return result;
	}

	
	/**
	 * check whether the app automatically connected
	 * @return
	 */
	public boolean isAutoConnect(){
		
		
        // Decision order: a session disable forces false. Otherwise, under admin control the
        // engine setting applies, unless the auto-connect toggle is shown and the user has saved a
        // preference, in which case the preference wins. Without admin control, the user
        // preference alone decides.
        UserPref uPref = UserPref.getInstance(mContext);
        boolean autoConnectDefault = false;
        boolean autoConnect = false;

        if (isSessionAutoConnectDisabled()) {

            autoConnect = autoConnectDefault;

        } else {
            // If its not admin control then user can
            // reset the flag
            if (mEngineXml.isAutoConnectAdminCotrolled()) {

                // In this case user preferences can be overriden
                autoConnect = mEngineXml.isWifiAutoConnectEnabled();
                if (!mEngineXml.showAutoConnectForWiFi()) {
                	// While the toggle is hidden, any saved preference is removed. If the toggle
                	// is later shown, the engine value applies until the user chooses again.
                	uPref.removeAutoconnectPref();
                } else if (uPref.autoConnectPrefExists()) {
                    autoConnect = uPref.isAutoconnect();
                }

            } else {
                autoConnect = uPref.isAutoconnect();
            }
        }
		
		return autoConnect;
	}
	

	public boolean showAutoConnect(){
	    
	    		
		// Shown only when both the app resource flag and engine.xml allow it. isAutoConnect uses
		// the engine half of this to decide whether user preferences count.
		boolean showAutoConnectControl =  mContext.getResources().getBoolean(R.bool.show_auto_connect_control);	
		
		return showAutoConnectControl && mEngineXml.showAutoConnectForWiFi();
				
	}
	
	public boolean getRememberPassword() {
		
		AccountsXml acct = getAccounts();
		
		// Defaults to true when no accounts object exists; otherwise follows allowEditCache.
		boolean savePwdAllowed = true;
				
		if (acct!=null) {
			savePwdAllowed = acct.allowEditCache();
		}
		
		return savePwdAllowed;
		
	}

    public boolean isManualQualityTestAllowed() {

        return (mConnectionProfiler.isManualTestEnabled());
    }

	public static String getProfilePath(){
		// Static and independent of any instance; null until getInstance has created the Profile
		// directory handle.
		if(mProfileDirHndl != null){
			return mProfileDirHndl.toString();
		}
		return null;
	}


	    public boolean isDirAutoConnectEnabled() {

		    return (mEngineXml.isWifiAutoConnectEnabled());
	    }
	    
	public boolean isAdminControlledAutoConnect() {
	    
            return (mEngineXml.isAutoConnectAdminCotrolled());
    }
	
	public boolean isDirAutoConnectDefined(WiFiNetwork net) {

        // The lookup goes through the live singleton rather than this object. Any auto-connect
        // value except DIR_NO_AUTOCONNECT counts as defined, and an unknown directory gives false.
        IpassDirectoryRecord dirRec = Config.getInstance(mContext).getDirectoryRecord(net.getDirID());
        boolean dirAutoConnect = false;
        if (dirRec != null) {
            Log.i(TAG, "Directory auto connect type is " + dirRec.getDirAutoConnect());

            if (!dirRec.getDirAutoConnect().equals(EngineXml.DirectoryACValues.DIR_NO_AUTOCONNECT)) {
                dirAutoConnect = true;
            }
        }

        return dirAutoConnect;
    }
	
	public boolean isAutoConnectEnabledinDir(String dirId) {

        boolean dirAutoConnect = false;
        // Stricter than isDirAutoConnectDefined: only the exact DIR_AC_ENABLED value yields true.
        IpassDirectoryRecord dirRec = Config.getInstance(mContext).getDirectoryRecord(dirId);
        if (dirRec != null) {
            dirAutoConnect = dirRec.getDirAutoConnect().equals(EngineXml.DirectoryACValues.DIR_AC_ENABLED);
        }

        return dirAutoConnect;
    }
	
	@Override
	public String toString() {
		// Returns early so the getters below are not called on parsers that may not have loaded.
		if(!mValid) {
			return("### Config (not valid)\n");
		}

		return("### Config\n" + 

				"getCompanyID="
						+ ((!StringUtil.isNullOrEmpty(this.getCompanyID())) ? this
								.getCompanyID().toString() : "") + "\n"
						+ "getAmIOnList=" + this.getAmIOnList().toString()
						+ "\n" + "getAppName=" + this.getAppName() + "\n"
						+ "getCustomerAuthPrefix="
						+ this.getCustomerAuthPrefix() + "\n"
						+ "getDialerIdUrl=" + this.getDialerIdUrl() + "\n"
						+ "getDSRegistrationUrl=" + this.getDSRegistrationUrl()
						+ "\n" + "getHotspotFinderUrl="
						+ this.getHotspotFinderUrl() + "\n"
						+ "getiPassNetworkIcon=" + this.getiPassNetworkIcon()
						+ "\n" + "getSplashScreen=" + this.getSplashScreen()
						+ "\n" + "getSqmClientUrl=" + this.getSqmClientUrl()
						+ "\n" + "getSqmConnectionUrl="
						+ this.getSqmConnectionUrl() + "\n" + "getTitle="
						+ this.getTitle() + "\n" + "isTestProfie="
						+ (this.isTestProfile() ? "true" : "false") + "\n"
						+ "isValid=" + (this.isValid() ? "true" : "false")
						+ "\n");

	}


	public List<String> getPolicyFilesList() {

		List<String> policiesList = mEngineXml.getPolicyFilesList();

		return policiesList;

	}

	public void disableSessionAutoConnect(boolean val) {
	
		mSessionACDisabled = val;
		
	}

	public boolean isSessionAutoConnectDisabled() {
		
	
		return mSessionACDisabled;
		
	}

   public String getLocalizedResource(String pathWithoutExtension) {
        
        // Returns a full path with .xml for the current locale, for example <path>-fr-CA.xml. Only
        // that first candidate is checked on disk; the language fallback name is returned without
        // a check, so callers test existence themselves. Returns null for an empty path or on an
        // exception.
        String fileName = null;
        
        try {
            if (StringUtil.isNullOrEmpty(pathWithoutExtension)) {
                Log.i(TAG,"loadLocalizeResource: Resource file is Not specified");
                return fileName;
            }
            
            Locale default_locale = Locale.getDefault();
            String locale_data = default_locale.toString();
            String locale_data1 = locale_data.replace("_", "-");
            fileName = pathWithoutExtension + "-" + locale_data1+".xml";

            File file = new File(fileName);  
            
            // fall back to a language based file name if the locale file does not exist
            if(!file.exists()) {  
                Log.i(TAG,fileName+" Not present");
                //build the locale name for en and ja:
                //ja-> ja-JP
                //en->en-US
                //others will be default to be language-LANGUAGE
                default_locale = Locale.getDefault();
                locale_data = default_locale.toString();
                String locale_language =  default_locale.getLanguage();
                
                if(locale_language.equalsIgnoreCase("en"))
                    locale_data1 = locale_data + "-US";
                else if(locale_language.equalsIgnoreCase("ja"))
                    locale_data1 = locale_data + "-JP";
                else
                    locale_data1 = locale_language +"-"+locale_language.toUpperCase(Locale.ENGLISH );
                
                fileName = pathWithoutExtension + "-" + locale_data1 + ".xml";      
            }

        } catch (Exception e) {
            if (e != null) {
                Log.e(TAG, "failed to find device's localdata: "+ e.getMessage());
            }
            fileName = null;
        } 
        
        return fileName;
    }
    
    public List<FAQ> getParsedHelpContent(Context context) {
    	
    	// Public entry always starts with localized names. The private overload switches to en-US
    	// names only when nothing localized is found.
    	final boolean defaultHelpRequired  =  false;
    	
    	return getParsedHelpContent(context, defaultHelpRequired);
    }
    
    private List<FAQ> getParsedHelpContent(Context context, boolean defaultHelpRequired) {
    	
    	// Works in two stages that share one HelpXml: first the Help file from Custom then
    	// Profile, then partner and global help from a list that depends on branding. In each
    	// stage the first existing file is parsed and the rest are skipped.
    	HelpXml helpXml = new HelpXml();
    	List<FAQ> helpList = new ArrayList<FAQ>();
    	
    	boolean checkDefaultHelpFile = true;
    	ArrayList<String> paths = new ArrayList<String>();

    	paths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.None, "Help"));
    	paths.add( makeConfigPath( Config.EnumLocation.Profile, Config.EnumSubStore.None, "Help"));
    	
    	for (String path : paths) {
    		String file;
    		if (defaultHelpRequired) {
    			file =  loadDefaultHelpResource(path);
    			checkDefaultHelpFile = false;
    		} else {
    			file =  getLocalizedResource(path);
    		}
    		
    		if (file == null) {
    			continue;
    		}

    		File helpFile = new File(file);
    		if (helpFile.exists()) {
    			parseFile(file, helpXml);
    			checkDefaultHelpFile = false;
    			break;
    		}
    	}
    	
        // Puts questions and answer from the xml file to a Queue
        addHelpToQueue(helpList, helpXml);
        
		paths.clear();
		paths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.PartnerConfig, "PartnerHelp"));
		paths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.PartnerConfig, "PartnerHelp"));

    	boolean isFAQRequired;
    	// Unbranded builds search the custom and bundled omconfig folders plus the bundled
    	// omclientconfig GlobalHelp. Branded builds add only omclientconfig GlobalHelp, and only
    	// when iscore_brand is true.
    	if(!Util.isBranded(context)) {
    		  paths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.OmConfig, "PartnerHelp"));
    		  paths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.OmConfig, "GlobalHelp"));
        	  paths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmConfig, "GlobalHelp"));
        	  paths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "GlobalHelp"));
    	} else {
    		isFAQRequired = mContext.getResources().getBoolean(R.bool.iscore_brand);
    		if(isFAQRequired ) {
    			paths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "GlobalHelp"));	
    		}
    	}
    	
        String file;
    	for (String path : paths) {
    		if (defaultHelpRequired) {
    			file =  loadDefaultHelpResource(path);
    			checkDefaultHelpFile = false;
    		} else {
    			file =  getLocalizedResource(path);
    		}
    		
    		File helpFile = new File(file);
    		if (helpFile.exists()) {
    			parseFile(file, helpXml);
    			checkDefaultHelpFile = false;
    			break;
    		}
    	}
    	
    	// if no localized help exists in any location, retry with the default locale
    	if (checkDefaultHelpFile) {
        	defaultHelpRequired  =  checkDefaultHelpFile;
        	// The recursive result replaces helpList, so anything gathered in this localized pass
        	// is dropped.
        	helpList = getParsedHelpContent( context, defaultHelpRequired);
    	} else {
    		addHelpToQueue(helpList, helpXml);
    	}
        
        return helpList;
    }

    public String makeConfigPath( EnumLocation loc, EnumSubStore zipStore, String file) {
    	String basePath = "";
    	String res = "";
    	
    	switch (loc) {
    		case Bundle :
    			basePath = mContext.getDir("bundle", Context.MODE_PRIVATE).getPath() + File.separatorChar;
    			break;
    		case Profile :
    			res = mConfigPath+ file;
    			return res;
    		case Custom :
    			basePath = mConfigPath + "Custom" + File.separatorChar;
    			break;
    	}
    	switch( zipStore) {
    		case OmClientConfig :
    			res = basePath + "omclientconfig" + File.separatorChar + file;
    			break;
    		case OmConfig :
    			res = basePath + "omconfig" + File.separatorChar + file;
    			break;
    		case PartnerConfig :
    			res = basePath + "partnerconfig" + File.separatorChar + file;
    			break;
    		case None :
    			res = basePath + file;
    			break;
    	}
    	return res;
    }
    
    public File findConfigFile( EnumFileLocation[] locs, OMFilename filename) {
    	// The order of locs is the priority: paths are built in that order, and the first folder
    	// where OMFilename finds a match wins. Returns null when nothing matches or locs is empty.
    	File res = null;
    	
    	LinkedList<String> searchPaths = new LinkedList<String>();

    	
    	for (EnumFileLocation loc : locs) {
    		String path = "";
    		switch(loc) {
	        	case AppBundle_OmClientConfig :
	        		// An empty file name makes makeConfigPath return the folder itself, ending in
	        		// a separator, which is then searched.
	        		path = makeConfigPath( EnumLocation.Bundle, EnumSubStore.OmClientConfig, "");
	        		break;
	        	case AppBundle_OmConfig :
	        		path = makeConfigPath( EnumLocation.Bundle, EnumSubStore.OmConfig, "");
	        		break;
	        	case AppBundle_PartnerConfig :
	        		path = makeConfigPath( EnumLocation.Bundle, EnumSubStore.PartnerConfig, "");
	        		break;
	        	case AppProfile :
	        		path = makeConfigPath( EnumLocation.Profile, EnumSubStore.None, "");
	        		break;
	        	case AppProfile_Custom :
	        		path = makeConfigPath( EnumLocation.Custom, EnumSubStore.None, "");
	        		break;
	        	case AppProfile_OmConfig :
	        		path = makeConfigPath( EnumLocation.Custom, EnumSubStore.OmConfig, "");
	        		break;
	        	case AppProfile_PartnerConfig :
	        		path = makeConfigPath( EnumLocation.Custom, EnumSubStore.PartnerConfig, "");
	        		break;
    		}
    		searchPaths.add( path);
    	}
    		
    	for (String path : searchPaths) {
    		res = filename.searchIgnoringExtnCase(path);
    		if (res != null) {
    			Log.i(TAG, "File found: " + filename + " at: " + res.getPath());
    			break;
    		}
    	}
    	return res;
    }
    
    private void parseFile(String mFileName, HelpXml helpXml) {
        FileInputStream fis = null;

        // Sets the file name on the parser before reading. Failures to open or parse are logged
        // and leave helpXml as it was after the failed read.
        try {
            if (mFileName == null) {
                Log.e(TAG, "file not defined: " + mFileName);
                return;
            }
            fis = new FileInputStream(mFileName);
            if (helpXml != null) {
                helpXml.setFileName(mFileName);
                helpXml.readXML(fis);
            } else {
                Log.e(TAG, helpXml + "file not defined");
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "failed to load: " + mFileName + e.getMessage());
        } finally {
            close(fis);
        }
    }
    
    public boolean helpFileExists() {
		// Checks existence only and parses nothing. Localized candidates are tried first, then the
		// en-US names through isDefaultHelpExists.
		boolean helpExists = false;
    	ArrayList<String> searchPaths = new ArrayList<String>();
    	
    	searchPaths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.None, "Help"));
    	searchPaths.add( makeConfigPath( Config.EnumLocation.Profile, Config.EnumSubStore.None, "Help"));

    	searchPaths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.PartnerConfig, "PartnerHelp"));
    	
    	boolean isFAQRequired;
    	 if(!Util.isBranded(mContext)) {
    		 searchPaths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.OmConfig, "GlobalHelp"));
     		 searchPaths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmConfig, "GlobalHelp"));
         	 searchPaths.add(makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "GlobalHelp"));
    	 } else {
    		 isFAQRequired = mContext.getResources().getBoolean(R.bool.iscore_brand);
    		 if(isFAQRequired ) {
    			 searchPaths.add(makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "GlobalHelp"));	 
    		 }
    	 }
    	
    	
    	
    	for (String path : searchPaths) {
    		String fileName =  getLocalizedResource(path);
    		File helpFile = new File(fileName);
    		if (helpFile.exists()) {
    			helpExists = true;
    			break;
    		}
    	}
    	// if no localized help file exists, check for the default locale help files
    	if (!helpExists) {
			helpExists = isDefaultHelpExists(mContext);
		}
    	    	
        return helpExists;
    }
    
    private void addHelpToQueue(List<FAQ> helpList, HelpXml helpXml) {
        Queue<String> questionAnsQueue;

        // The queue alternates question and answer, and each pair becomes one FAQ. With an odd
        // count such as [Q1, A1, Q2], Q1 and A1 become an entry. Removing Q2's missing answer then
        // throws, so the lone question is dropped and the exception is logged.
        try {  
            if (helpXml != null && helpList != null) {
                questionAnsQueue = new LinkedList<String>();
                questionAnsQueue = helpXml.getQueAnsQueue();

                // added to helpList
                while (!questionAnsQueue.isEmpty()) {
                    helpList.add(new FAQ(questionAnsQueue.remove(),
                            questionAnsQueue.remove()));
                }
            } else {
                Log.e(TAG, "Could not find file : " + helpXml);
            }
        } catch (NoSuchElementException ex) {
        	Log.e(TAG, "No such element found in queue : " + ex.getMessage());
        }
    }
	

    /*
     * Loads the engine.xml , any unknown error will be propagated using the exception
     */
	private void loadEngineConfig() throws Exception {
        FileInputStream fis = null;
        
        // Searches the Profile folder only. A missing file returns quietly with the engine config
        // unread, while open or parse errors propagate to loadBasicConfig or the static
        // loadDirectories.
        try {
        	
            EnumFileLocation[] locs = {EnumFileLocation.AppProfile};
            File file = this.findConfigFile(locs, EngineXml.FILENAME);
            
            if (file == null) {
                Log.e(TAG, "File not found, fileName = " + EngineXml.FILENAME);
                return;
            }
           
                fis = new FileInputStream(file);
                mEngineXml.readXML(fis);
            
        } finally {
            close(fis);
        }
    }
	
	/*
	 * Loads the profile.xml , any unknown error will be propagated using the exception
	 */
	private void loadProfile() throws Exception {
		
	    FileInputStream fis = null;
        
        try {
        	
            EnumFileLocation[] locs = {EnumFileLocation.AppProfile};
            File file = this.findConfigFile(locs, ProfileXml.FILENAME);
            
            if (file == null) {
                Log.e(TAG, "File not found, fileName = " + ProfileXml.FILENAME);
                return;
            }
           
            fis = new FileInputStream(file);
            mProfileXml.readXML(fis);
            // Copies the profile id and account id into the builder; getProfileID and getCompanyID
            // read them from there.
            mProfileBuilder.setProfileId(mProfileXml.getProfileId());
            mProfileBuilder.setCompanyId(mProfileXml.getAccountId());
            
        } finally {
            Config.close(fis);
        }
	    
	}
	
    private void loadServerInterfaceConfig() throws Exception {

        FileInputStream fis = null;
        try {

            EnumFileLocation[] locs = {EnumFileLocation.AppProfile};
            File file = this.findConfigFile(locs, ServiceInterfaceXml.FILENAME);

            if (file == null) {
                Log.e(TAG, "File not found, fileName = " + ServiceInterfaceXml.FILENAME);
            } else {

                fis = new FileInputStream(file);
                mServiceInterfaceXml.readXML(fis);

            }

            // Runs even when the file is missing, copying whatever the unread parser returns into
            // the builder.
            String url = mServiceInterfaceXml.getSqmClientUrl();
            mProfileBuilder.setSQMClientURL(url);

            url = mServiceInterfaceXml.getSqmConnectionQualityUrl();
            mProfileBuilder.setSQMConnectionQualityURL(url);

            url = mServiceInterfaceXml.getSqmUrl();
            mProfileBuilder.setSQMFalsePositiveURL(url);
            
            url = mServiceInterfaceXml.getISEELVerificationURL();
            mProfileBuilder.setISEELVerificationURL(url);
        } finally {
            Config.close(fis);
        }
    }
    
    private void loadAccounts() throws Exception {
    	// With auto-assigned credentials the parsed object is not installed. Instead a few values
    	// from it are applied to the existing mAccountsXml through setUpAutoAssignedAccounts, so
    	// mAccountsXml must already exist; loadBasicConfig and createAccounts create it first.
    	// Otherwise the parsed object replaces it.
    	AccountsXml accountsXml = readAccountsXml();
	    if (UserPref.getInstance(mContext).isAutoAssignedCredentials()) {
    	
	        Log.i(TAG, "AutoAssigned credentials, skipping reading of accounts xml");
	        UserPref userPref = UserPref.getInstance(mContext);
	        String prefix = accountsXml.getPrefix();
	        boolean prefixConfigured = StringUtil.isNullOrEmpty(prefix) ? false : true;
	        String domain = userPref.getSavedDomain();
	        boolean hasDomain = StringUtil.isNullOrEmpty(domain.trim()) ? false : true;
	        boolean acaEnabledInAccounts = false;
	        
	        // The ACA flag from the file is used only for ACA_MIGRATED credentials; for every
	        // other type false is passed.
	        if(UserPref.getInstance(mContext).getCredType() == EnumCredentialType.ACA_MIGRATED) {
	            acaEnabledInAccounts = accountsXml.getIsAcaEnabled();
	        }
	        boolean isRTNPreAuthEnabled = accountsXml.getIsPreAuthValidationEnabled();
	        String authFormat = accountsXml.getAuthFormat();
	        mAccountsXml.setUpAutoAssignedAccounts(prefixConfigured, prefix, hasDomain, acaEnabledInAccounts, isRTNPreAuthEnabled, authFormat, accountsXml.getResourceFilename());
	    } else {
    		
    		mAccountsXml = accountsXml;
    	}
    }
    
	/*
	 * Reads the accounts xml values
	 */
	private AccountsXml readAccountsXml() {
        FileInputStream fis = null;
        
        // Never returns null: a missing file or a parse error still yields this object, unread or
        // partly read.
        AccountsXml accountXml = new AccountsXml();
        
        try {

            EnumFileLocation[] locs = {EnumFileLocation.AppProfile};
            File file = this.findConfigFile(locs, AccountsXml.FILENAME);
            
            if (file == null) {
                Log.e(TAG, "File not found, fileName = " + AccountsXml.FILENAME);
                return accountXml;
            }
            
            fis = new FileInputStream(file);
            accountXml.readXML(fis);
            
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            Config.close(fis);
        }
        
        return accountXml;
	    
	}
	

	
	/**
	 * Loads the cmPolicy.xml
	 */
	 private void loadCMPolicy() {
	        
	        FileInputStream fis = null;
	        
	        // A missing file resets the policy object; a parse error is logged as a warning only.
	        try {
	            
	            EnumFileLocation[] locs = {EnumFileLocation.AppProfile};
	            File file = this.findConfigFile(locs, CMPolicyXml.FILENAME);
	            
	            if (file == null) {
	                Log.i(TAG,"File not found, fileName = "+ CMPolicyXml.FILENAME);
	                
	                mCmPolicyXml.reset();
	                return;
	            } 
	                fis = new FileInputStream(file);
	                mCmPolicyXml.readXML(fis);
	            
	        } catch (Exception ex) {
	            Log.w(TAG, String.format("%s not included in profile", CMPolicyXml.FILENAME));
	        } finally {
	            Config.close(fis);
	        } 
	}
	
	/**
	 * Loads the CustomCMPolicy.xml
	 */
	 private void loadCustomCMPolicy() {

	        FileInputStream fis = null;

	        // Searched only in the Custom folder; allowedInSecureLogin reads the result.
	        try {

	            EnumFileLocation[] locs = {EnumFileLocation.AppProfile_Custom};
	            File file = this.findConfigFile(locs, CustomCMPolicy.FILENAME);

	            if (file == null) {
	                Log.i(TAG,"File not found, fileName = "+ CustomCMPolicy.FILENAME);
	                
	                mCustomCMPolicy.reset();
	                return;
	            }
	            fis = new FileInputStream(file);
	            mCustomCMPolicy.readXML(fis);
	        } catch (Exception ex) {
	            Log.w(TAG, String.format("%s not included in profile", CustomCMPolicy.FILENAME));
	        } finally {
	            Config.close(fis);
	        } 
	}
	
	/**
	 * Loads the uiConfig.xml
	 */
	 private void loadUIConfig() {
	        
	        FileInputStream fis = null;
	        
	        // A missing file leaves the UIConfigXml built by loadConfig unread.
	        try {
	            
	            EnumFileLocation[] locs = {EnumFileLocation.AppProfile};
	            File file = this.findConfigFile(locs, UIConfigXml.FILENAME);
	            
	            if (file == null) {
	                Log.i(TAG, "File not found, fileName = "+ UIConfigXml.FILENAME);
	                return;
	            }
	            fis = new FileInputStream(file);
	            mUiconfigXml.readXML(fis);
	            
	        } catch (Exception ex) {
	            Log.w(TAG, String.format("%s does not exist", UIConfigXml.FILENAME));
	        } finally {
	            Config.close(fis);
	        } 
	}

    /*
     * Loads each directory<Directory ID>.xml from profile folder,load all the parsed directory xml files in mDirectoryXmlList
     */
	private boolean loadDirectories(boolean isRequestForUpdate) {
	    boolean bRet = false;
	    
	    // An engine config with no directories counts as success, so loadConfig continues. An
	    // exception gives false.
	    try {
            // Load directories
            if (mEngineXml.getDirectoryList().size() == 0) {
                
                return true;
            }
            bRet = loadDirectoryXMLs(isRequestForUpdate);
	    } catch (Exception ex) {
	        Log.e(TAG, "Exception:",ex.getMessage());
	    }
	    
	    return bRet;
	}
	
	/*
	 * Iterate for Directory list from engine.Xml()
	 * open and read each directory<dir id>.xml file
	 * here mDirectoryXmlList is populated
	 */
	private boolean loadDirectoryXMLs(boolean isRequestForUpdate) {

	    // Walks directories in engine.xml order. For updates, each zip is extracted first, and any
	    // extraction failure returns false at once. A missing or unparsable XML stops the loop
	    // with false, while a file that parses but reports invalid is skipped without failing.
	    // Directories added before a failure stay in mDirectoryXmlList.
	    boolean bRet = true;

	    FileInputStream fis = null;
	    try {
	        Log.i(TAG, "Creating DirectoryXmlList...");
	        //Load Directory<Directory ID>.xml file into DirectoryXml
	        for (IpassDirectoryRecord dirInfo : mEngineXml.getDirectoryList()) {
	            
	            String dirFileName = dirInfo.getDirFileName();
	            DirectoryXml dirXml = new DirectoryXml( dirFileName);
	            // The path is this instance's directory plus the file name DirectoryXml derives
	            // from dirFileName.
	            String xmlFile = mConfigPath+dirXml.getFileName();
	            Log.i(TAG,"Creating List directory id ="+dirInfo.getDirectoryId()+ ", filename = "+ dirXml.getFileName());
	            if (isRequestForUpdate) {
	                if(!extractZipedDirectory(mContext, dirFileName)) {
	                    Log.e(TAG, "Invalid directory file : ", dirFileName);
	                    return false;
	                }
	            }
	            
	            fis = null;
	            try {
	                fis = new FileInputStream(xmlFile);
	                dirXml.readXML(fis);
	                if (dirXml.isValid()) {
	                    mDirectoryXmlList.add(dirXml);
	                } else {
	                    Log.e(TAG, "Invalid directory entry : ",dirXml.getFileName());
	                }
	            } catch (FileNotFoundException fnfe) {
	                Log.e(TAG, "File not found: ",dirXml.getFileName(), fnfe.getMessage());
	                bRet = false;
	                break;
	            }  catch (Exception ex) {
	                Log.e(TAG, "Exception for file: ", dirXml.getFileName(),ex.getMessage());
	                bRet = false;
	                break;
	            } finally {
	                Config.close(fis);
	                fis = null;
	            }
	        }
	    } catch (Exception ex) {
	        Log.e(TAG, "Exception: " + ex.getMessage());
	        bRet = false;
	    }

	    return bRet;
	}
	
	
    public String getGeoregion(String directoryId) { 

		// Linear search over the loaded directory XMLs; an unknown id gives an empty string.
		for (DirectoryXml dirRec : this.mDirectoryXmlList) {
			if (directoryId.equals(dirRec.getId())) {
				return dirRec.getGeoRegion();
				
			}
		}
		return "";

	}
	
	private String loadDefaultHelpResource(String pathWithoutExtension) {

		// Always builds the en-US name, for example <path>-en-US.xml. An empty or null path
		// returns an empty string.
		String fileName = "";
		if (StringUtil.isNullOrEmpty(pathWithoutExtension)) {
			Log.i(TAG,
					"loadLocalizeResource: Resource file is Not specified");
			return fileName;
		}

		// setting default locale to US English
    	String locale_data1 = "en-US";
    	
		fileName = pathWithoutExtension + "-" + locale_data1 + ".xml";


		return fileName;
	}
	
	 private boolean isDefaultHelpExists(Context context) {
		 
		 // Checks only en-US names. Unbranded builds cover the Help files, bundled PartnerHelp,
		 // and bundled omconfig and omclientconfig GlobalHelp. Branded builds add omclientconfig
		 // GlobalHelp only when iscore_brand is true.
		 boolean helpExists = false;
			ArrayList<String> searchPaths = new ArrayList<String>();
	    	
	    	searchPaths.add( makeConfigPath( Config.EnumLocation.Custom, Config.EnumSubStore.None, "Help"));
	    	searchPaths.add( makeConfigPath( Config.EnumLocation.Profile, Config.EnumSubStore.None, "Help"));

	    	searchPaths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.PartnerConfig, "PartnerHelp"));
	    	
	    	 if(!Util.isBranded(mContext)) {
	     		 searchPaths.add( makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmConfig, "GlobalHelp"));
	         	 searchPaths.add(makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "GlobalHelp"));
	    	 } else {
	 	    	boolean isFAQRequired = mContext.getResources().getBoolean(R.bool.iscore_brand);
	    		 if(isFAQRequired ) {
	    			 searchPaths.add(makeConfigPath( Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "GlobalHelp"));	 
	    		 }
	    	 }
	    	
	    	
	    	
	    	for (String path : searchPaths) {
	    		String fileName =  loadDefaultHelpResource(path);
	    		File helpFile = new File(fileName);
	    		if (helpFile.exists()) {
	    			helpExists = true;
	    			break;
	    		}
	    	}
	   	    
	        return helpExists;
	 }
	 
	/**
	 * Loads the preauth config xml
	 */
	private void loadPreAuthConfig() {
		FileInputStream fis = null;
		try {	
			 
			// Custom overrides the profile copy, and a missing file leaves the PreAuthXml created
			// in loadConfig unread. The stream is closed after parsing and again in finally; a
			// second close is harmless for FileInputStream.
			EnumFileLocation[] locs = {EnumFileLocation.AppProfile_Custom, EnumFileLocation.AppProfile};
		        
			File preAuthFile = this.findConfigFile(locs, PreAuthXml.PREAUTH_CONFIG_FILENAME);
		      
			if (preAuthFile != null) {
				
	            Log.i(TAG, "Loading...", PreAuthXml.PREAUTH_CONFIG_FILENAME);
	            fis = new FileInputStream(preAuthFile);
				mPreAuthXml.readXML(fis);
				
				close(fis);
			} else {
				Log.i(TAG, "File not found, fileName = ", PreAuthXml.PREAUTH_CONFIG_FILENAME);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error while Pre auth XML");
		} finally {
			close(fis);
		}
	}
		
	public PreAuthNetwork getPreAuthNetwork(String ssid) {
		return mPreAuthXml.getPreAuthNetwork(ssid);
	}
		
	public PreAuthCondition getPreAuthCondition(String id) {
		return mPreAuthXml.getPreAuthCondition(id);
	}
	
	/* Loads all account related info from the accounts xml.
	 */
	public void createAccounts() {
	    // A fresh object is needed because loadAccounts may configure mAccountsXml in place rather
	    // than replace it. Errors are logged only.
	    try  {
            mAccountsXml = new AccountsXml();
            this.loadAccounts();
	    } catch(Exception ex) {
	        Log.e(TAG, "createAccounts: exception while creating accounts", ex.getMessage());
	    }
	    
	}
	
	public boolean isValidPlatform() {
	    boolean result = true;
	    
	    String platform = null;
	    
	    if(mProfileXml != null) {
	       platform = mProfileXml.getPlatform();
	    } 
	    
	    // True only for a platform equal to Android, ignoring case. A missing profile object or an
	    // empty platform gives false.
	    if(StringUtil.isNullOrEmpty(platform) || !platform.equalsIgnoreCase("Android")) {
	        Log.e(TAG, platform + " profile request is invalid");
	        result = false;
	    }
	    
	    return result;
	}
	
	/*
	 * Looks for a file in various folders under resources, in the order of the
	 * given locations (res/raw, res/xml or assets).
	 */
	public static InputStream findBundledResource( EnumResLocation locs[], OMFilename filename) {
		
		// Static, but reads the stored context, so getInstance must have run. Locations are tried
		// in the given order and the first stream found is returned still open for the caller to
		// close. Returns null when nothing matches.
		InputStream is = null;
		
		Resources res = mContext.getResources();
		String packageName = mContext.getPackageName();
		
		for (EnumResLocation loc : locs) {
			switch(loc) {
	        	case Res_Raw :
	        		is = findResource( res, String.format("%s:raw/", packageName), filename);
	        		break;
	        	case Res_Xml :
	        		is = findResource( res, String.format("%s:xml/", packageName), filename);
	        		break;
	        	case Assets :
	        		is = findInAssets( res, filename);
	        		break;
			}		
			if (is != null) {
				break;
			}
		}
		return is;
	}
	
	private static InputStream findInAssets( Resources resources, OMFilename filename) {
		if (resources != null) {
			// Tries each name variant from OMFilename in turn; an IOException from open means that
			// name is absent, and the next one is tried.
			List<String> filenames = filename.getFileNamesWithVariedExtn();
			for (String name : filenames) {
				try {
					return resources.getAssets().open( name);
				} catch (IOException ex) {}
			}
		}
		return null;
	}
	
	private static InputStream findResource( Resources resources, String folder, OMFilename filename) {
		InputStream stream = null;
		// Resolves fully qualified names such as <package>:raw/<name>. getIdentifier returns 0
		// when no such resource exists, so the first nonzero id is the one opened.
		List<String> filenames = filename.getFileNamesWithVariedExtn();
		for (String name : filenames) {
			int rId = resources.getIdentifier( folder+name, null, null);
			if (rId != 0) {
				stream = resources.openRawResource( rId);
				break;
			}
		}			
		return stream;
	}

	public boolean isCheckCredEnabled() {
		boolean isCheckCredConfigEnabled = mEngineXml.getCredentialsCheck();
		
		// Requires both that cached credentials may be edited and that engine.xml enables the
		// credentials check.
		return getAccounts().allowEditCache() && isCheckCredConfigEnabled ;
	}

    /**
     * Creates the VPN configuration
     */
    public void loadVpnConfig() {
        
        Log.i(TAG, "loadVpnConfig");
        
        // A new VpnConfig is built on every call, including each locale change, and is given this
        // instance.
        mVpnConfig = new VpnConfig(mContext,this);
        
    }
    
    public VpnConfig getVpnConfig() {return mVpnConfig;};
    
    public String getKronosDnsHostNameSuffix() {
        return mProfileBuilder.getKronosDnsHostNameSuffix();
    }
    
    public boolean isRebranded() {
        return mUiconfigXml.isRebranded();
    }
    
    public String getAmIOnUrl() {
        return AppParams.getAmIOnUrl();
    }
    
    
    /**
     * Both static helpers act on the live instance only, never on the update instance, so
     * mInstance must be non-null.
     */
    public synchronized static void clearDirectories() {
        mInstance.mEngineXml.clearDirectories();
    }
    
    public synchronized static void loadDirectories() {
       try { 
        // Re-reads only engine.xml into a fresh EngineXml; mDirectoryXmlList keeps its current
        // contents. Errors are logged.
        mInstance.mEngineXml  = new EngineXml();
        mInstance.loadEngineConfig();
       } catch(Exception ex) {
           Log.e(TAG, ex.getMessage());
       }
    }
    
	/**
	 * A locale change reloads only the localized strings, contact info and VPN config; no other
	 * file is read again.
	 */
	private class LocaleChangeReceiver extends OMEventReceiver<OMLocaleEvent> {
		@Override
		public void onEvent(OMLocaleEvent event) {
			Log.i(TAG, "received local change");
			loadLocalizeResource();
            loadContactInfoConfig();
            loadVpnConfig();
		}
	}
	
    public String getLogServiceUrl() {
        return mProfileBuilder.getLogServiceUrl();
    }
    
    /**
     * Logical folders understood by findConfigFile. AppProfile is the instance directory, the
     * other AppProfile values are Custom and its subfolders, and the AppBundle values are
     * subfolders of the private bundle directory.
     */
    public static enum EnumFileLocation {
    	AppProfile_PartnerConfig,
    	AppProfile_OmConfig,
    	AppProfile_Custom,
    	AppProfile,
    	AppBundle_PartnerConfig,
    	AppBundle_OmConfig,
    	AppBundle_OmClientConfig
    }
    
    /**
     * Places findBundledResource looks in: the raw and xml resource folders and the assets tree.
     */
    public static enum EnumResLocation {
    	Res_Raw,
    	Res_Xml,
    	Assets
    }

    /**
     * Root folders for makeConfigPath; Profile also skips the sub-store step.
     */
    public static enum EnumLocation {
    	Custom,
    	Profile,
    	Bundle
    }
    
    /**
     * Subfolders appended after a Bundle or Custom root; None appends nothing.
     */
    public static enum EnumSubStore {
    	None,
    	OmClientConfig,
    	OmConfig,
    	PartnerConfig
    }

	public boolean allowedInSecureLogin(String ssid) {
		return mCustomCMPolicy.allowedInSecureLogin(ssid);
	}
	
}
