/*
 * Overrides TextView's scaled-pixel default so the caller's size stays in pixels.
 */
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Stand-in for uk.co.deanwild:flowtextview (not served here). The app uses it as a view showing
 * Spanned text (setText, setTextColor, setTextSize), so this is a TextView; the text does not flow
 * around child views. setTextSize takes pixels, as the app's caller passes.
 */
public class FlowTextView extends TextView {

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
