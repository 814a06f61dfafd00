/*
 * A resizing text view that replaces its initial text with a translation when it is built. Every
 * constructor calls build after super, so text set from XML attributes is translated once, while
 * text set later is not. The layout editor skips translation.
 */
package nornetia.com.wonderfi.Views;

import android.content.Context;
import android.util.AttributeSet;

import nornetia.com.wonderfi.Utils.HippoTranslation;

public class TranslatedTextView extends AutoResizeTextView {

    public TranslatedTextView(Context context) {
        super(context);
        build(context);
    }

    public TranslatedTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        build(context);
    }

    public TranslatedTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        build(context);
    }


    private void build(Context context) {
        if (!isInEditMode()) {
            this.setText(HippoTranslation.getInstance(context).translate(this.getText().toString()));
        }
    }
}
