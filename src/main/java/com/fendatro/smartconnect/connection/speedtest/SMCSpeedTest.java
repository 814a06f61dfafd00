/*
 * Runs a staged network quality test: a latency probe against every configured download server,
 * then parallel downloads from the first server that answered, then one upload, finishing with a
 * broadcast completion event. Public entry points build a CompleteSpeedTest or LatencyTest driver,
 * which owns a SpeedTest that starts the async tasks, receives their listener callbacks and fills
 * one shared SMCSpeedTestStats object. Each update goes back through onNotify, and the driver
 * starts the next stage only when the previous one reports completion. Outer fields hold the start
 * time, download bookkeeping and every started task so cancel can reach them.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.Config;
import com.sollevel.data.ConnectionQualityTestParams;
import com.sollevel.data.ConnectionsProfilerXml;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Download counters, timeout, start time and the task list live on the outer instance, so a second
 * test started on the same instance shares them with the first.
 */
public class SMCSpeedTest {
	private static String TAG = "OM.SMCSpeedTest";
    private Context sContext;
    /**
     * These action strings also serve as the state values stored in SMCSpeedTestStats; the
     * onNotify handlers compare them with equals, so each must stay distinct.
     */
    public static final String CONNECTION_TEST_CANCELED ="com.iPass.OpenMobile.CONNECTION_TEST_CANCELED";
    
    //Latency Test related API
    public static final String  LATENCY_TEST_STARTED ="com.iPass.OpenMobile.LATENCY_TEST_STARTED";
    public static final String  LATENCY_TEST_COMPLETED ="com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
    public static final String  LATENCY_UPDATE ="com.iPass.OpenMobile.LATENCY_UPDATE";
    
    //Download Test related API
    public static final String  DOWNLOAD_TEST_STARTED ="com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED";
    public static final String  DOWNLOAD_TEST_COMPLETED ="com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
    public static final String  DOWNLOAD_STATISTICS = "com.iPass.OpenMobile.DOWNLOAD_STATISTICS";
    
    //Upload Test related API
    public static final String  UPLOAD_TEST_STARTED ="com.iPass.OpenMobile.UPLOAD_TEST_STARTED";
    public static final String  UPLOAD_TEST_COMPLETED ="com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
    public static final String  UPLOAD_STATISTICS = "com.iPass.OpenMobile.UPLOAD_STATISTICS";
    
    //Connection Test API
    public static final String CONNECTION_TEST_STARTED ="com.iPass.OpenMobile.START_CONNECTION_TEST_STARTED";
    public static final String CONNECTION_TEST_COMPLETED ="com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
    public static final String CONNECTION_TEST_FAILED = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
    

    /**
     * Status codes passed to the completion broadcast; the code here sends only success and
     * failure.
     */
    public static final int TEST_STATUS_CANCELED = -1;
    public static final int TEST_STATUS_SUCCESS = 1;
    public static final int TEST_STATUS_FAILED = 0;
    /**
     * Downloads must total more than this many bytes for the download stage to pass, and a failed
     * upload in an automatic run is tolerated only above it.
     */
    private static final int MIN_DOWNLOAD_BYTES = 1024;

    /**
     * Download tasks started at once; progress time and batch time are divided by it because the
     * tasks run side by side. MAX_TASK_RUN stops replacement tasks once that many downloads have
     * completed.
     */
    private static final int TASK_RUN = 8;
    private static final int MAX_TASK_RUN = TASK_RUN+4;
	/**
	 * Handler on the main looper; progress callbacks are posted through it so their stats updates
	 * and notifications run on the main thread.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	
  	/**
  	 * Resource URL of the current download stage, reused when replacement download tasks are
  	 * started.
  	 */
  	private URL mDownloadServerURL;
    /**
     * Every task started by any stage is appended here so cancel can stop it; the list is cleared
     * only in the constructors.
     */
    private ArrayList<ConnectionQualityAsync<URL, Integer, ConnectionQualityResult>> mAsyncTaskList = new ArrayList<ConnectionQualityAsync<URL, Integer, ConnectionQualityResult>>();

