/*
 * A ViewPager as wide as its widest child, rather than as wide as its parent allows.
 */
package com.syvonor.ivy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapWidthViewPager extends ViewPager {

    public WrapWidthViewPager(Context context) {
        super(context);
    }

    public WrapWidthViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass lets ViewPager set up and measure its pages before their widths are
        // read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An UNSPECIFIED width lets each child report its natural width. The height spec is
            // passed through unchanged.
            child.measure(wrapSpec, heightMeasureSpec);

            int measuredWidth = child.getMeasuredWidth();
            if (measuredWidth > maxWidth) {
                maxWidth = measuredWidth;
            }
        }

        // With no children maxWidth stays 0, so the pager is measured 0 wide.
        int widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightMeasureSpec);
    }
}
