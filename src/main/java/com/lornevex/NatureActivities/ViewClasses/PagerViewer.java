package com.lornevex.NatureActivities.ViewClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal strip of picked images in MultipleImageSelect.
 */
public class PagerViewer extends HorizontalScrollView {

    public PagerViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // direction is a View.FOCUS_* value, e.g. FOCUS_RIGHT (66) scrolls to the end.
    public void scrollInDirection(int direction) {
        fullScroll(direction);
    }
}
