/*
 * Handles the captcha polling step of a gateway login. startPolling caches the retry limit and
 * results URL from the payload before the base class begins polling, and each HTTP response is
 * then parsed into a CGMessage. When a response has no captcha tags, the class follows redirect or
 * meta-refresh URLs until a redirect limit is hit; otherwise processCaptchaInfo maps the message
 * type and response code to one outcome: a success event, another poll of the cached URL, or a
 * failure code. A counter kept across responses stops success events from being posted after
 * three.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.cg.payload.CGCaptchaPollPayload;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.states.CaptchaPollingState;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil;

/**
 * This state polls ap/gateway for the status of the captcha if the user is prompted
 * for a captcha. Not applicable if not prompted for captcha.
 *
 */
public class CGCaptchaPollingState extends CaptchaPollingState
{
    // number of times the captcha should be tried before giving up.  gateway sends this info
    int mRetryLimit;

    // URL used to poll for the captcha result
    String mLoginResultsURL;

    /**
     * counts the number of captcha success responses received, used for
     * debugging and loop prevention
     */
    int mFailedGatewayRetryCount = 0;

    /**
     * Constructor
     *
     * @param stateMachine
     */
    public CGCaptchaPollingState (StateMachine stateMachine)
    {
        super ("CGCaptchaPollingState", stateMachine);
    }

    @Override
    public void onTimeout ()
    {
        // The base class handles the timeout first, then failure 20002 is reported, the same code
        // used when the pending branch reaches 60 polls.
        super.onTimeout ();
        Log.i (TAG, "Timeout during captcha polling state");
        // notify captcha failure with code 20002
        notifyCaptchaFailure (20002);
    }

    @Override
    protected void startPolling (CaptchaPollPayload payload)
    {
        // The cast requires that this state is always started with a CGCaptchaPollPayload; any
        // other CaptchaPollPayload subtype throws ClassCastException here.
        CGCaptchaPollPayload pl = (CGCaptchaPollPayload) payload;
        mRetryLimit = pl.getPreLoginRetryLimit ();
        mLoginResultsURL = pl.getPreLoginResultsURL ();

        // The limit and URL must be stored before polling starts, because processCaptchaInfo reads
        // both when later responses arrive.
        super.startPolling (payload);
    }

    @Override
    protected void processHttpResponse (HttpResponse response)
    {
        // save enough of the response
        String gatewayResponse = response.getResponseBody ();

        Log.logDiagInfo (TAG, "AP/Gateway response: ", gatewayResponse, "\n");

        GisUtil util = new GisUtil (TAG);
        CGMessage cgMessage = util.getCGInfo (gatewayResponse);

        // A null message means the body carried no captcha info. The redirect counter is
        // pre-incremented, so if it starts at 0, the sixth such response still follows a redirect
        // and the seventh fails with 17502.
        if (cgMessage == null)
        {
            // notify failure only if the redirect/metarefresh count is has been
            // exceeded, otherwise follow the metarefresh urls, to get the captcha
            // info (i.e. message id, message type, response code)

            if ((++mCurrentRedirectCount) > 6)
            {
                Log.logDiagInfo (TAG, "GIS failure, redirect count exceeded " +
                        "while polling for Captcha result!!!");
                notifyCaptchaFailure (17502);
            }
            else
            {
                Log.i (TAG, "Captcha tags not found, looking for redirect/metarefresh URL");

                String url = util.getRedirectURL (response);

                // A null or empty URL leaves no way to move forward, so it ends as protocol
                // failure 17001 and is not retried.
                if (StringUtil.isNullOrEmpty (url))
                {
                    Log.i (TAG, "Protocol error, no redirect or metarefresh URL found");
                    notifyCaptchaFailure (17001);
                }
                else
                {
                    // follow the redirects and metarefresh URLs till the captcha
                    // information is received from the gateway
                    super.continuePolling (url);
                }
            }
        }
        else
        {
            processCaptchaInfo (cgMessage);
        }

    }

