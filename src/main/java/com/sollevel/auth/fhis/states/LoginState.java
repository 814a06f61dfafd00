package com.sollevel.auth.fhis.states;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.auth.fhis.payload.LoginPayload;
import com.sollevel.errorcodes.ErrorCode;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Log;

/**
 * Opens the captive page in an off-screen WebView (on the main thread), runs the network's action
 * script in it once it has loaded, lets the page react for a few seconds and then hands over to
 * the connectivity check (22000 open / 22005 still closed). A page that fails to load ends the
 * login with 22011, a certificate problem with 22012 (untrusted), 22013 (expired) or 22014; the
 * certificate is never accepted anyway.
 */
public class LoginState extends FHISStepState
{
	private static final long SETTLE_MILLIS = 5000;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	// identifies the current entry; main-thread callbacks of an earlier entry are dropped
	private volatile int mAttempt;
	// main thread only
	private WebView mWebView;

	public LoginState(StateMachine owner)
	{
		super("FHISLoginState", owner);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		final LoginPayload payload = (LoginPayload) getPayload();
		final int attempt = ++mAttempt;
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				startWebView(attempt, payload);
			}
		});
	}

	@Override
	public void onExit()
	{
		super.onExit();
		mAttempt++;
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				destroyWebView();
			}
		});
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		Log.e(TAG, "captive page did not load in time");
		notifyFailure(ErrorCode.FHIS_WEBVIEW_LOAD_FAIL);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void startWebView(final int attempt, final LoginPayload payload)
	{
		if (attempt != mAttempt)
		{
			return;
		}
		destroyWebView();
		mWebView = new WebView(mAppContext);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient()
		{
			private boolean mScriptRun;

			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (attempt != mAttempt || mScriptRun)
				{
					return;
				}
				mScriptRun = true;
				Log.i(TAG, "captive page loaded, running FHIS action");
				view.evaluateJavascript(payload.getScript(), null);
				mMainHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (attempt == mAttempt)
						{
							destroyWebView();
							verify(ErrorCode.FHIS_LOGIN_SUCCEEDED, ErrorCode.FHIS_AM_I_ON_FAILED_AFTER_AUTH);
						}
					}
				}, SETTLE_MILLIS);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				// after the action, the connectivity check judges the outcome
				if (attempt == mAttempt && !mScriptRun && request.isForMainFrame())
				{
					Log.e(TAG, "captive page load failed: ", error.getErrorCode());
					fail(ErrorCode.FHIS_WEBVIEW_LOAD_FAIL);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				handler.cancel();
				if (attempt == mAttempt && !mScriptRun)
				{
					Log.e(TAG, "captive page certificate error: ", error.getPrimaryError());
					switch (error.getPrimaryError())
					{
					case SslError.SSL_UNTRUSTED:
						fail(ErrorCode.SSL_UNTRUSTED);
						break;
					case SslError.SSL_EXPIRED:
						fail(ErrorCode.SSL_EXPIRED);
						break;
					default:
						fail(ErrorCode.FHIS_INVALID_SSL_ERROR);
						break;
					}
				}
			}
		});
		mWebView.loadUrl(payload.getPageUrl());
	}

	private void fail(int errorCode)
	{
		mAttempt++;
		destroyWebView();
		notifyFailure(errorCode);
	}

	private void destroyWebView()
	{
		if (mWebView != null)
		{
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
	}
}
