/*
 * Connects ConnectFragment to its inflated layout. The constructor finds each view in source by
 * id, stores it in the fragment's field of the same name, and gives four buttons click listeners
 * that call the fragment's handler methods. Each required lookup fails with an exception whose
 * message names the field when the id is missing or the view has another type. unbind undoes all
 * of this: it clears the fragment's fields, removes the listeners and clears its own references.
 */
package nornetia.com.wonderfi.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Views.TranslatedTextView;

public class ConnectFragment_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind; a null value marks the binding as already released.
   */
  private ConnectFragment target;

  /**
   * These four views are kept so unbind can remove their listeners after it has cleared the
   * fragment's fields.
   */
  private View btnFullscreenView;
  private View btnMinimizeView;
  private View speedTestBtnView;
  private View btnTurnWiFiOnView;

  @UiThread
  public ConnectFragment_ViewBinding(final ConnectFragment target, View source) {
    this.target = target;

    // The label string is used only in the message of the exception thrown when the view is
    // missing or has the wrong type.
    target.etUrl = Utils.findRequiredViewAsType(source, R.id.etUrl, "field 'etUrl'", EditText.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webview'", WebView.class);
    // Found as a plain View first, so the same object can be cast into the field and also be given
    // the click listener.
    View view = Utils.findRequiredView(source, R.id.btnFullscreen, "field 'btnFullscreen' and method 'onFullscreen'");
    target.btnFullscreen = Utils.castView(view, R.id.btnFullscreen, "field 'btnFullscreen'", ImageButton.class);
    btnFullscreenView = view;
    // The debouncing listener drops a click that comes straight after another, so a quick double
    // tap runs onFullscreen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreen(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMinimize, "field 'btnMinimize' and method 'onMinimize'");
    target.btnMinimize = Utils.castView(view, R.id.btnMinimize, "field 'btnMinimize'", ImageButton.class);
    btnMinimizeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMinimize(p0);
      }
    });
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.connectProgress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'connectProgress'", RelativeLayout.class);
    target.networksListview = Utils.findRequiredViewAsType(source, R.id.networks_listview, "field 'networksListview'", ListView.class);
    target.ipassIndicator = Utils.findRequiredViewAsType(source, R.id.ipass_indicator, "field 'ipassIndicator'", ImageView.class);
    // The speed test button takes the same path: it is cast into mSpeedTestBtn and its clicks go
    // to onClickTest.
    view = Utils.findRequiredView(source, R.id.speedTestBtn, "field 'mSpeedTestBtn' and method 'onClickTest'");
    target.mSpeedTestBtn = Utils.castView(view, R.id.speedTestBtn, "field 'mSpeedTestBtn'", TextView.class);
    speedTestBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTest(p0);
      }
    });
    target.mWifiTitleTv = Utils.findRequiredViewAsType(source, R.id.wifiTitleTv, "field 'mWifiTitleTv'", TextView.class);
    target.networkOffView = Utils.findRequiredViewAsType(source, R.id.networkOffView, "field 'networkOffView'", LinearLayout.class);
    // Cast to TranslatedTextView, the type of the btnTurnWiFiOn field; clicks go to
    // onClickTurnWifiOn.
    view = Utils.findRequiredView(source, R.id.btnTurnWiFiOn, "field 'btnTurnWiFiOn' and method 'onClickTurnWifiOn'");
    target.btnTurnWiFiOn = Utils.castView(view, R.id.btnTurnWiFiOn, "field 'btnTurnWiFiOn'", TranslatedTextView.class);
    btnTurnWiFiOnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTurnWifiOn(p0);
      }
    });
    target.tvWifiSubtitle = Utils.findRequiredViewAsType(source, R.id.tvWifiSubtitle, "field 'tvWifiSubtitle'", TranslatedTextView.class);
    target.tabHost = Utils.findRequiredViewAsType(source, R.id.tabHost, "field 'tabHost'", TabHost.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectFragment target = this.target;
    // A second call throws, so a repeated unbind is reported instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so the check above fails for any later call.
    this.target = null;

    target.etUrl = null;
    target.webview = null;
    target.btnFullscreen = null;
    target.btnMinimize = null;
    target.mSwipeRefreshLayout = null;
    target.connectProgress = null;
    target.networksListview = null;
    target.ipassIndicator = null;
    target.mSpeedTestBtn = null;
    target.mWifiTitleTv = null;
    target.networkOffView = null;
    target.btnTurnWiFiOn = null;
    target.tvWifiSubtitle = null;
    target.tabHost = null;

    // Each listener is removed before the view reference is dropped, so the views no longer call
    // into the fragment.
    btnFullscreenView.setOnClickListener(null);
    btnFullscreenView = null;
    btnMinimizeView.setOnClickListener(null);
    btnMinimizeView = null;
    speedTestBtnView.setOnClickListener(null);
    speedTestBtnView = null;
    btnTurnWiFiOnView.setOnClickListener(null);
    btnTurnWiFiOnView = null;
  }
}
