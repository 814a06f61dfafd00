package nornetia.com.wonderfi.Views;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shrinks its text, down to a minimum, when the text does not fit its bounds. The
 * text size given in the layout is the largest size used.
 */
public class AutoResizeTextView extends AppCompatTextView {

    /** Smallest text size, in sp. */
    private static final float MIN_TEXT_SIZE_SP = 8;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int max = Math.round(getTextSize());
        int min = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        // The range must not be empty, so a text already smaller than the minimum keeps half of it
        // as its floor.
        if (min >= max) {
            min = Math.max(1, max / 2);
        }
        if (min < max) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, min, max, 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
