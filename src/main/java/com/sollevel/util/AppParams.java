/*
 * Supplies app parameters statically: most getters read string or integer resources through the
 * context stored by setcontext, while the activation and GCM URLs come from the Config instance
 * obtained for that context. setcontext must be called before any getter, since every getter
 * dereferences the stored context.
 */
package com.sollevel.util;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.data.Config;

public class AppParams 
{
	private static Context mContext;
	 
	/**
	 * A single shared context is kept, so a later call replaces it for all subsequent lookups.
	 */
	public static void setcontext(Context context)
	{
		mContext = context;
	}
	
	public static String getAmIOnUrl()
	{
		return mContext.getResources().getString(R.string.am_i_on_url);
	}
	
	public static String getAmIOnResponse()
	{
		return mContext.getResources().getString(R.string.response_sub_string);
	}
	
	public static int getRelocationInterval()
	{
		return mContext.getResources().getInteger(R.integer.relocation_interval);
	}

	public static int getSuspendInterval()
	{
		return mContext.getResources().getInteger(R.integer.autoconnect_user_suspend_interval);
	}

	public static int getMinAcSignalLevel()
	{
		return mContext.getResources().getInteger(R.integer.min_ac_signal_level);
	}

	public static int getMinAcDwellDuration()
	{
		return mContext.getResources().getInteger(R.integer.min_ac_dwell);
	}
	
	public static String getWebActivationUrl()
	{
		return Config.getInstance(mContext).getActivationServerURL();
	}

	public static int getMinSignalLevel()
	{
		return mContext.getResources().getInteger(R.integer.min_signal_level);
	}

	public static String getGcmRegistrationUrl()
	{
		return Config.getInstance(mContext).getGcmRegistrationURL();
	}

	public static String getGcmAckUrl()
	{
		return Config.getInstance(mContext).getGcmAcknowledgmentURL();
	}
}
