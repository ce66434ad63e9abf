/*
 * Root view of the controller window, which turns a back key release into a call to the
 * QuickPanelCallbacks set by init.
 */
package com.syvonor.ivy.quickpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class QuickPanelControllerView extends CoordinatorLayout {
    public QuickPanelCallbacks mCallbacks;

    public QuickPanelControllerView(Context context) {
        super(context);
    }

    public QuickPanelControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickPanelControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(@NonNull QuickPanelCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Back is handled on ACTION_UP only while the view is attached. It returns true even when init
     * was never called, so such an event never reaches the superclass, while ACTION_DOWN and other
     * keys take the normal dispatch path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && isAttachedToWindow()) {

            if (mCallbacks != null) {
                mCallbacks.onBackPress();
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
