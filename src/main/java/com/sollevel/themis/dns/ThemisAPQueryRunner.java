/*
 * Runs batches of prepared DNS queries away from the caller and hands the finished workers to a
 * response processor. sendDnsQuery posts an APQueryEvent, and onEvent later unpacks it.
 * processQueries then wraps each APQueryData in a ThemisDnsWorker and submits all of them to a
 * shared pool. It polls until they finish or the wait runs out, then passes the workers and the
 * batch start time to ThemisAPQueryResponseProcessor. Each worker sends its query with up to three
 * attempts and publishes its outcome through volatile fields that the waiting thread reads.
 */
package com.sollevel.themis.dns;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.DNSUtil;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThemisAPQueryRunner extends iPassHandlerThread
{
    private static String TAG = "OM.ThemisDns.APQueryRunner";

    /**
     * This is the total timeout budget, split evenly across the attempts in processQuery.
     * MAX_RETRIES divides it, so it must not be zero. Both are read for each query, so changing
     * them affects later queries.
     */
    public static int DNS_REQ_TIMEOUT = 6000;
    public static int MAX_RETRIES = 3;
    /**
     * Read once, when the static pool below is created, so changing it later does not resize the
     * pool.
     */
    public static int MAX_THREADS_IN_POOL = 3;

    private static ThemisAPQueryRunner mInstance;
    /**
     * Shared by every batch. With more queries than threads, the extra workers wait in the pool's
     * queue, and that waiting still counts against the polling window in waitForWorkers.
     */
    private static final ExecutorService mDnsWorkerPool = Executors.newFixedThreadPool(MAX_THREADS_IN_POOL);

    /**
     * Synchronized so that concurrent first callers cannot create and start two runner threads.
     */
    public static synchronized ThemisAPQueryRunner getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ThemisAPQueryRunner();
        }
        return mInstance;
    }

    @Override
    protected void onEvent(AbstractEvent evt)
    {
        // Specific Event handling per derived class
        // Event will have the event type and accordingly recast it to APQueryEvent,
        // then the data will be available.
        if (evt != null)
        {
            try
            {
                Class<? extends AbstractEvent> type = evt.getClass();
                // This is an exact class match, so a subclass of APQueryEvent would be ignored.
                if (type.equals(APQueryEvent.class))
                {
                    APQueryEvent apQueryEvent = (APQueryEvent) evt;

                    processQueries( apQueryEvent.mApQueryData,
                                    apQueryEvent.mThemisAPQueryResponseProcessor);
                }
            } catch (Exception e)
            {
                // Exceptions from a batch are logged here, including those from the response
                // processor, so later events are still handled.
                Log.e(TAG, "raised exception while processing event:", e.getMessage());
            }
        }
    }

    private ThemisAPQueryRunner()
    {
        super(TAG);
        // The thread starts at construction, so events posted through sendDnsQuery are handled
        // without a separate start call.
        super.start();
    }

    /**
     * Returns true once the event is posted, not when the queries finish; results arrive only
     * through processResponses. Returns false only if posting threw.
     */
    public boolean sendDnsQuery(List<APQueryData> dnsQueryDataList,
                                     ThemisAPQueryResponseProcessor apQueryResponseProcessor)
    {
        boolean success=true;
        try
        {
            postEvent(new APQueryEvent(dnsQueryDataList, apQueryResponseProcessor));
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            success=false;
        }
        return success;
    }

    private void processQueries(List<APQueryData> dnsQueryDataList, ThemisAPQueryResponseProcessor apQueryResponseProcessor)
    {
        List<ThemisDnsWorker> workers = new LinkedList<ThemisDnsWorker>();
        // Captured before any submission so the processor can measure from the start of the whole
        // batch.
        long startTime = System.currentTimeMillis();

        for (final APQueryData qd : dnsQueryDataList)
        {
            final ThemisDnsWorker worker = new ThemisDnsWorker( qd );
            workers.add(worker);
            submitWork(worker);
        }

        // Blocks the thread running onEvent, so the next posted batch waits until this one has
        // been handed to the processor.
        waitForWorkers(workers);

        Log.v(TAG, "Wait over for all queries, initiating response processing...");
        
        // Called even when the wait ran out, so some workers may still report isDone false and an
        // empty response.
        apQueryResponseProcessor.processResponses(workers, startTime);
    }

    private void submitWork(final ThemisDnsWorker worker)
    {
        try
        {
            // The returned Future is dropped; completion is tracked only through the worker's
            // mDone flag. If submit throws, that worker never becomes done, and waitForWorkers
            // then runs all its polls.
            mDnsWorkerPool.submit(worker);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private void waitForWorkers(List<ThemisDnsWorker> workers)
    {
        // Polls at most eight times and sleeps one second before each check. Even an instantly
        // finished batch therefore waits a second, and the longest wait is about eight seconds. An
        // interrupt ends the wait early.
        int sleepCount = 0;

        while (sleepCount < 8)
        {
            try
            {
                Thread.sleep(1000);
                boolean allWorkersDone = areAllWorkersDone(workers);

                if (allWorkersDone)
                    break;
                else
                {
                    Log.v(TAG, "waitForWorkers sleepCount:", sleepCount++);
                    continue;
                }
            } catch (InterruptedException e)
            {
                Log.e(TAG, e.getMessage());
                break;
            }
        }
    }

    private boolean areAllWorkersDone(List<ThemisDnsWorker> workers)
    {
        boolean allWorkersDone = true;
        for (final ThemisDnsWorker worker : workers)
        {
            allWorkersDone &= worker.isDone();
            if (!allWorkersDone)
                break;
        }
        return allWorkersDone;
    }

    /**
     * This callable has method to process query.
     */
    static class ThemisDnsWorker implements Callable<APQueryData>
    {
        APQueryData mQueryData;
        /**
         * Volatile because these fields are written on a pool thread and read by the thread
         * running waitForWorkers.
         */
        private volatile boolean mSuccess = false;
        private volatile boolean mDone = false;
        private volatile String mResponse = new String();

        private ThemisDnsWorker(APQueryData queryData)
        {
            mQueryData = queryData;
        }

        /**
         * A successful send that left an empty response still counts as a failure.
         */
        public boolean isSuccessful()
        {
            return mSuccess && !StringUtil.isNullOrEmpty(mResponse);
        }

        public boolean isDone()
        {
            return mDone;
        }

        public String getResponse()
        {
            return mResponse;
        }

        public JniHelper.ThemisMessageHeader getHeader()
        {
            return mQueryData.mHeader;
        }

        private void processQuery()
        {
            if (mQueryData != null &&
                    mQueryData.mPreparedQuery != null &&
                    !StringUtil.isNullOrEmpty(mQueryData.mPreparedQuery.query))
            {
                JniHelper.PreparedQuery preparedDnsQuery = mQueryData.mPreparedQuery;

                Log.i(TAG, "accessPoints = ", Arrays.toString(mQueryData.mAccessPoints));
                StringBuilder result = new StringBuilder();
                DNSUtil dnsUtil = new DNSUtil();

                // With the defaults, the increment is 6000 / 3 = 2000. The attempts then use
                // timeouts 2000, then 2000 + 0 - 500 = 1500, then 2000 + 1000 - 500 = 2500. A 500
                // ms sleep follows each failed attempt.
                int dnsReqTimeoutIncrement = DNS_REQ_TIMEOUT / MAX_RETRIES;
                int dnsReqTimeout = dnsReqTimeoutIncrement;
                int sleepTime = 500;

                for (int retry = 0; retry < MAX_RETRIES; retry++)
                {
                    mSuccess = dnsUtil.sendDNSRequest(preparedDnsQuery.query, dnsReqTimeout, result);

                    if (mSuccess)
                    {
                        mResponse = result.toString();
                        break;
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(sleepTime);
                            // Sets the timeout for the next attempt; the value set after the last
                            // failure is never read.
                            dnsReqTimeout = dnsReqTimeoutIncrement + (retry * 1000) - sleepTime;
                        } catch (InterruptedException e)
                        {
                            // An interrupted sleep is only logged, and the retry loop goes on.
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
            else
            {
                mSuccess = false;
                Log.i(TAG, "Query data not proper...");
            }
        }

        public ArrayList<ThemisAPRequest> getAPRequestList()
        {
            return mQueryData.mRequestList;
        }

        public ArrayList<ThemisCNRequest> getCNRequestList()
        {
            return mQueryData.mCNRequestList;
        }

        @Override
        public APQueryData call()
        {
            try
            {
                processQuery();
            } catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            } finally
            {
                // Set in finally so that a worker that threw still counts as done and does not
                // hold up waitForWorkers.
                mDone = true;
            }
            return mQueryData;
        }
    }

    /**
     * Bundles one prepared query with the message header and the requests it covers. The response
     * processor reads these back through the worker's getters.
     */
    static class APQueryData
    {
        private final JniHelper.ThemisMessageHeader mHeader;
        private final JniHelper.PreparedQuery mPreparedQuery;
        private final JniHelper.AccessPoint[] mAccessPoints;
        private final JniHelper.CellularNetwork[] mCellularNetworks;
        ArrayList<ThemisAPRequest> mRequestList;
        ArrayList<ThemisCNRequest> mCNRequestList;

        APQueryData(JniHelper.ThemisMessageHeader header,
                    JniHelper.PreparedQuery preparedQuery,
                    JniHelper.AccessPoint[] accessPoints,
                    ArrayList<ThemisAPRequest> requestList,
                    JniHelper.CellularNetwork[] cellularNetworks,
                    ArrayList<ThemisCNRequest> cnRequestList)
        {
            mHeader = header;
            mPreparedQuery = preparedQuery;
            mAccessPoints = accessPoints;
            mRequestList = requestList;
            mCNRequestList = cnRequestList;
            mCellularNetworks = cellularNetworks;
        }
    }

    /**
     * An inner, non-static class, so each event is created from a runner instance, as sendDnsQuery
     * does.
     */
    class APQueryEvent extends  iPassHandlerThread.AbstractEvent
    {
        public final List<APQueryData>  mApQueryData;
        public final ThemisAPQueryResponseProcessor mThemisAPQueryResponseProcessor;

        public APQueryEvent(List<APQueryData> apQueryData,
                                 ThemisAPQueryResponseProcessor apQueryResponseProcessor)
        {
            super("APQueryEvent");
            mApQueryData = apQueryData;
            mThemisAPQueryResponseProcessor = apQueryResponseProcessor;
        }
    }
}
