/*
 * Runs a two-tab screen: a browser tab with a WebView and a URL bar, and a networks tab that lists
 * Wi-Fi networks taken from iPass.getInstance(). Other code reaches this screen through the static
 * instance that onCreate sets. It calls methods such as updateList, showIpassResponse,
 * showConnected, askForNetworkKey and writeTheTitle as a connection attempt moves on, and these
 * change the title, the progress overlay and the list. User actions go the other way: tapping a
 * row, pulling to refresh or turning Wi-Fi on all pass the work to iPass. Views are bound in
 * onCreateView before setup runs, so every method that touches a view expects onCreateView to have
 * run.
 */
package nornetia.com.wonderfi.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fendatro.smartconnect.connection.SMCWiFiNetwork;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Adapters.WifisAdapter;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.Interfaces.DialogResponse;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.Network.iPass;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Keyboard;
import nornetia.com.wonderfi.Utils.Notify;
import nornetia.com.wonderfi.Views.TranslatedTextView;

import java.util.ArrayList;
import java.util.List;

import needle.CancelableTask;

/**
 * Implements the refresh and row click listener interfaces itself, so setup can register this
 * fragment directly with the swipe layout and the list.
 */
public class ConnectFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {


    @BindView(R.id.etUrl)
    EditText etUrl;
    @BindView(R.id.webview)
    WebView webview;

