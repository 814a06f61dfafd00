/*
 * Applies filter rules from the shared Config to SQM records, chosen by record type. Both public
 * operations read the filter list from Config on each call and hand the record to the first entry
 * whose type matches the record's type, ignoring case. With no filter configuration nothing is
 * filtered and recording stays enabled.
 */
package com.sollevel.sqmfilters;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Log;

import java.util.ArrayList;

public class SQMFilters 
{
	private static final String TAG="SQMFilters";
	private  static volatile SQMFilters mInstance=null;
	private Context mContext;
	
	
	public SQMFilters(Context context)
	{
		mContext=context;
	}
	
	/**
	 * Double-checked locking on the volatile field builds one instance. The context from the first
	 * call is kept, and contexts passed on later calls are ignored.
	 */
	public static SQMFilters getInstance(Context context)
	{
		if(mInstance==null)
		{
			synchronized (SQMFilters.class)
			{
				if(mInstance==null)
				{
					mInstance=new SQMFilters(context);
					
				}
			}
		}
		return mInstance;
	}
	
	
	/**
	 * Returns null when Config has no SQM filter configuration.
	 */
	private ArrayList<Record> getRecordsfromDataProvider()
	{
		ArrayList<Record> recordsList=null;
		
		if(Config.getInstance(mContext).getSQMFilterConfig()!=null)
			recordsList=Config.getInstance(mContext).getSQMFilterConfig().getFilterRecords();
		return recordsList;
	}
	/**
	 * Returns false when there is no filter list or no entry matches the record type; only the
	 * first matching entry decides.
	 */
	public boolean isRecordingDisabled(final SQMRecord sqmRec)
	{
		boolean result=false;
		final String recType = sqmRec.getRecType();
		
		ArrayList<Record> recordsList=getRecordsfromDataProvider();
		
		if(recordsList!=null)
		{
			for (Record rec : recordsList)	
			{
				if(rec.getType().equalsIgnoreCase(recType))
				{
					result=rec.isRecordingDisabled(sqmRec);
					break;
				}
			}
		}
		return result;
	}
	
	/*
	 * Gets records from Config and apply filters to various fields
	 */
	public void applyFilter(final SQMRecord sqmRec)
	{
		try
		{	
			ArrayList<Record> recordsList=getRecordsfromDataProvider();
			if(recordsList==null)
			{
				// no filters defined
				return;
			}			
			for (Record rec : recordsList)
			{
				if(rec.getType().equalsIgnoreCase(sqmRec.getRecType()))
				{	
					Log.i(TAG,"record found applying SQMFilters on " + rec.getType());
					rec.applyFilter(sqmRec);
					break;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"Exception in applying sqmFilter:",e.getMessage());
		}
	}
}