    /**
     * Set when a test starts and sent as the event start time; the end time is taken at broadcast.
     */
    private long mStartTime; // common start time
    /**
     * Download tasks started and not yet reported complete; the download stage ends when this
     * returns to zero.
     */
    private int mActiveDownloadTasksCount = 0;
    private int mTotalDownloadsCount = 0;
    /**
     * Download timeout in whole seconds, also bounding the wall time in which replacement download
     * tasks may start.
     */
    private long mDownloadTimeOutInSeconds = 0;
    private ConnectionManagerSM mConnectionManagerSM;
    private EnumSpeedTestMode mTestMode;
    private BaseNetwork mBaseNetwork;
    /**
     * Chooses full test parameters and stricter upload failure handling, and is reported in the
     * completion event.
     */
    private boolean mIsUserTriggered = false;
    /**
     * Upload task of the current run, also kept in mAsyncTaskList.
     */
    ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> mUploadQualityAsync;
    
    public interface ISMCSpeedTestCallback {
    	void onNotify(SMCSpeedTestStats smcSpeedTestStats);
    }

    public interface ISMCLatencyTestCallback {
    	void onNotify(SMCLatencyTestStats smcSpeedTestStats);
    }
    
    /**
     * This constructor leaves the run marked as not user-triggered.
     */
    public SMCSpeedTest(Context context){
    	this.sContext = context;
    	mAsyncTaskList.clear();
    	mConnectionManagerSM = ConnectionManagerSM.getInstance(sContext);
    }
    
    public SMCSpeedTest(Context context, boolean isUserTriggered){
    	this.sContext = context;
    	mIsUserTriggered = isUserTriggered;
    	mConnectionManagerSM = ConnectionManagerSM.getInstance(sContext);
    	mAsyncTaskList.clear();
    }
    
    /**
     * Full latency, download and upload chain; the active network is captured now so the
     * completion event reports it.
     */
    public void startTest(ISMCSpeedTestCallback callback){
    	mTestMode = EnumSpeedTestMode.FULL_TEST;
    	mBaseNetwork = mConnectionManagerSM.getActiveNetwork();
		CompleteSpeedTest completeSpeedTest = new CompleteSpeedTest(callback, mTestMode);
		completeSpeedTest.startTest();
    }
    
    /**
     * Same chain with a caller-chosen mode; the mode decides between mini and full parameters and
     * is reported in the event.
     */
    public void startTest(ISMCSpeedTestCallback callback, EnumSpeedTestMode testMode){
    	mTestMode = testMode;
    	mBaseNetwork = mConnectionManagerSM.getActiveNetwork();
		CompleteSpeedTest completeSpeedTest = new CompleteSpeedTest(callback, testMode);
		completeSpeedTest.startTest();
    }
    
	/**
	 * Runs only the latency stage, reported through the latency callback.
	 */
	public void startLatencyTest(ISMCLatencyTestCallback callback){
    	mTestMode = EnumSpeedTestMode.LATENCY_ONLY;
    	mBaseNetwork = mConnectionManagerSM.getActiveNetwork();
		LatencyTest latencyTest = new LatencyTest(callback);
		latencyTest.startTest();
    }
	
    /**
     * Only tasks in RUNNING state are interrupted and cleaned up; pending or finished tasks are
     * left alone, and no cancel notification is sent from here.
     */
    public void cancel(){
        for(ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> qualitySync : mAsyncTaskList){
            if(qualitySync != null && qualitySync.getStatus().equals(AsyncTask.Status.RUNNING)){
                qualitySync.cancel(true);
                qualitySync.doCleanUp();
            }
        }
    }
	
	/**
	 * Driver for the full chain, sitting between SpeedTest and the caller: it forwards every stats
	 * update and starts the next stage when one completes.
	 */
	private class CompleteSpeedTest implements ISMCSpeedTestCallback{
		private URL mLatencyServer;
		private ISMCSpeedTestCallback mCallback;
		private SpeedTest mSpeedTest;
		private EnumSpeedTestMode mTestMode;
		private ConnectionsProfilerXml mConnProfiler;
		private ConnectionQualityEvaluate mConnectionQualityEvaluate;
		
		CompleteSpeedTest(ISMCSpeedTestCallback callback, EnumSpeedTestMode  testMode){
			mCallback = callback;
			mConnProfiler = Config.getInstance(sContext).getConnectionProfiler();
			mSpeedTest = new SpeedTest(this);
			mTestMode = testMode;
			mConnectionQualityEvaluate = new ConnectionQualityEvaluate(mConnProfiler);
		}
		
		/**
		 * The latency probe uses the download server list, so the winning server is one the
		 * download stage can target.
		 */
		public void startTest() {
			mStartTime =  System.currentTimeMillis();
			ArrayList<URL> urlList = mConnProfiler.getDownloadServerList();
			mSpeedTest.testLatency(urlList);
		}
		
