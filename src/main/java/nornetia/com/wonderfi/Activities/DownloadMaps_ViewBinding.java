/*
 * Binds DownloadMaps' five view fields from a root view and clears them again. Each lookup throws
 * if the id is missing or the view has the wrong type. The one-argument constructor searches the
 * window's decor view, so it only works after the activity has set its content view.
 */
package nornetia.com.wonderfi.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Views.TranslatedTextView;

public class DownloadMaps_ViewBinding implements Unbinder {
  private DownloadMaps target;

  @UiThread
  public DownloadMaps_ViewBinding(DownloadMaps target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DownloadMaps_ViewBinding(DownloadMaps target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", RelativeLayout.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.tv_get_new_map = Utils.findRequiredViewAsType(source, R.id.tv_get_new_map, "field 'tv_get_new_map'", TranslatedTextView.class);
    target.tvDownloadStatus = Utils.findRequiredViewAsType(source, R.id.tv_count_status, "field 'tvDownloadStatus'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadMaps target = this.target;
    // A nulled target marks the binding as released, so calling unbind a second time throws
    // instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.progressBar = null;
    target.etSearch = null;
    target.tv_get_new_map = null;
    target.tvDownloadStatus = null;
  }
}
