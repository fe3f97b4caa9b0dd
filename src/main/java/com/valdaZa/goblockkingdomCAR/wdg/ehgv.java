/*
 * A GridView that can be switched to report the full height of all its rows instead of a scrolling
 * window. setExpanded only sets a flag, and onMeasure reads it on the next measure pass. When
 * expanded, the grid is measured with an effectively unlimited height, and that height is written
 * back into its layout params.
 */
package com.valdaZa.goblockkingdomCAR.wdg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, takes the full height of its rows, so that it can sit inside a
 * ScrollView.
 */
public class ehgv extends GridView {

    private boolean expanded;

    public ehgv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect the next time the grid is measured. This method does not request a layout
     * itself.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest height the spec can carry, so every row is measured.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
            // Writing the measured height into the layout params makes later layouts of the parent
            // use the full height. getLayoutParams() must not be null here, so the view has to be
            // attached to a parent.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
