// Stand-in for the Skobbler maps SDK's SKAnnotationView: the Android view an annotation shows.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {

    private View mView;

    public void setView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