		@Override
		public void onNotify(SMCSpeedTestStats smcSpeedTestStats) {
			// Every update is forwarded before the stage switch, so the upload completion reaches
			// the caller twice: first as UPLOAD_TEST_COMPLETED, then rewritten as
			// CONNECTION_TEST_COMPLETED.
			mCallback.onNotify(smcSpeedTestStats);
			String state = smcSpeedTestStats.getState();
			if (state.equals(LATENCY_TEST_COMPLETED)) {
				Log.i(TAG, "Latency test completed");
				// Obtain server list from it
				mLatencyServer = smcSpeedTestStats.getLatencyServer();
				// perform download test to the same server from where latency task is executed
				startDownloadTest();
			}else if (state.equals(DOWNLOAD_TEST_COMPLETED)) {
				Log.i(TAG, "Download test completed");
				// perform upload test, preferably to the host of the latency test server
				startUploadTest();
			}else if (state.equals(UPLOAD_TEST_COMPLETED)){
				Log.i(TAG, "Upload test completed");
				// Quality is graded from the latency, download and upload figures accumulated in
				// the same stats object.
				smcSpeedTestStats.mSpeedQuality = mConnectionQualityEvaluate.getQualityType(smcSpeedTestStats);
				smcSpeedTestStats.mState = CONNECTION_TEST_COMPLETED;
				mCallback.onNotify(smcSpeedTestStats);
				broadcastSpeedTestCompleteEvent(smcSpeedTestStats, mTestMode,  TEST_STATUS_SUCCESS);
			} else if (state.equals(CONNECTION_TEST_FAILED)) {
				// A failure from any stage ends the chain here; no later stage is started.
				broadcastSpeedTestCompleteEvent(smcSpeedTestStats, mTestMode,  TEST_STATUS_FAILED);
			}
		}
		
