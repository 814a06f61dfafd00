package nornetia.com.wonderfi.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Interfaces.vpnCreateUser;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Network.GetRequests;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Keys;
import nornetia.com.wonderfi.Utils.Notify;
import nornetia.com.wonderfi.Utils.RedirectsManager;
import nornetia.com.wonderfi.Utils.SharedPrefs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Web extends AppCompatActivity{

    static final String TAG = Web.class.getSimpleName();
    RelativeLayout llLoading;
    LinearLayout llTop;
    WebView webview;
    String mFrom, mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        init();

        mFrom = getIntent().getStringExtra("from");
        mUrl = getIntent().getStringExtra("url");
        showWebView(this, mUrl);
    }

    @Override
    public void onBackPressed() {
        webview.onPause();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.setScreenName(this, getClass().getSimpleName());
    }

    ////////////////////////////
    /////// UI FUNCTIONS ///////
    ////////////////////////////
    private void init() {
        llLoading = (RelativeLayout) findViewById(R.id.llLoading);
        llTop = (LinearLayout) findViewById(R.id.llTop);
        webview = (WebView) findViewById(R.id.webview);
    }

    private void showWebView(final Activity activity, final String strUrl) {

        if (!mUrl.equals("https://youtu.be/LjxmRK4HQGY")) {
            llLoading.setVisibility(View.VISIBLE);
            Notify.showCustomToast(activity, "Loading...", false);

        } else {
            llTop.setVisibility(View.VISIBLE);
            llLoading.setVisibility(View.GONE);
        }

        // load web
        final WebSettings webSettings = webview.getSettings();

        webSettings.setAppCacheEnabled(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        clearWebView();
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webview.setWebChromeClient(new WebChromeClient() {
        });

        webview.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                if (url.contains("onSuccess"))
                    parseRedirectUrl(url);
                else
                    view.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                AlertDialog.Builder adb = Dialogs.showChoice(Web.this, "SSL Certificate Error", message, true);

                adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.proceed();
                    }
                });
                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                adb.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("onSuccess"))
                    parseRedirectUrl(url);
                else
                    webview.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) { }

            @Override
            public void onLoadResource (WebView view, String url) {
                super.onLoadResource(view, url);
                if (url.equals("https://api.service.example/api/login/signup"))
                    getEnteredPassword();
            }

            public void onPageFinished(WebView view, String url) {
                if (url.equalsIgnoreCase("about:blank")) {
                    webview.setVisibility(View.VISIBLE);
                    webview.loadUrl(strUrl);
                    llLoading.setVisibility(View.GONE);

                } else if (url.contains("onSuccess")) {
                    parseRedirectUrl(url);
                    llLoading.setVisibility(View.GONE);

                } else {
                    llLoading.setVisibility(View.GONE);
                }
            }
        });

        webview.loadUrl(mUrl);
    }

    void getEnteredPassword() {
        webview.evaluateJavascript("(function() { return (document.getElementsByName('password')[0].value); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        if (response != null && ! response.isEmpty()) {
                            User.USER_PASSWORD = response.replace("\"", "");
                    }}
                });
    }

    void runJavascript(boolean hidePurchase) {
        if (hidePurchase) {
            hideRedeem(0);
            hideRedeem(500);
            hideRedeem(1000);
            hideRedeem(2000);
            hideRedeem(3000);
        } else {
            changeText(0);
            changeText(500);
            changeText(1000);
            changeText(2000);
            changeText(300);
        }
    }

    void changeText(int millis) {
        Handler handler=new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                String jsOne = "javascript:(function() { document.getElementsByClassName('charged')[0].innerHTML = 'Total amount to be charged: $25.00 AUD';})()";
                String jsTwo = "javascript:(function() { document.getElementById('vouchercode').setAttribute('maxlength', 10);})()";

                if (android.os.Build.VERSION.SDK_INT >= 19) {
                    webview.evaluateJavascript(jsOne, null);
                    webview.evaluateJavascript(jsTwo, null);

                } else {
                    webview.loadUrl(jsOne);
                    webview.loadUrl(jsTwo);
                }

                llLoading.setVisibility(View.GONE);
            }
        }, millis);
    }

    void hideRedeem(int millis) {
        Handler handler=new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                String jsOne = "javascript:(function() { document.getElementsByClassName('payment ng-scope')[1].style.display='none';})() ";

                if (android.os.Build.VERSION.SDK_INT >= 19)
                    webview.evaluateJavascript(jsOne, null);
                else
                    webview.loadUrl(jsOne);

                llLoading.setVisibility(View.GONE);
            }
        }, millis);
    }

    private void doGetVouchers() {
        GetRequests.getVouchers(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, e.getMessage().toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    Log.i(TAG, getResources().getString(R.string.errorOnLogIn));
                else {
                    try {
                        JSONArray vouchersArr = new JSONObject(response.body().string()).getJSONArray("vouchers");

                        SharedPrefs.getEditor(Web.this).putString("vouchersJsonArray", vouchersArr.toString()).apply();
                        setResult(RESULT_OK);
                        finish();

                    } catch (Exception e) {
                        Log.i(TAG, getResources().getString(R.string.errorOnLogIn));
                    }
                }
            }
        });
    }

    private void clearWebView() {
        if (Build.VERSION.SDK_INT < 18) {
            webview.clearView();
        } else {
            webview.loadUrl("about:blank");
        }
    }

    private void parseRedirectUrl(String sUrl) {
        switch(mFrom) {
            case "buyPass":
                String s = RedirectsManager.getInstance().parseBuyPassRedirect(this, sUrl);

                if (s.contains(Keys.ERROR)) {
                    s = s.split("=")[1];
                    try {
                        s = URLDecoder.decode(s, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, e.toString());
                    }
                    showErrorDialog(s);

                    webview.loadUrl(mUrl);
                    Log.i(TAG, "buy failed:\n" + s);

                } else if (s.equalsIgnoreCase("true")) {
                    Log.i(TAG, "buy success");

                    NetworkInterface.getInstance().createVpnUser(new vpnCreateUser() {
                        @Override
                        public void response(boolean isSuccessful) {
                            doGetVouchers();
                        }
                    });

                } else {
                    Log.i(TAG, "buy failed");
                }

                break;
        }
    }

    private void showErrorDialog(String s) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this );
        View dialogView = getLayoutInflater().inflate(R.layout.view_error, null);

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        ImageView xBtn = (ImageView) dialogView.findViewById(R.id.btnX);
        xBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null)
                    alertDialog.dismiss();
            }});

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.textView);
        txtTitle.setText(getResources().getString(R.string.error));

        TextView txtDescription = (TextView) dialogView.findViewById(R.id.txtForgotDescription);
        txtDescription.setText(s);

        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
