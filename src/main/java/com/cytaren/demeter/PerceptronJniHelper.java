/*
 * Exposes three native perceptron routines through a lazily created shared instance. Each public
 * wrapper first checks the static mIsLibraryLoaded flag; when it is false, the wrapper logs an
 * error and returns FAILURE or a default array instead of calling native code.
 */
package com.cytaren.demeter;

import com.sollevel.util.Log;

public class PerceptronJniHelper 
{
	private static PerceptronJniHelper mInstance = null;
	private static boolean mIsLibraryLoaded = false;

	public static int SUCCESS = 1;
	public static int FAILURE = 0;

	private static String TAG = "OM.PerceptronJniHelper";

	public static boolean isLibraryLoaded() 
	{
		return mIsLibraryLoaded;
	}

	public static PerceptronJniHelper getInstance()
	{
		// Re-checking under the class lock means two threads that both saw null still construct
		// just one instance.
		if (mInstance == null) 
		{
			synchronized (PerceptronJniHelper.class) 
			{
				if (mInstance == null)
				{
					mInstance = new PerceptronJniHelper();
				}
			}
		}
		return mInstance; 
	}

	// java native function mapping to c function
	public native int isTrained(int isTrained);
	public native int train(PerceptronParams params);
	public native double[] predict(PerceptronParams params);

	public int isPerceptronTrained(PerceptronResponse perceptronResponse)
	{
		int retVal = SUCCESS;

		if(mIsLibraryLoaded) {
			int bResult = 0;
			// Only a native result of exactly 1 marks the response as trained; 0 or any other
			// value sets it to false.
			bResult = isTrained(bResult);
			perceptronResponse.isPerceptronTrained = (bResult==1);
		} else {
			Log.e(TAG,"library load error");
			retVal = FAILURE;
		}
		return retVal;
	}

	public int trainData(PerceptronParams perceptronParams)
	{
		int retVal = SUCCESS;

		if(mIsLibraryLoaded) {
			// The native return value is ignored, so SUCCESS reflects only the flag check.
			train(perceptronParams);
		} else {
			Log.e(TAG,"library load error");
			retVal = FAILURE;
		}
		return retVal;
	}

	public double[] predictOutput(PerceptronParams perceptronParams) {
		// With the flag false, the caller gets this two-element array of zeros rather than null.
		double[] output = new double[2]; 
		if(mIsLibraryLoaded) {
			output = predict(perceptronParams);
		} else {
			Log.e(TAG,"library load error");
		}
		return output;
	}
}