		private void startDownloadTest() {
			if (mLatencyServer != null) {
				// Configuration will be invoked and required download server url will be formed
				// Download test parameters for Mini Test should fetched from configuration
				// to Avoid the hard coded values
				ConnectionQualityTestParams testParams = null;
                // Mini parameters apply only to automatic runs outside FULL_TEST mode, and
                // user-triggered runs always get full parameters; manual parameters are the
                // fallback when the chosen set is null.
                if(!mIsUserTriggered && mTestMode!= EnumSpeedTestMode.FULL_TEST) {
                	testParams = mConnProfiler.getQualityProfile().getMiniTestParams();
                } else {
                	testParams = mConnProfiler.getQualityProfile().getFullTestParams();
                }
                
                if(testParams == null) {
                	Log.w(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                	testParams = mConnProfiler.getQualityProfile().getManualTestParams();
                }  
                String downloadResource = testParams.getDownloadResource();
                long downloadTimeOutMillis = testParams.getDownloadTimeout();
                
				String downloadUrl = mLatencyServer.toString() + "/" + downloadResource;
				try {
					// Milliseconds become whole seconds by integer division, so 15500 ms gives 15
					// s. A malformed URL is only logged, so no download task starts.
					mSpeedTest.testDownload(new URL(downloadUrl), (int)(downloadTimeOutMillis/1000));
				} catch (MalformedURLException e) {
					Log.i(TAG, "MalformedURLException: ", e.getMessage());
				}
			} else {
				Log.w(TAG, "Latency test doesn't performed yet");
			}
		}
		
		private void startUploadTest() {
			if (mLatencyServer != null) {
				ConnectionQualityTestParams testParams = null;
                if(!mIsUserTriggered && mTestMode!= EnumSpeedTestMode.FULL_TEST) {
                	testParams = mConnProfiler.getQualityProfile().getMiniTestParams();
                } else {
                	testParams = mConnProfiler.getQualityProfile().getFullTestParams();
                }
                
                if(testParams == null) {
                	Log.w(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                	testParams = mConnProfiler.getQualityProfile().getManualTestParams();
                } 
                int uploadSize = testParams.getUploadSize();
                // A zero upload size from configuration falls back to 1048576 bytes (1 MiB).
                if(uploadSize == 0) {
                	Log.w(TAG, "Configuration have uploadSize as zero");
                	uploadSize = 1048576;
                }
                
                long uploadTimeOutMillis = testParams.getUploadTimeout();
				ArrayList<URL> uploadServerList = mConnProfiler.getUploadServerList();
				URL uploadUrl = null;

				// Prefers an upload server on the same host as the latency winner; if several
				// match, the last one in the list wins, and with no match the first list entry is
				// used.
				for (URL url : uploadServerList) {
                    if(url.getHost().equals(mLatencyServer.getHost()))
                    	uploadUrl = url;
				}
				
				if (uploadUrl == null)
					uploadUrl = uploadServerList.get(0);
                                
                Log.i(TAG, "upload Url: ", uploadUrl.toString());
                
                // Timeout is truncated to whole seconds, as in the download stage.
                mSpeedTest.testUpload(uploadUrl, uploadSize, (int)(uploadTimeOutMillis/1000));
			} else {
				Log.w(TAG, "Latency test doesn't performed yet");
			}
		}
	}
	
	/**
	 * Driver for latency-only runs: it forwards start, updates and completion to the latency
	 * callback and broadcasts the result, while a failure is only broadcast.
	 */
	private class LatencyTest implements ISMCSpeedTestCallback{
		private SpeedTest mSpeedTest;
		
		private ISMCLatencyTestCallback mCallback;
		private ConnectionsProfilerXml mConnProfiler;
		LatencyTest(ISMCLatencyTestCallback callback){
			mCallback = callback;
			mConnProfiler = Config.getInstance(sContext).getConnectionProfiler();
			mSpeedTest = new SpeedTest(this);
		}
		
		public void startTest() {
			mStartTime =  System.currentTimeMillis();
			ArrayList<URL> urlList = mConnProfiler.getDownloadServerList();
			mSpeedTest.testLatency(urlList);
		}
		
		@Override
		public void onNotify(SMCSpeedTestStats smcSpeedTestStats) {
			String state = smcSpeedTestStats.getState();
			if (state.equals(LATENCY_TEST_STARTED)|| state.equals(LATENCY_UPDATE)) {
				mCallback.onNotify(smcSpeedTestStats);
			} else if (state.equals(LATENCY_TEST_COMPLETED)) {
				Log.i(TAG, "Latency test completed");
				mCallback.onNotify(smcSpeedTestStats);
				broadcastSpeedTestCompleteEvent(smcSpeedTestStats, EnumSpeedTestMode.LATENCY_ONLY,  TEST_STATUS_SUCCESS);
			} else if (state.equals(CONNECTION_TEST_FAILED)) {
				broadcastSpeedTestCompleteEvent(smcSpeedTestStats, EnumSpeedTestMode.LATENCY_ONLY,  TEST_STATUS_FAILED);
			}
		}
	}
	
	/**
	 * The event carries the user-trigger flag, the mode, the network captured at start, the outer
	 * start time and the current time as end time.
	 */
	private void broadcastSpeedTestCompleteEvent(SMCSpeedTestStats speedTestStats, EnumSpeedTestMode testMode,  int status){
		EventCenter.getInstance().broadcast(new OMSpeedTestCompleteEvent(speedTestStats, mIsUserTriggered, testMode, mBaseNetwork, mStartTime, System.currentTimeMillis(), status));
	}
	
	/**
	 * Listener for the latency, download and upload tasks; one SMCSpeedTestStats instance is
	 * filled by every stage in turn, and each state change is pushed to mCallback.
	 */
	private class SpeedTest implements LatencyListenerInterface, DownloadListenerInterface, UploadListenerInterface{
		private SMCSpeedTestStats mSMCSpeedTestStats = new SMCSpeedTestStats(CONNECTION_TEST_STARTED);
		/**
		 * Latches on the first successful latency result, so later results and progress updates
		 * are ignored.
		 */
		private boolean  mIsLatencyTestComplete;
		private ISMCSpeedTestCallback mCallback;
		/**
		 * Summed durations of successful downloads in the current batch of TASK_RUN, reset after
		 * each full batch.
		 */
		private long mParallelDownloadTaskTime;
		/**
		 * Nanosecond timestamp of the download stage start, used to stop spawning tasks once the
		 * timeout has passed.
		 */
		private long mStartTestTime;
		
		private int mDownloadTaskCompleted;
		private int mDownloadTaskSucceed;
		private int mDownloadTaskFailed;
		/**
		 * Latency tasks actually started, compared with the failure count to decide when every
		 * server has failed.
		 */
		private int mLatencyTaskCount;
		private int mLatencyTaskFailed;
			
		SpeedTest(ISMCSpeedTestCallback callback){
			mCallback = callback;
			mParallelDownloadTaskTime = 0;
			mStartTestTime = 0;
			mDownloadTaskCompleted = 0;
			mDownloadTaskSucceed = 0;
			mDownloadTaskFailed = 0;
		}

		/**
		 * perform latency test against every server of the provided list; the first
		 * successful result completes the latency test
		 * @param urlList
		 */
		private void testLatency(ArrayList<URL> urlList) {
			Log.i(TAG, "testLatency");
			// Counters are reset so a failure is reported only after every server of this run has
			// failed.
			mIsLatencyTestComplete = false;
			mLatencyTaskCount = 0;
			mLatencyTaskFailed = 0;
			mSMCSpeedTestStats.mStartTime = System.currentTimeMillis();
			// With no servers the stage fails at once, before any started notification.
			if (urlList.isEmpty()) {
				Log.w(TAG, "no urls configured");
				mSMCSpeedTestStats.mState = CONNECTION_TEST_FAILED;
				mCallback.onNotify(mSMCSpeedTestStats);
				return;
			}
            //Notify that latency test is started
			mSMCSpeedTestStats.mState = LATENCY_TEST_STARTED;
			mCallback.onNotify(mSMCSpeedTestStats);

			LatencyAsyncTask asyncTask;
			for(URL url: urlList){
				asyncTask = new LatencyAsyncTask(this);
				// One task per server so they probe in parallel; a null return means the task
				// could not start, and that server is not counted.
				asyncTask = (LatencyAsyncTask) asyncTask.executeOnExecutor(url); // individual url clubbed into array of url
				if(asyncTask == null){
					Log.e(TAG, "latency task cannot be created");
					continue;
				}
				mLatencyTaskCount++;
                mAsyncTaskList.add(asyncTask);
			}
		}
		
		/**
		 * perform download test with provided url. this method starts #TASK_RUN parallel download tasks;
		 * further tasks are started after every successful task while download time is less than mDownloadTimeOutInSeconds
		 */
		void testDownload(URL downloadUrl , long timeout) {
			Log.i(TAG, "testDownload");
			mSMCSpeedTestStats.mState = DOWNLOAD_TEST_STARTED;
			mCallback.onNotify(mSMCSpeedTestStats);
			
			// nanoTime is used for the elapsed-time check because it is monotonic, unlike the wall
			// clock.
			mStartTestTime = System.nanoTime();
			mDownloadTimeOutInSeconds = timeout;
			mDownloadServerURL = downloadUrl;
			DownloadTestAsyncTask asyncTask;
			// The active count is raised before each start and lowered if the task could not
			// start, so it matches the tasks that will report completion.
			for (int i = 0; i < TASK_RUN; i++) {
				mActiveDownloadTasksCount++; 
				asyncTask = new DownloadTestAsyncTask(this, mDownloadTimeOutInSeconds);
				asyncTask = (DownloadTestAsyncTask) asyncTask.executeOnExecutor(downloadUrl);
				if(asyncTask == null) {
					mActiveDownloadTasksCount--;
					Log.e(TAG, "download task cannot be created");
				} else {
					mAsyncTaskList.add(asyncTask);
				}
			}
		}

		void testUpload(URL uploadUrl, int uploadSize, int uploadTimeOutInSeconds) {
			Log.i(TAG, "testUpload");
			mSMCSpeedTestStats.mUploadServer = uploadUrl;
			mSMCSpeedTestStats.mState = UPLOAD_TEST_STARTED;
			mCallback.onNotify(mSMCSpeedTestStats);
			UploadTest uploadTest = new UploadTest(sContext, uploadSize, uploadTimeOutInSeconds, this);
			mUploadQualityAsync = uploadTest.testStart(uploadUrl);
			// A null upload task is only logged and not tracked for cancel.
			if(mUploadQualityAsync == null) {
				Log.e(TAG, "upload task cannot be created");
			}else {
				mAsyncTaskList.add(mUploadQualityAsync);
			}
		}

		@Override
		public void onLatencyProgress(final float latencyTimeInMillis) {
			// Posted to the main thread; a progress value still queued when a latency result has
			// already won is dropped when the post runs.
			mHandler.post(new Runnable() {
                @Override
                public void run() {
    				if (!mIsLatencyTestComplete) {
       					mSMCSpeedTestStats.mState = LATENCY_UPDATE;
       					mSMCSpeedTestStats.mLatencyUpdate = latencyTimeInMillis;
       					mCallback.onNotify(mSMCSpeedTestStats);
    				}
                }
			});

		}

		@Override
		public void onLatencyTestComplete(final URL testServer, final String latencyOutput, boolean bIsSuccess) {
			// A failure is reported only once every server has failed. After a success, reports
			// from the remaining servers are ignored.
			if (!mIsLatencyTestComplete) {
				if (bIsSuccess) {
					mIsLatencyTestComplete = true;
					mSMCSpeedTestStats.mState = LATENCY_TEST_COMPLETED;
					mSMCSpeedTestStats.mLatencyServer = testServer;
					// The winning server is recorded before parsing so the download and upload
					// stages can target it.
					evaluate(latencyOutput);
					// The negated comparison treats zero, negative values and NaN as failure; if
					// evaluate returned early on empty output, the previous value is tested.
					if (!(mSMCSpeedTestStats.mMinRttTime > 0)){ // min rtt must be positive, in case of any
						// failure it send as -ve, imply that test failed
						Log.e(TAG, "Latency test failed" );
						mSMCSpeedTestStats.mState = CONNECTION_TEST_FAILED;
						mCallback.onNotify(mSMCSpeedTestStats);
						return;
					}
					mCallback.onNotify(mSMCSpeedTestStats);
				} else if (++mLatencyTaskFailed >= mLatencyTaskCount) {
					Log.e(TAG, "Latency test failed" );
					mSMCSpeedTestStats.mState = CONNECTION_TEST_FAILED;
					mCallback.onNotify(mSMCSpeedTestStats);
				}
			}
		}
		
		@Override
		public synchronized void onDownloadProgress(final long downloadBytes, final long downloadTime, final int downloadPercent) {
			mHandler.post(new Runnable() {
                @Override
                public void run() {
    				// Progress bytes and times from all parallel tasks are summed.
    				mSMCSpeedTestStats.mDownloadPGDataBytes = mSMCSpeedTestStats.mDownloadPGDataBytes + downloadBytes;
    				mSMCSpeedTestStats.mDownloadPGTimeTaken = mSMCSpeedTestStats.mDownloadPGTimeTaken + downloadTime;

                    Log.d(TAG, "Download bytes ", Long.toString(mSMCSpeedTestStats.mDownloadPGDataBytes), " timeTaken ", Long.toString(mSMCSpeedTestStats.mDownloadPGTimeTaken), " progress ", Integer.toString(downloadPercent));
    				// Summed time divided by TASK_RUN approximates wall time for parallel tasks:
    				// eight tasks each reporting 1 s sum to 8 s, and 1 s is used for the rate.
    				long actualTotalTime = mSMCSpeedTestStats.mDownloadPGTimeTaken/TASK_RUN;
    				if (mSMCSpeedTestStats.mDownloadPGDataBytes > 0 && mSMCSpeedTestStats.mDownloadPGTimeTaken > 0) {
    					mSMCSpeedTestStats.mDownloadRate = DataHelper.calculate(mSMCSpeedTestStats.mDownloadPGDataBytes, actualTotalTime);
    				}
                   	mSMCSpeedTestStats.mState = DOWNLOAD_STATISTICS;
                   	// Percent only rises, so the furthest task sets it and slower tasks cannot
                   	// move it back.
                   	if (downloadPercent > mSMCSpeedTestStats.mDownloadPercent) {
               	        mSMCSpeedTestStats.mDownloadPercent = downloadPercent;
                   	}

                   	mCallback.onNotify(mSMCSpeedTestStats);
                }
			});
		}
		
		@Override
		public void onDownloadTestComplete(long downloadBytes, long downloadTime, boolean result) {
			// Completion bookkeeping is not posted through mHandler; it runs on the thread that
			// reports completion.
			--mActiveDownloadTasksCount; //update current running download active task count
			mDownloadTaskCompleted++;
			if(result){
				mDownloadTaskSucceed++;
				mSMCSpeedTestStats.mDownloadDataBytes += downloadBytes;
				mParallelDownloadTaskTime += downloadTime;
				// After each batch of eight successes, the batch's average duration is added as
				// wall time, e.g. eight tasks of 2 s each sum to 16 s and add 2 s.
				if(mDownloadTaskSucceed % TASK_RUN == 0){ // after every eight tasks
					mSMCSpeedTestStats.mDownloadTimeTaken += mParallelDownloadTaskTime/TASK_RUN; // UNIT is in NS.
					mSMCSpeedTestStats.mAverageDownloadRate = DataHelper.calculate(mSMCSpeedTestStats.mDownloadDataBytes, mSMCSpeedTestStats.mDownloadTimeTaken);
					mParallelDownloadTaskTime = 0;
				}

				// A replacement task starts only if fewer than MAX_TASK_RUN tasks have completed,
				// the stage is still inside its timeout, and twice this task's duration fits the
				// timeout. With 10 s, a 4 s task allows another (10 - 8 >= 0) but a 6 s task does
				// not (10 - 12 < 0); seconds are truncated.
				if ((mDownloadTaskCompleted < MAX_TASK_RUN)
						&& (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mStartTestTime) < mDownloadTimeOutInSeconds)
                        && (mDownloadTimeOutInSeconds - TimeUnit.NANOSECONDS.toSeconds(downloadTime*2) >= 0)){
					mActiveDownloadTasksCount++; 
					DownloadTestAsyncTask asyncTask = new DownloadTestAsyncTask(this, mDownloadTimeOutInSeconds);
					asyncTask = (DownloadTestAsyncTask) asyncTask.executeOnExecutor(mDownloadServerURL);
					if(asyncTask == null) {
						mActiveDownloadTasksCount--;
						Log.e(TAG, "download task cannot be created");
					} else {
						mAsyncTaskList.add(asyncTask);
					}
				}
			} else {
				mDownloadTaskFailed++;
				// The stage fails here only when nothing is still running and every completed task
				// failed; a failure next to successes falls through to the end-of-stage check.
				if ((mActiveDownloadTasksCount == 0) && (mDownloadTaskFailed == mDownloadTaskCompleted)) {
					Log.e(TAG, "Failed to download" );
					mSMCSpeedTestStats.mState = CONNECTION_TEST_FAILED;
					mCallback.onNotify(mSMCSpeedTestStats);
					return;
				}
			}

			if(mActiveDownloadTasksCount == 0){
				// Successes after the last full batch: 11 successes leave 3, whose summed time
				// divided by 3 is added as one more partial batch.
				int taskToConsider = mDownloadTaskSucceed % TASK_RUN;
				if((mParallelDownloadTaskTime != 0) && (taskToConsider != 0)) {
					mSMCSpeedTestStats.mDownloadTimeTaken += mParallelDownloadTaskTime/taskToConsider;
				}
				
                Log.i(TAG, "Download task finished ",Integer.toString(mDownloadTaskCompleted), " succeed task ",Integer.toString(mDownloadTaskSucceed), " download bytes ", Long.toString(mSMCSpeedTestStats.mDownloadDataBytes), " timeTaken ", Long.toString(mSMCSpeedTestStats.mDownloadTimeTaken));

                // Passing the byte floor completes the stage, and the average rate is recomputed
                // from total bytes and total wall time.
                if (mSMCSpeedTestStats.mDownloadDataBytes > MIN_DOWNLOAD_BYTES) {
    				mSMCSpeedTestStats.mAverageDownloadRate = DataHelper.calculate(mSMCSpeedTestStats.mDownloadDataBytes, mSMCSpeedTestStats.mDownloadTimeTaken);
    				mSMCSpeedTestStats.mState = DOWNLOAD_TEST_COMPLETED;
                	mCallback.onNotify(mSMCSpeedTestStats);
                } else {
                    Log.e(TAG, "Download byte is too low failing the test" );
					mSMCSpeedTestStats.mState = CONNECTION_TEST_FAILED;
					mCallback.onNotify(mSMCSpeedTestStats);
                }
			}
		}

		@Override
		public synchronized void onUploadProgress(final long uploadBytes, final long uploadTime, final int uploadPercent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Upload bytes ", Long.toString(uploadBytes), " timeTaken ", Long.toString(uploadTime), " progress " , Integer.toString(uploadPercent));
                    // The rate comes from this single report rather than a sum, since testUpload
                    // starts one upload task.
                    if (uploadTime > 0) {
                        mSMCSpeedTestStats.mUploadRate = DataHelper.calculate(uploadBytes, uploadTime);
                    }
                    mSMCSpeedTestStats.mState = UPLOAD_STATISTICS;
                    if (uploadPercent > mSMCSpeedTestStats.mUploadPercent){
                        mSMCSpeedTestStats.mUploadPercent = uploadPercent;
                    }
                    mCallback.onNotify(mSMCSpeedTestStats);

                }
            });
		}

		@Override
		public void onUploadTestComplete(long uploadBytes, long uploadTime, boolean result) {
			if(result){
				mSMCSpeedTestStats.mUploadDataBytes += uploadBytes;
				mSMCSpeedTestStats.mUploadTimeTaken += uploadTime;
                Log.i(TAG, "Upload bytes " + Long.toString(uploadBytes), " timeTaken " + Long.toString(uploadTime));
                // The average rate is computed only when both totals are positive.
                if (mSMCSpeedTestStats.mUploadDataBytes > 0 && mSMCSpeedTestStats.mUploadTimeTaken > 0) {
                    mSMCSpeedTestStats.mAverageUploadRate = DataHelper.calculate(mSMCSpeedTestStats.mUploadDataBytes, mSMCSpeedTestStats.mUploadTimeTaken);
                }
				mSMCSpeedTestStats.mState = UPLOAD_TEST_COMPLETED;
				mCallback.onNotify(mSMCSpeedTestStats);
			} else {
                Log.e(TAG,"Failed to upload" );
                // A failed upload fails the whole test for user-triggered runs or when downloads
                // were too small; otherwise the automatic run is reported as upload completed and
                // still finishes with its latency and download figures.
                if(mIsUserTriggered || (mSMCSpeedTestStats.mDownloadDataBytes <= MIN_DOWNLOAD_BYTES)) {
                	mSMCSpeedTestStats.mState = CONNECTION_TEST_FAILED;
    				mCallback.onNotify(mSMCSpeedTestStats);
                } else {
    				mSMCSpeedTestStats.mState = UPLOAD_TEST_COMPLETED;
    				mCallback.onNotify(mSMCSpeedTestStats);
                }
			}
		}

		/*20 packets transmitted, 20 packets received, 0% packet loss
		 round-trip min/avg/max = 2.333/2.450/3.253 ms*/
		private void evaluate(String pingOutput) {
			// get ping result
			if (StringUtil.isNullOrEmpty(pingOutput)) {
				Log.e(TAG, "output cannot be empty");
				return;
			}

			// The output is read either as a single line holding one round-trip value, or as a
			// summary line followed by a statistics line.
			String[] lines = pingOutput.split("\n"); //$NON-NLS-1$
			if ((null != lines) && (lines.length > 0))
            {
                if (lines.length == 1){
                    // Square brackets and the ms unit are stripped, and the remaining number
                    // becomes min, average and max alike.
                    String regex = "\\[|\\]";
                    String avgRTT = "";
                    try{
                    avgRTT = lines[0].replaceAll(regex, "");
                        if (avgRTT != null && avgRTT.contains("ms")){
                            avgRTT = avgRTT.replace("ms","");
                        }
                    } catch (Exception e) {
                        if(e != null){
                            Log.e(TAG, "exception:", e.getMessage());
                        }
                    }
                    mSMCSpeedTestStats.mMaxRttTime = NumberUtil.getFloat(avgRTT);
                    mSMCSpeedTestStats.mAverageRTT = mSMCSpeedTestStats.mMaxRttTime;
                    mSMCSpeedTestStats.mMinRttTime = mSMCSpeedTestStats.mMaxRttTime;
                }
                else {
                    String[] line1 = lines[0].split(", "); //$NON-NLS-1$
                    // Skips a fixed 23-character prefix, drops the last two characters, splits on
                    // slash, and reads the first three fields as min, average and max.
                    String[] statString = lines[1].substring(23, lines[1].length() - 2).split("/"); //$NON-NLS-1$
                    // The first word of each of the first three comma-separated fields gives
                    // packets sent, packets received and loss percent, with the percent sign
                    // removed.
                    mSMCSpeedTestStats.mPacketsTx = NumberUtil.getInteger(line1[0].split(" ")[0]); //packets total transmitted
                    mSMCSpeedTestStats.mPacketsRx = NumberUtil.getInteger(line1[1].split(" ")[0]); // packet receive
                    mSMCSpeedTestStats.mPacketsLossPercent = NumberUtil.getInteger(line1[2].split(" ")[0].replace("%", "")); // packet loss
                    // The fourth comma-separated field gives the total round-trip time from its
                    // second word, with ms removed.
                    mSMCSpeedTestStats.mTotalRttTime = NumberUtil.getInteger(line1[3].split(" ")[1].replace("ms", "")); // total rtt time

                    mSMCSpeedTestStats.mMinRttTime = NumberUtil.getFloat(statString[0]);
                    mSMCSpeedTestStats.mAverageRTT = NumberUtil.getFloat(statString[1]);
                    mSMCSpeedTestStats.mMaxRttTime = NumberUtil.getFloat(statString[2]);
                }
            }
		}
	}
}
