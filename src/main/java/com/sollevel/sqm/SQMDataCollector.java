/*
 * Writes SQM records as text into files under the app's private "SQM" directory, through one
 * shared instance obtained from getInstance. writeSQMRecord(SQMRecord) asks SQMFilters whether to
 * skip the record or alter it, formats it, and passes the text to writeToDisk. The two-argument
 * overload writes text it is given and applies no filters. writeToDisk appends to or overwrites
 * the record's file, as the record's appendFile says. It then appends the same text to a ".txt"
 * debug log named from the record's log file name.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.sqmfilters.SQMFilters;
import com.sollevel.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SQMDataCollector {
	private static SQMDataCollector mSqmDataCollectorInstance = null;
	private static final String TAG="OM.SQMDataCollector";
	private Context mContext;
	
	/**
	 * Context.getDir already creates the directory when it is absent, so the mkdirs branch only
	 * matters if it is still missing. Errors here are only logged, and the instance is built
	 * anyway.
	 */
	private SQMDataCollector(Context context){
		mContext= context;
		File sqmDir = mContext.getDir("SQM", Context.MODE_PRIVATE);
		try {
			if (!sqmDir.exists()) {
				if (!sqmDir.mkdirs()) {
					Log.e(TAG,"unable to create SQM directory");
				}
			}
		} catch (Exception e) {
			String info= String.format("unable to create SQM direcotry %s",e.getMessage());
			Log.e(TAG,info);
		}		
	}
	
	/**
	 * Synchronized so that concurrent first calls build a single instance. The context from the
	 * first call is kept, and contexts passed on later calls are ignored.
	 */
	public synchronized static SQMDataCollector getInstance(Context context){		
		if(mSqmDataCollectorInstance==null){
			mSqmDataCollectorInstance = new SQMDataCollector(context);
		}
		
		return mSqmDataCollectorInstance;
	}
	
	/**
	 * Writes an already formatted record to the record's file without applying any SQM filters.
	 * @param sqmRecord record to write
	 * @param strRec text of record which is in XML 
	 * @return SQM_ERR_CODE in the event of success we get SQM_ERR_CODE.ERR_SUCCESS other wise we return 
	 * the respected error code
	 */
	public SQM_ERR_CODE writeSQMRecord(SQMRecord sqmRecord, String strRec){		
		return writeToDisk(sqmRecord.getFileName(mContext), sqmRecord.appendFile(),sqmRecord.getSQMLogFileName(mContext),strRec);
	}
	
	public SQM_ERR_CODE writeSQMRecord(SQMRecord sqmRecord)
	{
		// Starts as success, so a record that the filters disable returns ERR_SUCCESS even though
		// nothing is written.
		SQM_ERR_CODE sqmErr = SQM_ERR_CODE.ERR_SUCCESS;
		
		if (sqmRecord == null)
		{	
			sqmErr = SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
		}
		else
		{
			try 
			{
				// check if SQM recording is turned off by SQM Filters
				if (SQMFilters.getInstance(mContext).isRecordingDisabled(sqmRecord)) 
				{
					Log.i(TAG, "SQMFilters has turned off recording of " + sqmRecord.getRecType()+ " : " + sqmRecord.getSubRecType());
				} 
				else 
				{
					// apply the filters if any on the sqmRecord depending upon its recType
					SQMFilters.getInstance(mContext).applyFilter(sqmRecord);
					String strRec = sqmRecord.getFormattedRecord(mContext);
					// A null formatted record fails without touching any file.
					if (strRec == null)
					{
						sqmErr = SQM_ERR_CODE.ERR_FAIL;
					}
					else
					{
						sqmErr = writeToDisk(sqmRecord.getFileName(mContext), sqmRecord.appendFile(), sqmRecord.getSQMLogFileName(mContext),strRec);
						// The full record text goes to the log only when the production_build
						// resource is false.
						if (!mContext.getResources().getBoolean(R.bool.production_build))
						{	
							String info = "formattedRecord: " + strRec;
							Log.i(TAG, info);
						}
					}
				}
			} catch (Exception ex) {
				// Any exception from the filters, the formatting or the resource lookup becomes
				// ERR_FAIL.
				sqmErr = SQM_ERR_CODE.ERR_FAIL;	
			}
		}
		return sqmErr;
		
		
	}

	/**
	 * For debugging purposes. Reads the buffer off disk
	 * @return the stored buffer
	 */
	 String  readFromDisk(SQMRecord sqmRecord) {
		// Reads the whole record file in 1024-char chunks. Any error is logged and an empty string
		// is returned, so a missing file looks the same as an empty one.
		try {
			StringBuffer sbuffer = new StringBuffer(1024);
			int iRead = 0;
			char buffer[] = new char[1024];
			BufferedReader reader = new BufferedReader(new FileReader(sqmRecord.getFileName(mContext)));
			try {
				while((iRead = reader.read(buffer)) > 0){
					sbuffer.append(buffer,0,iRead);
				}
			} finally {
				reader.close();
			}
			
			return sbuffer.toString();
			
		} catch (Exception ex) {
			String info = String.format("SQM Data Collector: Exception in ReadFromDisk %s", ex.getMessage());
			Log.e(TAG, info);
		}
		return "";
	}
	
	private SQM_ERR_CODE writeToDisk(String filName, boolean shouldAppend,String sqmLogFile, String strRec){
		 
		// Stays ERR_FAIL unless both the write and the close succeed.
		SQM_ERR_CODE sqmErr = SQM_ERR_CODE.ERR_FAIL;
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(filName,shouldAppend));
			try {
				writer.write(strRec);
			} finally {
				writer.close();
			}
			// Success is set before the debug log is written, so an exception from writeDebugLog
			// is logged but the method still returns ERR_SUCCESS.
			sqmErr = SQM_ERR_CODE.ERR_SUCCESS;
			writeDebugLog(strRec,sqmLogFile +".txt");
		} catch (Exception ex) {
			String info = String.format("SQM Data Collector: Exception in WriteToDisk %s", ex.getMessage());
			Log.e(TAG, info);
		}
		return sqmErr;
	}
	
	
 	private void writeDebugLog(String record, String filename)
			throws IOException {
		File file = new File(filename);
		// Once the debug log grows past 50000 bytes it is deleted, so the next record starts a
		// fresh log. File.length() is 0 for a file that does not exist, so the first write passes
		// straight through.
		if (file.length() > 50000) {
			file.delete();
		}
		BufferedWriter writer = new BufferedWriter(new FileWriter(filename,true));
		try {
			writer.write(record);
		} finally {
			writer.close();
		}
	}
}
