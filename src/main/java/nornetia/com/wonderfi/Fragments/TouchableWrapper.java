/*
 * Wraps a view in a FrameLayout that watches touches and calls back into Main when a press is held
 * longer than 200 ms; every event is still passed on to the children unchanged.
 */
package nornetia.com.wonderfi.Fragments;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import nornetia.com.wonderfi.Activities.Main;

public class TouchableWrapper extends FrameLayout{
    private long lastTouched = 0;
    private static final long SCROLL_TIME = 200L; // 200 milliseconds
    private UpdateMapAfterUserInterection updateMapAfterUserInterection;

    public TouchableWrapper(Context context) {
        super(context);
        try {
           // The context must be Main and must implement UpdateMapAfterUserInterection; otherwise
           // the constructor throws ClassCastException.
           updateMapAfterUserInterection = (UpdateMapAfterUserInterection) ((Main)context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UpdateMapAfterUserInterection");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                final long now = SystemClock.uptimeMillis();
                // uptimeMillis ignores wall-clock changes. For example, down at 1000 and up at
                // 1150 gives 150, so there is no callback; up at 1300 gives 300, so the callback
                // runs.
                if (now - lastTouched > SCROLL_TIME) {
                    updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Map Activity must implement this interface
    public interface UpdateMapAfterUserInterection {
        public void onUpdateMapAfterUserInterection();
    }
}