    void processCaptchaInfo (CGMessage cgMessage)
    {
        Log.logDiagInfoEx (TAG, "processCaptchaInfo: " + cgMessage.toString ());
        // The message is recorded before any branch runs, so it appears in the diagnostics for
        // success and failure alike.
        super.addLeafAccumulator (new OMLeafAccumulator("GISMessage", cgMessage.toString ()));

        int messageType = cgMessage.getMessageType ();
        int responseCode = cgMessage.getResponseCode ();

        // Only message type 201 is handled; any other type fails with 20001, as does any response
        // code within type 201 that has no case below.
        switch (messageType)
        {
            case 201:

                switch (responseCode)
                {
                    case 100:

                        Log.logDiagInfoEx (TAG, "Captcha!!! Login Failed");
                        notifyCaptchaFailure (20001);
                        break;

                    case 50:

                        // Code 50 posts a success event carrying the accumulator. The counter is
                        // pre-incremented and is not reset by this class, so the first three such
                        // responses post success and the fourth fails with 20001.
                        if (++mFailedGatewayRetryCount <= 3)
                        {
                            CaptchaSuccessEvt evt = new CaptchaSuccessEvt ();
                            evt.setAccumulator (mAccumulator);
                            super.postEvent (evt);
                        }
                        else
                        {
                            Log.logDiagInfoEx (TAG, "Exceeded captcha redirects");
                            super.addLeafAccumulator (new OMLeafAccumulator(
                                    "DiagMessage",
                                    "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
                            notifyCaptchaFailure (20001);
                        }
                        break;

                    case 102:

                        Log.logDiagInfoEx (TAG, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");
                        notifyCaptchaFailure (17102);
                        break;

                    case 105:

                        Log.logDiagInfoEx (TAG, "Captcha Failed: Server Disabled response code (105)");
                        notifyCaptchaFailure (17105);
                        break;

                    // authentication pending, poll again after the delay
                    case 201:

                        // The delay is handled before the limit checks below, so it happens even
                        // when this response ends in failure.
                        handleDelay (cgMessage.getDelay (), 4);

                        Log.logDiagInfoEx (TAG, "Captcha Authentication: Pending");

                        Log.logDiagInfoEx (TAG, "Retry Count = "
                                    + cgMessage.getPreLoginRetryCount ());

                        // The checks run in order: first the gateway's retry count against the
                        // limit from the payload, then the local poll count against 60. Example:
                        // with a limit of 3, a retry count of 3 fails with 20003 even after one
                        // poll; with a retry count of 1 and a poll count of 60, the result is
                        // 20002.
                        if (cgMessage.getPreLoginRetryCount () >= mRetryLimit)
                        {
                            Log.logDiagInfoEx (TAG, "Exceeded captcha max retry limit");

                            // A poll count of 1 only adds a log line saying the gateway rejected
                            // the attempt; the failure code is the same.
                            if (super.getCaptchaPollCount () == 1)
                            {
                                Log.logDiagInfoEx (TAG, "gateway has rejected the login attempt");
                            }

                            super.addLeafAccumulator (new OMLeafAccumulator("DiagMessage", "Exceeded captcha max retry limit"));
                            notifyCaptchaFailure (20003);
                        }
                        else if (super.getCaptchaPollCount () >= 60)
                        {
                            Log.logDiagInfoEx (TAG, "Captcha timed-out");
                            super.addLeafAccumulator (new OMLeafAccumulator("DiagMessage", "Captcha timed-out"));
                            notifyCaptchaFailure (20002);
                        }
                        else if (super.getCaptchaPollCount () != 0)
                        {
                            // perform the poll using the cached URL
                            super.continuePolling (mLoginResultsURL);
                        }

                        // When the poll count is 0 and no limit is reached, none of the branches
                        // run, so this response neither polls again nor reports anything.
                        break;

                    default:

                        Log.logDiagInfoEx (TAG, "Captcha Failed: unhandled reponseCode", responseCode);
                        notifyCaptchaFailure (20001);
                        break;
                }
                break;

            default:

                Log.logDiagInfoEx (TAG, "Captcha Failed: unhandled messageType= ", messageType,
                          " reponseCode=", responseCode);
                notifyCaptchaFailure (20001);
                break;
        }
    }
}
