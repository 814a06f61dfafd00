/*
 * Measures upload throughput by streaming a multipart POST of zero-filled chunks to a server for a
 * fixed number of seconds. testStart launches UploadTestAsyncTask on an executor and schedules a
 * Timer task that blocks on the task's result, allowing two extra seconds, then reports completion
 * to the listener. While bytes are written, PeriodicRunnable starts once the first whole second
 * has passed and posts progress on the main looper every 500 ms. The worker thread, the Timer
 * thread and the main thread share mBytesUploaded and mUploadTimeInNano. The task and the Timer
 * are created once in the constructor, and the Timer is cancelled after completion, so each run
 * needs a new instance.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.sollevel.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class UploadTest {
    private static String TAG = "OM." + UploadTest.class.getSimpleName();
    /**
     * Grace period added to the wait for the task's result; a 10 s test is waited on for 12 s
     * before it counts as timed out.
     */
    private static final int EXTRA_TIME_IN_SEC = 2;
    private UploadListenerInterface mUploadInterface;
    /**
     * Bound to the context's main looper, so progress callbacks and the forced 100% update on
     * timeout reach the listener on the main thread.
     */
    private final Handler mHandler;
    private UploadTestAsyncTask mUploadTestAsyncTask;
    private PeriodicRunnable mPeriodicRunnable;
    private final int mTimeoutInSeconds;
    /**
     * Written by the upload worker and read by the main-thread progress runnable and by the Timer
     * thread on timeout; volatile makes each write visible to those readers.
     */
    private volatile long mBytesUploaded;
    /**
     * Size of the zero-filled array that each outer loop pass sends, not the total upload; passes
     * repeat until the time limit is reached.
     */
    private int mSizeInBytes = 0;
    private int mUploadPercent;
    private volatile long mUploadTimeInNano;
    private Timer mUploadTimer;


    public UploadTest(Context context, int uploadSize, int timeoutInSeconds, UploadListenerInterface uploadListenerInterface) {
        mHandler = new Handler(context.getMainLooper());
        mUploadInterface = uploadListenerInterface;
        mSizeInBytes = uploadSize;
        mTimeoutInSeconds = timeoutInSeconds;
        mUploadTestAsyncTask = new UploadTestAsyncTask();
        mPeriodicRunnable = new PeriodicRunnable();
        mUploadTimer = new Timer();
        mUploadPercent = 0;
        mUploadTimeInNano = 0;
        mBytesUploaded = 0;
    }

    /**
     * Called from the Timer task's finally block, so the listener's completion callback runs on
     * the Timer thread, not on the main looper.
     */
    private void onTestCompleted(long dataSize, long timeTaken, boolean success) {
        if (mUploadInterface != null) {
            mUploadInterface.onUploadTestComplete(dataSize, timeTaken, success);
        } else {
            Log.i(TAG, "Callback interface is null");
        }
    }

    /**
     * Upload test
     *
     * @param uploadServerUrl Server URL the test data is posted to.
     * @return the running upload task
     */
    public ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> testStart(URL uploadServerUrl) {
        // The task must be started before the waiter is scheduled, so that get() in the Timer task
        // has a running task to wait on.
        mUploadTestAsyncTask.executeOnExecutor(uploadServerUrl);

        // A delay of 0 runs the waiter at once on the Timer's own thread, so the blocking get()
        // never holds up the caller.
        mUploadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionQualityResult uploadResult;
                long uploadDataInBytes = 0;
                long totalUploadTimeTakenInNano = 0;
                boolean status = false;
                // On timeout, elapsed time is measured from here, so it covers the whole wait
                // including the grace period, about 12 s for a 10 s test.
                long uploadStartTime = System.nanoTime();

                try {
                    uploadResult = mUploadTestAsyncTask.get(mTimeoutInSeconds + EXTRA_TIME_IN_SEC, TimeUnit.SECONDS);
                    // A null result leaves bytes and time at 0 and status false.
                    if (uploadResult != null) {
                        uploadDataInBytes = uploadResult.getDataBytes();
                        totalUploadTimeTakenInNano = uploadResult.getTimeTaken();
                        status = uploadResult.getStatus();
                        Log.i(TAG, "upload date: ", Long.toString(uploadDataInBytes), "time Taken", Long.toString(totalUploadTimeTakenInNano), "result: ", Boolean.toString(status));
                    }
                } catch (InterruptedException e) {
                    // Interrupted, failed and cancelled waits log only; the zeros and false set
                    // above are what finally reports.
                    Log.e(TAG, "InterruptedException " + e.toString());
                } catch (ExecutionException e) {
                    Log.e(TAG, "ExecutionException " + e.toString());
                } catch (CancellationException e) {
                    Log.e(TAG, "CancellationException " + e.toString());
                } catch (TimeoutException e) {
                    Log.e(TAG, "TimeoutException " + e.toString());
                    // The task overran its limit plus grace. Time becomes the wall-clock wait,
                    // bytes become the last count the worker stored, progress is stopped, and
                    // status is set true, so a late run still reports a partial measurement as a
                    // success.
                    totalUploadTimeTakenInNano = System.nanoTime() - uploadStartTime;
                    stopUpdateTimer();
                    uploadDataInBytes = mBytesUploaded;
                    final long finalBytes = uploadDataInBytes;
                    final long finalTime = totalUploadTimeTakenInNano;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is forced to 100 so the listener sees the progress bar
                            // finish even though the worker never reached its normal end.
                            onUploadProgress(finalBytes, finalTime, 100);
                        }
                    });
                    status = true;
                } finally {
                    // Runs on every path through the try, so the listener gets one completion per
                    // run; cancelling the Timer afterwards lets its thread end.
                    onTestCompleted(uploadDataInBytes, totalUploadTimeTakenInNano, status);
                    mUploadTimer.cancel();
                }
            }
        }, 0);
        return mUploadTestAsyncTask;
    }

    /**
     * Asks the task to stop with interruption and halts progress updates at once, without waiting
     * for the write loop to reach its next isCancelled check.
     */
    private void cancelUploadTask() {
        mUploadTestAsyncTask.cancel(true);
        stopUpdateTimer();

    }

    /**
     * Both steps are needed: the flag keeps a running PeriodicRunnable from reposting itself, and
     * removeCallbacks drops a run that is already queued.
     */
    private void stopUpdateTimer() {
        mPeriodicRunnable.stop();
        mHandler.removeCallbacks(mPeriodicRunnable);
    }


    private void onUploadProgress(long bytesUploaded, long timeTaken, int progress) {
        if (mUploadInterface != null) {
            mUploadInterface.onUploadProgress(bytesUploaded, timeTaken, progress);
        }
    }



    /**
     * Background worker that performs the upload against the first URL passed to execute and
     * returns bytes, time and status.
     */
    private class UploadTestAsyncTask extends ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> {
        private String TAG = "OM." + UploadTestAsyncTask.class.getSimpleName();

        public UploadTestAsyncTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ConnectionQualityResult doInBackground(URL... params) {
            return uploadData(params[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Also stops progress updates, so cleanup by the base class cannot leave the runnable
         * reposting itself.
         */
        @Override
        public void doCleanUp() {
            super.doCleanUp();
            Log.d(TAG, "doCleanUp");
            stopUpdateTimer();
        }

        /**
         * Only logs; the listener is told the result by the Timer task in testStart, not from
         * here.
         */
        @Override
        protected void onPostExecute(ConnectionQualityResult connectionQualityResult) {
            super.onPostExecute(connectionQualityResult);
            if (connectionQualityResult != null) {
                long uploadDataInBytes = connectionQualityResult.getDataBytes();
                long totalUploadTimeTaken = connectionQualityResult.getTimeTaken();
                boolean status = connectionQualityResult.getStatus();
                Log.i(TAG, "onPostExecute upload date: ", Long.toString(uploadDataInBytes), "time Taken",
                        Long.toString(totalUploadTimeTaken), "result: ", Boolean.toString(status));
            }
        }

        /**
         * Builds the multipart body by hand: opening boundary, disposition header, then raw zeros
         * in 16 KB chunks until the time limit passes or the task is cancelled, then the closing
         * boundary. The byte count comes from DataOutputStream.size(), which includes the boundary
         * and header text, not just the payload.
         */
        private ConnectionQualityResult uploadData(URL uploadServer) {
            boolean status = true;
            HttpURLConnection httpConnection = null;
            DataOutputStream outputStream = null;
            ByteArrayInputStream inputStream = null;

            String fileName = "File" + System.currentTimeMillis() + ".bin";
            String attachmentName = "media";
            String crlf = "\r\n";
            String twoHyphens = "--";

            long systemTime = SystemClock.elapsedRealtime();
            // The boundary comes from the elapsed-realtime clock in hex, so it differs between
            // runs.
            String boundary = "---------------------------" + Long.toHexString(systemTime);

            DataOutputStream dataOutputStream = null;

            // Shared counters are reset before any write, so progress never shows values left over
            // from an earlier run.
            mUploadTimeInNano = 0;
            mBytesUploaded = 0;

            int chunkTransferSize = 16 * 1024;
            try {

                httpConnection = (HttpURLConnection) uploadServer.openConnection();
                httpConnection.setConnectTimeout(5000);
                httpConnection.setReadTimeout(1000);

                String param = "Content-Disposition: form-data; name=\"" + attachmentName
                        + "\";filename=\"" + fileName + "\"" + crlf;

                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setUseCaches(false);
                String lastLine = twoHyphens + boundary + twoHyphens + crlf;

                // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
                // open-ended body is streamed without a Content-Length and is not buffered whole
                // in memory.
                httpConnection.setChunkedStreamingMode(0);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                httpConnection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                // Taken before getOutputStream(), which opens the connection, so connect time
                // counts toward the measured upload time.
                long startTime = System.nanoTime();
                outputStream = new DataOutputStream(httpConnection.getOutputStream());
                dataOutputStream = outputStream;
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes(param);

                mUploadTimeInNano = System.nanoTime() - startTime;
                // Each pass wraps a fresh zeroed array. With mSizeInBytes 40000 the chunks are
                // 16384, 16384 and 7232 bytes, then a new pass begins. With a size of 0 no payload
                // is sent and the loop just spins until the limit.
                while ((!isCancelled()) && (mUploadTimeInNano < TimeUnit.SECONDS.toNanos(mTimeoutInSeconds))) {
                    inputStream = new ByteArrayInputStream(new byte[mSizeInBytes]);

                    int bytesAvailable = inputStream.available();

                    int bufferSize = Math.min(bytesAvailable, chunkTransferSize);
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = inputStream.read(buffer);
                    while ((bytesRead > 0) && (mUploadTimeInNano < TimeUnit.SECONDS.toNanos(mTimeoutInSeconds))) {
                        outputStream.write(buffer, 0, bytesRead);
                        mUploadTimeInNano = System.nanoTime() - startTime;
                        // True once at least one whole second has passed, so 999 ms does not start
                        // updates. Only the first call posts the runnable; the mStart guard turns
                        // later calls into no-ops.
                        if (TimeUnit.NANOSECONDS.toSeconds(mUploadTimeInNano) >= TimeUnit.SECONDS.toSeconds(1)) {
                            mPeriodicRunnable.sendUploadProgress();
                        }

                        // On cancellation the body is closed and the count is recorded before
                        // returning early. The finally block below still runs after this return,
                        // recounting the size, closing the streams again and disconnecting.
                        if (isCancelled()) {
                            outputStream.writeBytes(crlf);
                            outputStream.writeBytes(lastLine);
                            outputStream.flush();

                            int uploadCount = outputStream.size();
                            Log.i(TAG, "Task Cancelled uploadCount ", Integer.toString(uploadCount));
                            // size() stops at Integer.MAX_VALUE once its counter overflows, so
                            // that value is ignored and the last exact count is kept.
                            if (uploadCount != Integer.MAX_VALUE) {
                                mBytesUploaded = uploadCount;
                            }
                            closeInputStream(inputStream);
                            closeOutputStream(outputStream);
                            stopUpdateTimer();
                            Log.w(TAG, "Upload time " + Long.toString(mUploadTimeInNano));
                            final ConnectionQualityResult connectionQualityResult =
                                    new ConnectionQualityResult(mBytesUploaded, mUploadTimeInNano, status);
                            return connectionQualityResult;
                        }
                        // Flushing each chunk pushes it to the connection before its bytes are
                        // counted as uploaded.
                        outputStream.flush();

                        // Record how many bytes have been written so far
                        int uploadCount = outputStream.size();
                        Log.d(TAG, "upload a chunk ", Integer.toString(uploadCount));
                        if (uploadCount != Integer.MAX_VALUE) {
                            mBytesUploaded = uploadCount;
                        }
                        // Once the array is used up, read returns no positive count and the inner
                        // loop ends.
                        bytesAvailable = inputStream.available();
                        bufferSize = Math.min(bytesAvailable, chunkTransferSize);
                        buffer = new byte[bufferSize];
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }

                    // Calculate elapsed time
                    mUploadTimeInNano = System.nanoTime() - startTime;
                }

                // On a normal finish the time limit has passed and the closing boundary ends the
                // body.
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(lastLine);
                outputStream.flush();
            } catch (IOException ex) {
                status = false;
                Log.e(TAG, "IOException: " + ex.getMessage());
            } catch (OutOfMemoryError err) {
                status = false;
                Log.e(TAG, "OutOfMemoryError: ", err.getMessage());
            } catch (Exception ex) {
                // Unlike IOException and OutOfMemoryError, other exceptions leave status true, so
                // the run is reported with whatever count was reached.
                if (ex != null) Log.e(TAG, "Exception:", ex.getMessage());
            } finally {
                // Takes the final count from the stream size on every path; it is 0 if the stream
                // never opened, for example when the connect fails.
                int uploadCount = 0;
                if (dataOutputStream != null) {
                    uploadCount = dataOutputStream.size();
                }
                Log.i(TAG, "Task completed uploadCount ", Integer.toString(uploadCount));
                if (uploadCount != Integer.MAX_VALUE) {
                    mBytesUploaded = uploadCount;
                }
                closeInputStream(inputStream);
                closeOutputStream(dataOutputStream);

                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            Log.i(TAG, "Exiting upload task");
            // The returned time is the value from the last loop check, not measured at this point.
            stopUpdateTimer();
            final ConnectionQualityResult connectionQualityResult =
                    new ConnectionQualityResult(mBytesUploaded, mUploadTimeInNano, status);
            return connectionQualityResult;
        }

        /**
         * Close failures are logged and swallowed, so cleanup in finally cannot replace the
         * result.
         */
        private void closeInputStream(ByteArrayInputStream inputStream) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    if (ex != null) Log.e(TAG, "Exception:", ex.getMessage());
                }
            }
        }

        private void closeOutputStream(DataOutputStream dataOutputStream) {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception ex) {
                    if (ex != null) Log.e(TAG, "Exception:", ex.getMessage());
                }
            }
        }
    }



    /**
     * Reposts itself on the main looper to report progress; it starts at most once and ends when
     * stopped or when the percentage reaches 100.
     */
    private class PeriodicRunnable implements Runnable {
        boolean mStart = false;
        /**
         * Set from threads other than the main one, namely the worker and the Timer thread, and
         * read on the main looper, hence volatile.
         */
        volatile boolean mStop = false;

        public PeriodicRunnable() {
            super();
        }

        private void sendUploadProgress() {
            if (!mStart) {
                mStart = true;
                mHandler.post(this);
                Log.i(TAG, "schedule upload runnable");
            }
        }
        void stop() {
            mStop = true;
        }
        @Override
        public void run() {

            int timeLapsedInSeconds = (int) TimeUnit.NANOSECONDS.toSeconds(mUploadTimeInNano);
            // Whole seconds over the limit: 3 s of a 10 s test gives 30. The value reported is 30,
            // then mUploadPercent becomes 31 and that value is what is checked against 100, so at
            // 10 s it reports 100 and stops.
            mUploadPercent = (timeLapsedInSeconds * 100) / mTimeoutInSeconds;
            onUploadProgress(mBytesUploaded, mUploadTimeInNano, mUploadPercent++);
            if (mUploadPercent >= 100) {
                mHandler.removeCallbacks(this);
            } else if (!mStop) {
                // Because the percentage uses whole seconds, two reports 500 ms apart often show
                // the same value.
                mHandler.postDelayed(this, 500); // 500 ms update interval
            }
        }
    }
}
