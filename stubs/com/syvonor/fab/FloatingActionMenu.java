package com.syvonor.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's floating action menu, which can't be had here: a column of child
 * buttons under a button of its own (the last child) that shows and hides the others.
 */
public class FloatingActionMenu extends LinearLayout {
    private final FloatingActionButton mMenuButton;
    private boolean mOpened;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMenuButton = new FloatingActionButton(context);
        mMenuButton.setImageResource(android.R.drawable.ic_input_add);
        mMenuButton.setContentDescription("menu");
        mMenuButton.setOnClickListener(v -> {
            if (mOpened) {
                close(true);
            } else {
                open();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mMenuButton);
        setChildrenVisibility(GONE);
    }

    public void open() {
        mOpened = true;
        setChildrenVisibility(VISIBLE);
    }

    public void close(boolean animate) {
        mOpened = false;
        setChildrenVisibility(GONE);
    }

    private void setChildrenVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mMenuButton) {
                child.setVisibility(visibility);
            }
        }
    }
}
