// Stand-in for the swipereveallayout library's SwipeRevealLayout: the last child (main view) lies
// over the first (secondary view); dragging the main view to the right reveals the secondary one.
// Let go past half way it opens (by the secondary view's width, or the main view's own width when
// there is no secondary view), else it closes. It takes no custom XML attributes.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);
    }

    /** A SwipeListener whose callbacks do nothing, to override only the ones needed. */
    public static class SimpleSwipeListener implements SwipeListener {
        @Override
        public void onClosed(SwipeRevealLayout view) {
        }

        @Override
        public void onOpened(SwipeRevealLayout view) {
        }
    }

    private final int mTouchSlop;
    private SwipeListener mSwipeListener;
    private boolean mOpened;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDownTranslation;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        mSwipeListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void close(boolean animation) {
        settle(false, animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackDrag(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        return mainView() != null;
    }

    /** Follows a horizontal drag of the main view; returns whether one is under way. */
    private boolean trackDrag(MotionEvent event) {
        View main = mainView();
        if (main == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownTranslation = main.getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    main.animate().cancel();
                    main.setTranslationX(Math.max(0, Math.min(openOffset(), mDownTranslation + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    settle(main.getTranslationX() > openOffset() / 2f, true);
                    return true;
                }
                break;
        }
        return mDragging;
    }

    private void settle(final boolean open, boolean animation) {
        View main = mainView();
        if (main == null) {
            return;
        }
        float target = open ? openOffset() : 0;
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(target).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setOpened(open);
                }
            });
        } else {
            main.setTranslationX(target);
            setOpened(open);
        }
    }

    private void setOpened(boolean opened) {
        mOpened = opened;
        if (mSwipeListener != null) {
            if (opened) {
                mSwipeListener.onOpened(this);
            } else {
                mSwipeListener.onClosed(this);
            }
        }
    }

    private View mainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int openOffset() {
        View secondary = getChildCount() > 1 ? getChildAt(0) : null;
        if (secondary != null && secondary.getWidth() > 0) {
            return secondary.getWidth();
        }
        return mainView().getWidth();
    }
}
