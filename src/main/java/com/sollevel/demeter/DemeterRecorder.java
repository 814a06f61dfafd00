/*
 * Builds one Demeter record from a caller's XML payload, tags it with profile, client, session and
 * suspension attributes, and hands it to the SQM data collector, which writes it for later upload.
 * The constructor sets the record class's static test-mode flag, which feeds the dbsave attribute
 * of every record formatted afterwards, so it must run before records are created.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.sqm.SQMDataCollector;
import com.sollevel.sqm.SQM_ERR_CODE;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;

/**
 * 
 * The DemeterRecorder class creates sqm record with xml payload provided by DemeterManager/test app
 * pushes sqm record to sqm queue to be uploaded 
 *
 * */
class DemeterRecorder {
	
	private static String TAG="OM.DemeterRecorder";
	protected static File mDemeterDir;
	protected static String mFileName;
	private Context mContext;
	
	/**
	 * The test-mode flag is static on DemeterRecord, so the most recently constructed recorder
	 * decides it for all records, not just its own.
	 */
	DemeterRecorder (boolean isTestMode, Context context){
		DemeterRecord.setTestMode(isTestMode);
		mContext = context;
	}

	public void createRecordFile(Context ctx, String type, String payload, String usid) {

		ApplicationPrefs appPrefs;
		String xtrAttr1 = "";
		// Serializes record creation per recorder instance, so concurrent callers on one recorder
		// build and write one record at a time.
		synchronized (this) {
			
			Log.d(TAG, new Object[]{"createRecordFile for", type, "type"});

			DemeterRecord rec = new DemeterRecord(payload);
			Config clientConfig = Config.getInstance(ctx);
			String profileId = clientConfig.getProfileID();
			String profileVersion = clientConfig.getProfileVersion();
			
			// extAttr1 is "<trimmed profile id>.V<trimmed version>", e.g. " P12 " with "3" gives
			// "P12.V3" and a missing version gives "P12.V0"; with no profile id it stays empty,
			// and empty attributes are left out of the XML.
			if (!StringUtil.isNullOrEmpty(profileId)) {
				//build xtrAttr1 info
				StringBuilder xtrAttr1sb = new StringBuilder(profileId.trim());
				xtrAttr1sb.append(".V");
				if (StringUtil.isNullOrEmpty(profileVersion)) {
					xtrAttr1sb.append("0"); 
				} else {
					xtrAttr1sb.append(profileVersion.trim());
				}
				xtrAttr1 = xtrAttr1sb.toString();
			}
			String xtrAttr2;
			appPrefs = ApplicationPrefs.getInstance(ctx);
			// With the default client id the secured device id is sent instead; otherwise the
			// stored client id is read through the recorder's own context rather than ctx.
			if(appPrefs.isDefaultClientId()) {
				xtrAttr2 = DeviceInfo.getSecuredDeviceId(ctx);
			}
			else {
				xtrAttr2 = ApplicationPrefs.getInstance(mContext).getClientID();
			}
			
			rec.setRecType (type);
			rec.setAttribute ("extAttr1", xtrAttr1);
			rec.setAttribute ("extAttr2", xtrAttr2);
			rec.setAttribute ("extAttr3", usid);
			// activation state 3: app suspended
			if (appPrefs.getAppActivatedState() == 3)
			{
				// extAttr4 is set only in this state; in every other state it is absent and never
				// appears in the record.
				rec.setAttribute ("extAttr4", "suspended");
			}
			
			SQMDataCollector sqmData = SQMDataCollector.getInstance (ctx);

			// The error code is only logged; a failed write is not reported back to the caller.
			SQM_ERR_CODE error = sqmData.writeSQMRecord(rec);
			Log.d(TAG, new Object[]{"WriteSQMRecord returned:" + error});
		}

	}
	

}
