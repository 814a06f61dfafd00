// Stand-in for the Skobbler maps SDK's SKMapViewHolder: the layout container of the map view. It
// reports onSurfaceCreated (posted) once it is in a window and has a listener.
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {

    private final SKMapSurfaceView mMapSurfaceView;
    private SKMapSurfaceListener mListener;
    private boolean mSurfaceCreated;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapSurfaceView = new SKMapSurfaceView(context);
        addView(mMapSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        mListener = listener;
        mMapSurfaceView.setMapSurfaceListener(listener);
        createSurface();
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mMapSurfaceView;
    }

    /** Nothing is rendered, so there is nothing to pause. */
    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createSurface();
    }

    private void createSurface() {
        if (mSurfaceCreated || mListener == null || !isAttachedToWindow()) {
            return;
        }
        mSurfaceCreated = true;
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onSurfaceCreated(SKMapViewHolder.this);
            }
        });
    }
}