    @BindView(R.id.btnFullscreen)
    ImageButton btnFullscreen;
    @BindView(R.id.btnMinimize)
    ImageButton btnMinimize;

    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.progressBar)
    RelativeLayout connectProgress;

    @BindView(R.id.networks_listview)
    ListView networksListview;

    /**
     * Not updated in place: updateList and hideWifiOffScreen each create a new adapter and set it
     * on the list.
     */
    WifisAdapter wifisAdapter;

    @BindView(R.id.ipass_indicator)
    ImageView ipassIndicator;

    /**
     * Holds the list last read from iPass. onItemClick reads from it by row position.
     */
    List<SMCWiFiNetwork> wiFiNetworkList;

    @BindView(R.id.speedTestBtn)
    TextView mSpeedTestBtn;

    @BindView(R.id.wifiTitleTv)
    TextView mWifiTitleTv;

    Activity mActivity;

    @BindView(R.id.networkOffView)
    LinearLayout networkOffView;

    @BindView(R.id.btnTurnWiFiOn)
    TranslatedTextView btnTurnWiFiOn;


    @BindView(R.id.tvWifiSubtitle)
    TranslatedTextView tvWifiSubtitle;


    @BindView(R.id.tabHost)
    TabHost tabHost;

    /**
     * Last text passed to showIpassResponse. When the same text comes again, the toast and most
     * view changes are skipped.
     */
    String lastResponse = "";
    /**
     * True until the first updateList call. That call hides the progress overlay and shows the
     * refresh layout, and then the flag stays false.
     */
    boolean firstTime = true;

    /**
     * Tab indexes that follow the order in which setup adds the tabs: Browser at 0, Networks at 1.
     */
    public int browserScreen = 0;
    public int connectScreen = 1;

    final String TAG = "ConnectFragment";
    /**
     * Set in onCreate and returned by getInstance, so it refers to the fragment created most
     * recently. Nothing in this class clears it.
     */
    static ConnectFragment instance;


    /**
     * Cancelled in onStop when it is set; nothing in this class assigns it.
     */
    CancelableTask speedTestTask;

    public ConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this fragment so outside callers can reach it through getInstance.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_connect, container, false);
        // Binding has to come before setup, because setup uses the bound views straight away.
        ButterKnife.bind(this, headerView);
        setup();
        return headerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used later as the adapter context and for runOnUiThread in writeTheTitle.
        mActivity = activity;
    }

    @Override
    public void onStop() {
        // Null check because the task may never have been started.
        if (speedTestTask != null) {
            speedTestTask.cancel();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.setScreenName(getActivity(), this.getClass().getSimpleName());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


        // Taps are ignored while the progress overlay is visible, so a second connect cannot start
        // while one is shown as in progress.
        if (connectProgress.getVisibility() != View.VISIBLE) {
            mSpeedTestBtn.setVisibility(View.GONE);
            tvWifiSubtitle.setText("Connecting to");
            connectProgress.setVisibility(View.VISIBLE);
            // The false argument differs from askForNetworkKey, which passes true after it has
            // stored a key on the network.
            iPass.getInstance().connectToNetwork(wiFiNetworkList.get(i), false);
            mWifiTitleTv.setText(wiFiNetworkList.get(i).getSsid());
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.speedTestBtn)
    public void onClickTest(View view) {
        // Switches to the browser only when internet is available; otherwise a dialog reports that
        // there is no connection.
        if (Networks.isInternetAvailable(mActivity)) {
            etUrl.setText("https://speed.measurementlab.net/#/");
            webview.loadUrl(etUrl.getText().toString());
            // Index 0 is the Browser tab, the first one added in setup.
            tabHost.setCurrentTab(0);
        } else {
            Networks.showNoInternetDialog(mActivity);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnFullscreen)
    public void onFullscreen(View view) {
        browserFullscreen(getContext());
    }


    @SuppressWarnings("unused")
    @OnClick(R.id.btnMinimize)
    public void onMinimize(View view) {
        browserNormal();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnTurnWiFiOn)
    public void onClickTurnWifiOn(View view) {

        // showIpassResponse hides the progress overlay, and hideWifiOffScreen then shows it again
        // while Wi-Fi is coming on.
        showIpassResponse(getString(R.string.turning_wifi_on), false);

        hideWifiOffScreen();

        try {
            // Blocks the calling thread for one second before asking iPass to enable Wi-Fi. An
            // exception from the sleep is ignored and the call still goes ahead.
            Thread.sleep(1000);
        } catch (Exception ex) {

        }

        iPass.getInstance().setEnableWifi(true);
    }


    @Override
    public void onRefresh() {



        // The spinner stops after a fixed 1500 ms, whether or not the scan has reported back by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1500);

        // Starts a new scan. Results come back later through updateList and the other callbacks.
        iPass.getInstance().listenForNetworks();

    }


    public static ConnectFragment newInstance() {

        ConnectFragment fragment = new ConnectFragment();
        // The arguments bundle is empty, so the fragment carries no start-up parameters.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static ConnectFragment getInstance() {
        // Returns null until some fragment's onCreate has run.
        return instance;
    }


    private void setup() {

        etUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Next action loads the page. Other actions return false, so their
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    String url = URLUtil.guessUrl(etUrl.getText().toString());
                    webview.loadUrl(url);

                    Keyboard.hideKeyboard(getActivity());
                    handled = true;
                }
                return handled;
            }
        });

        // Must be called before addTab, because this TabHost is found in the layout by id.
        tabHost.setup();

        // Adding Browser first gives it index 0 (browserScreen); Networks then gets 1
        // (connectScreen).
        TabHost.TabSpec mSpec = tabHost.newTabSpec("Browser");
        mSpec.setContent(R.id.browser);
        mSpec.setIndicator("Browser");
        tabHost.addTab(mSpec);

        mSpec = tabHost.newTabSpec("Networks");
        mSpec.setContent(R.id.networks);
        mSpec.setIndicator("Networks");
        tabHost.addTab(mSpec);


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

        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl("http://www.google.com");

        // This client keeps every navigation inside this WebView and turns load errors into a web
        // search.
        webview.setWebViewClient(new WebViewClient() {

            // This overload is called only on API 24 and later.
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Loading the URL here and returning true keeps the link inside this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedHttpError(final WebView view,
                                            WebResourceRequest request, WebResourceResponse errorResponse) {

                // Any HTTP error status becomes a search for the requested URL with spaces changed
                // to plus signs. For example, "a b" becomes q=a+b.
                view.loadUrl("https://www.google.com/search?q=" + request.getUrl().toString().replace(" ", "+"));
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // Default text, used when the primary error matches none of the cases below.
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

                // For example, an expired certificate gives "The certificate has expired. Do you
                // want to continue anyway?".
                message += " Do you want to continue anyway?";

                AlertDialog.Builder adb = Dialogs.showChoice(getActivity(), "SSL Certificate Error",
                        message, true);
                // The load waits for the user's choice: Continue calls proceed and Cancel calls
                // cancel on the handler.
                adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        handler.proceed();
                    }
                });
                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.cancel();
                    }
                });
                adb.show();
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // Keeps the URL bar showing the address that actually finished loading, including
                // after redirects.
                etUrl.setText(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Same search fallback as onReceivedHttpError, this time using the failing URL.
                view.loadUrl("https://www.google.com/search?q=" + failingUrl.replace(" ", "+"));
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this);

        networksListview.setDivider(null);
        networksListview.setOnItemClickListener(this);

        // Used as returned. Unlike updateList, no empty list is put in place when this is null.
        wiFiNetworkList = iPass.getInstance().getNetworkList();


        wifisAdapter = new WifisAdapter(mActivity, R.layout.wifi_list_item, wiFiNetworkList);
        networksListview.setAdapter(wifisAdapter);

        SMCWiFiNetwork activeNet = iPass.getInstance().getActiveNetwork();

        // Passing an empty title lets writeTheTitle fall back to the not-connected text.
        if (activeNet != null) {
            writeTheTitle(activeNet.getSsid());
        } else {
            writeTheTitle("");
        }
    }


    void browserFullscreen(final Context context) {

        ((Main) getActivity()).hideAppBarLayout();
        ((Main) getActivity()).hideTabLayout();
        hideTabWidget();

        // The swipe hint shows only once; the flag stored in SnappyDb stops it from showing again.
        if (SnappyDb.getSeenBrowserSwipeLeftHint(getActivity()) == false) {
            Notify.showNotification(getActivity(), "Swipe left to exit the browser.");
            SnappyDb.setSeenBrowserSwipeLeftHint(getActivity());
        }

        btnMinimize.setVisibility(View.VISIBLE);
        btnFullscreen.setVisibility(View.GONE);
        etUrl.setPadding(10, 10, 105, 10);
    }

    public void browserNormal() {

        // Any exception is caught and ignored, for example when there is no activity or the host
        // is not Main.
        try {
            ((Main) getActivity()).showAppBarLayout();
            ((Main) getActivity()).showTabLayout();
            showTabWidget();

            btnFullscreen.setVisibility(View.VISIBLE);
            btnMinimize.setVisibility(View.GONE);
            etUrl.setPadding(10, 10, 10, 10);
        } catch (Exception ex) {

        }
    }

    public void hideTabWidget() {
        if (tabHost != null) {
            // Hides both tab headers, at the indexes of the two tabs that setup adds.
            tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
        }
    }

    public void showTabWidget() {
        if (tabHost != null) {
            tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
            tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when the WebView had history and went back. Returns false when the WebView
     * is null or has no history.
     */
    public boolean browserGoBack() {
        boolean used = false;

        if (webview != null) {
            if (webview.canGoBack()) {
                used = true;
                webview.goBack();
            }
        }

        return used;
    }

    public int getCurrentTab() {
        // Unlike the methods around it, this does not check tabHost for null.
        return tabHost.getCurrentTab();
    }

    public void showConnectScreen() {
        if (tabHost != null) {
            tabHost.setCurrentTab(connectScreen);
        }
    }

    public void showBrowserScreen() {
        if (tabHost != null) {

            tabHost.setCurrentTab(browserScreen);
        }
        // Always leaves fullscreen as well, even when tabHost is null.
        browserNormal();
    }

    public void writeTheTitle(String title) {

        // Removes one leading and one trailing double quote, since WifiInfo reports SSIDs in
        // quotes. For example, "\"Home\"" becomes Home.
        final String finalTitle = title.replaceAll("^\"|\"$", "");

        // Posts the work to the UI thread, so callers on other threads can use this method.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty or unknown SSID leaves the title as it was, unless there is no active
                // network. In that case the speed test button is hidden and the not-connected text
                // is shown.
                if (!finalTitle.isEmpty() && !finalTitle.contains(getString(R.string.unknown_ssid))) {
                    mWifiTitleTv.setText(finalTitle);
                } else {
                    if (iPass.getInstance().getActiveNetwork() == null) {
                        mSpeedTestBtn.setVisibility(View.GONE);
                        mWifiTitleTv.setText(getResources().getString(R.string.not_currently_connected_to_wifi));
                    }
                }
                // The indicator is refreshed on every call, whichever branch ran.
                setIpassIndicator();
            }
        });
    }

    public void updateList() {

        if (firstTime) {
            firstTime = !firstTime;

            connectProgress.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        wiFiNetworkList = iPass.getInstance().getNetworkList();



        // A null list from iPass becomes an empty list, so the adapter and onItemClick always get
        // a list.
        if (wiFiNetworkList == null) {
            wiFiNetworkList = new ArrayList<>();
        }

        wifisAdapter = new WifisAdapter(mActivity, R.layout.wifi_list_item, wiFiNetworkList);
        networksListview.setAdapter(wifisAdapter);
        wifisAdapter.notifyDataSetChanged();

        networksListview.setVisibility(View.VISIBLE);

    }

    public void hideWifiOffScreen() {
        // Disabled to stop repeat taps; showWifiOffScreen enables it again.
        btnTurnWiFiOn.setEnabled(false);
        // The new adapter gets a null data list; wiFiNetworkList itself keeps its old contents.
        wifisAdapter = new WifisAdapter(mActivity, R.layout.wifi_list_item, null);
        networksListview.setAdapter(wifisAdapter);
        wifisAdapter.notifyDataSetChanged();

        networkOffView.setVisibility(View.GONE);
        connectProgress.setVisibility(View.VISIBLE);
    }

    public void showWifiOffScreen() {
        btnTurnWiFiOn.setEnabled(true);
        networkOffView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        connectProgress.setVisibility(View.VISIBLE);
    }


    private void setIpassIndicator() {

        if (iPass.getInstance().isIpass()) {
            ipassIndicator.setVisibility(View.VISIBLE);
        } else {
            ipassIndicator.setVisibility(View.GONE);
        }
    }

    public void askForNetworkKey(final SMCWiFiNetwork smcWiFiNetwork) {

        Notify.showNotification(getActivity(), "The hotspot " + smcWiFiNetwork.getSsid() + " requires a password.");


        String title = getString(R.string.enter_security_key);
        // The title uses the SSID if there is one, otherwise the BSSID, otherwise the generic
        // prompt.
        if (smcWiFiNetwork.getSsid() != null) {
            title = getString(R.string.enter_security_key_for) + smcWiFiNetwork.getSsid();
        } else if (smcWiFiNetwork.getBssid() != null) {
            title = getString(R.string.enter_security_key_for) + smcWiFiNetwork.getBssid();
        }

        Notify.showDialog(getActivity(), title, new DialogResponse() {
            @Override
            public void response(String response) {
                // Stores the typed key on the network and connects again, this time passing true.
                smcWiFiNetwork.setWifiKey(response);
                iPass.getInstance().connectToNetwork(smcWiFiNetwork, true);
            }

            @Override
            public void cancel() {
                // Cancelling puts the header back in the not-connected state.
                connectProgress.setVisibility(View.GONE);
                tvWifiSubtitle.setText("Connected to");
                mWifiTitleTv.setText(getResources().getString(R.string.not_currently_connected_to_wifi));
            }
        });
    }

    public void showIpassResponse(String response, boolean Long) {

        // Every call first hides the overlay and shows the list; the branches below may show the
        // overlay again.
        connectProgress.setVisibility(View.GONE);
        networksListview.setVisibility(View.VISIBLE);

        // When iPass.showToasts is false, only the two view changes above take effect.
        if (iPass.showToasts) {

            if (!lastResponse.equals(response)) {
                lastResponse = response;


                // The checks run in order, so a message that contains both the pleaseWait text and
                // "failed" ends with the overlay hidden.
                if (response.contains(getString(R.string.pleaseWait))) {
                    connectProgress.setVisibility(View.VISIBLE);
                }

                if (response.contains("failed")) {
                    connectProgress.setVisibility(View.GONE);
                    tvWifiSubtitle.setText("Connected to");
                    mWifiTitleTv.setText(getResources().getString(R.string.not_currently_connected_to_wifi));
                }

                if (response.contains(getString(R.string.connected_to))) {
                    Notify.showNotification(getActivity(), response);
                    tvWifiSubtitle.setText("Connected to");
                    mSpeedTestBtn.setVisibility(View.VISIBLE);
                }

                // The toast is shown for each new message; Long is passed through unchanged.
                Notify.showCustomToast(getActivity(), response, Long);

            } else {

                // On a repeated message, only the connected state is applied again, with no toast
                // or notification.
                if (response.contains(getString(R.string.connected_to))) {
                    tvWifiSubtitle.setText("Connected to");
                    mSpeedTestBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    public void showConnected(SMCWiFiNetwork state) {
        if (state != null) {
            String currentSSID = getCurrentSsid();
            String stateSSID = state.getSsid();
            // Uses contains rather than equals because the current SSID still has its quotes; for
            // example "\"Cafe\"" contains Cafe.
            if ((currentSSID != null) && (stateSSID != null) && (currentSSID.contains(stateSSID))) {
                Log.i("TESTDEV", "SMCStatusCode.ConnectionStatusCode.CONNECTED: " + state.getSsid());
                // These calls go through the static instance, which is the fragment most recently
                // created and may not be this one.
                ConnectFragment.getInstance().writeTheTitle(state.getSsid());
                // Terms and conditions are requested only for a network flagged as iPass whose
                // connection status is 126.
                if (state.isIpassNetwork() && state.getConnectionStatus() == 126) {
                    iPass.getInstance().askForTandC(ConnectFragment.getInstance().getContext(), state.getTncMessage());
                }

                ConnectFragment.getInstance().showIpassResponse("Connected to " + state.getSsid().toString(), false);
                ConnectFragment.getInstance().updateList();
                ConnectFragment.getInstance().writeTheTitle(state.getSsid());
            }
        }
    }

    /**
     * Returns the SSID as WifiInfo reports it, still in quotes. Returns null when Wi-Fi is not
     * connected or the SSID is empty.
     */
    public String getCurrentSsid() {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }
}
