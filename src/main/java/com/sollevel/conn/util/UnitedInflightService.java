/*
 * Runs a chain of at most two asynchronous HTTP requests on mHttpClient and reports one verdict
 * through mInflightStatusCallback. The portal health URL goes first and the aircraft state URL
 * second; when only one is configured, that one alone decides, and with neither the callback gets
 * false at once. Each step is started from the previous request's callback, so the verdict arrives
 * on the HTTP client's callback thread rather than the caller's.
 */
package com.sollevel.conn.util;

import com.sollevel.data.InflightUrl;
import com.sollevel.jsonlog.connection.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Service check of the FLT1 (United-style) inflight portal: the portal's health check must answer,
 * then the aircraft's connection state. The service counts as available only when both answer
 * with a success status.
 */
class UnitedInflightService extends InflightServiceCheck
{
    private static final String TAG = "UnitedInflightService";

    private final InflightUrl mPortalHealthUrl;
    private final InflightUrl mAircraftConnStateUrl;

    UnitedInflightService(InflightUrl portalHealthUrl, InflightUrl aircraftConnStateUrl)
    {
        mPortalHealthUrl = portalHealthUrl;
        mAircraftConnStateUrl = aircraftConnStateUrl;
    }

    @Override
    public void checkInFlightServiceStatus()
    {
        if (mPortalHealthUrl != null)
        {
            // A failing health check ends the chain, so the aircraft state is never requested.
            check(mPortalHealthUrl, mAircraftConnStateUrl);
        }
        else if (mAircraftConnStateUrl != null)
        {
            check(mAircraftConnStateUrl, null);
        }
        else
        {
            Log.e(TAG, "no inflight status url configured");
            mInflightStatusCallback.onServiceStatus(false);
        }
    }

    /**
     * Requests url; on success goes on with next, or reports the service available when there is
     * no next.
     */
    private void check(InflightUrl url, final InflightUrl next)
    {
        Request request = new Request.Builder()
                .url(url.getUrl())
                .header("User-Agent", url.getAgent())
                .build();
        // enqueue returns at once; the result comes later through onFailure or onResponse.
        mHttpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e(TAG, "inflight check failed: ", e.getMessage());
                mInflightStatusCallback.onServiceStatus(false);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                int code = response.code();
                // Only the status code is used, so the response is closed right away to release
                // its connection.
                response.close();
                Log.i(TAG, "inflight check ", call.request().url(), " returned ", code);
                // Any status outside 2xx, e.g. 302 or 404, counts as unavailable.
                if (code < 200 || code >= 300)
                {
                    mInflightStatusCallback.onServiceStatus(false);
                }
                else if (next != null)
                {
                    // Passing null as next makes this second request the last one.
                    check(next, null);
                }
                else
                {
                    mInflightStatusCallback.onServiceStatus(true);
                }
            }
        });
    }

    @Override
    public int getRetryInterval()
    {
        // The aircraft URL's interval wins whenever that URL exists: aircraft interval 0 with
        // health interval 60 gives the default, not 60.
        InflightUrl url = (mAircraftConnStateUrl != null) ? mAircraftConnStateUrl : mPortalHealthUrl;
        int retryInterval = (url != null) ? url.getRetryInterval() : 0;
        return (retryInterval > 0) ? retryInterval : DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL;
    }

    /**
     * The FLT1 portal publishes no flight information.
     */
    @Override
    public void logFlightInformation()
    {
    }
}
