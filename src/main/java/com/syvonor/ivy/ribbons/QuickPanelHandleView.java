/*
 * Floating edge handle that opens a quick panel when swiped inward, and can be long-pressed and
 * then dragged to a new vertical place. The constructor reads the handle size limits and the
 * screen size, builds the handle image and wires its touch and long-click listeners.
 * updateSettings reads size, vibration and side from the ContentValues and rebuilds the layout
 * through updateLayout. getGesturePanelLayoutParams creates the window parameters that the drag
 * code later moves, so it must be called before a long press can lead to a drag. Swipes call
 * showPanelView on the callbacks, and a finished drag saves the new y offset through Settings.
 */
package com.syvonor.ivy.ribbons;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;

public class QuickPanelHandleView extends LinearLayout {
    /**
     * Size inputs for updateLayout, replaced in updateSettings from the values or from integer
     * resources.
     */
    private int mButtonHeight = 30; // default
    private int mButtonWidth = 0; // default
    private String mAction;
    private boolean vib = true;
    private boolean mVibLock = false;
    /**
     * Inward distance, in event coordinates, that a swipe must pass before the panel is shown.
     */
    private int mTriggerThreshold = 60;
    /**
     * X and y of the touch-down that starts a swipe; only x is read when measuring the swipe.
     */
    private float[] mDownPoint = new float[2];
    private boolean mRibbonSwipeStarted = false;
    private boolean mRibbonShortSwiped = false;
    private boolean mDragging = false;
    private ImageView mDragButton;
    private int mScreenHeight;
    private int mScreenWidth;
    private float mGestureMaxHeight;
    private float mGestureMaxWidth;
    private WindowManager.LayoutParams mParams;
    static final String TAG = "QuickPanelHandleView";
    private boolean mIsOnRight = true;
    private QuickPanelCallbacks mCallbacks;
    private WindowManager wm;
    /**
     * Last y offset given to the window during a drag; written to Settings when the finger lifts.
     */
    private int newY;


    public QuickPanelHandleView(Context context, String action, QuickPanelCallbacks panel) {
        super(context);
        mCallbacks = panel;
        mAction = action;
        mDragButton = new ImageView(getContext());
        mGestureMaxHeight = context.getResources().getDimension(R.dimen.ribbon_drag_handle_max_height);
        mGestureMaxWidth = context.getResources().getDimension(R.dimen.ribbon_drag_handle_max_width);
        // This pass sizes the handle from the field defaults; updateSettings below replaces them
        // with stored or resource values and lays out again.
        updateLayout(mCallbacks.getValues());
        Point size = new Point();
        wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getSize(size);
        mScreenHeight = size.y;
        mScreenWidth = size.x;
        updateSettings(mCallbacks.getValues());

        mDragButton.setOnTouchListener(new OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = 0;
                float y = 0;
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        mDragging = false;
                        // A repeated down while a swipe is still open keeps the first down point.
                        // mVibLock stops a second buzz until the gesture ends or the panel is
                        // shown.
                        if (!mRibbonSwipeStarted) {
                            if (vib && !mVibLock) {
                                mVibLock = true;
                                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            }
                            mDownPoint[0] = event.getX();
                            mDownPoint[1] = event.getY();
                            mRibbonSwipeStarted = true;
                            mRibbonShortSwiped = false;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!mDragging) {
                            if (mRibbonSwipeStarted) {
                                final int histLen = event.getHistorySize();
                                // Walks the batched historical samples and then the current one,
                                // index histLen being the current position, so a fast move that
                                // passes the threshold between frames is still seen.
                                for (int i = 0; i < histLen + 1; i++) {
                                    if ( i < histLen) {
                                        x = event.getHistoricalX(i);
                                    } else {
                                        x = event.getX();
                                    }
                                    if ( i < histLen) {
                                        y = event.getHistoricalY(i);
                                    } else {
                                        y = event.getY();
                                    }

                                    // Distance is measured toward the screen centre, so on the
                                    // right side a move to the left counts as positive. With the
                                    // down at x=100 and a sample at x=30, diff is 70, which is
                                    // above the 60 threshold, so the panel opens as long as diff
                                    // stays under three quarters of the screen width (810 px on a
                                    // 1080 px screen).
                                    float diff = mIsOnRight ? (mDownPoint[0] - x) : (x - mDownPoint[0]);

                                    if (diff > mTriggerThreshold
                                            && diff < mScreenWidth * 0.75f) {
                                        // mRibbonShortSwiped makes showPanelView run once per
                                        // gesture, however many samples pass the threshold;
                                        // clearing mVibLock lets the next touch-down vibrate
                                        // again.
                                        if (!mRibbonShortSwiped) {
                                            mRibbonShortSwiped = true;
                                            mCallbacks.showPanelView();
                                            mVibLock = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Gravity sets only the side, so the window is centred vertically and
                            // y is an offset from the middle: on a 1920 px tall screen a raw y of
                            // 1200 gives 240.
                            newY = (int) event.getRawY() - mScreenHeight / 2;

                            mParams.y = newY;
                            wm.updateViewLayout(QuickPanelHandleView.this, mParams);
                            // Returning true consumes the move while dragging; the other paths
                            // return false, so the view's own handling still detects the long
                            // click that starts a drag.
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mRibbonSwipeStarted = false;
                        mRibbonShortSwiped = false;
                        mVibLock = false;
                        if (mDragging) {
                            // Saved under the same key that getGesturePanelLayoutParams reads, so
                            // the handle keeps its place when its parameters are built again.
                            Settings.setInt(getContext(), Settings.QUICK_PANEL[4], newY);
                            mDragging = false;
                        }
                        break;

                    // Cancel ends a drag without saving its position.
                    case MotionEvent.ACTION_CANCEL:
                        mRibbonSwipeStarted = false;
                        mVibLock = false;
                        mDragging = false;
                        break;
                }
                return false;
            }
        });

        mDragButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mDragging = true;
                // Released without a move, the handle stores the place it has.
                newY = mParams.y;
                return true;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private int getRibbonGravity() {
        int gravity = Gravity.LEFT;
        if (mIsOnRight) {
            gravity = Gravity.RIGHT;
        }
        return gravity;
    }

    public WindowManager.LayoutParams getGesturePanelLayoutParams(ContentValues values) {
        // The parameters are created once and reused, since the drag code updates this same object
        // through updateViewLayout.
        if (mParams == null) {
            // An overlay window sized to the handle that takes no focus, lets touches outside it
            // pass to the windows below and reports them as outside touches.
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        mParams.gravity = getRibbonGravity();
        // With no stored offset, the handle starts 500 px above the vertical centre.
        mParams.y = values.containsKey(Settings.QUICK_PANEL[4]) ? values.getAsInteger(Settings.QUICK_PANEL[4]) : -500;
        // The title includes the action, so each handle's window can be told apart.
        mParams.setTitle(TAG + mAction);
        return mParams;
    }

    @SuppressWarnings("deprecation")
    private void updateLayout(ContentValues values) {
        // mButtonWidth scales the maximum width by hundredths and mButtonHeight scales the maximum
        // height by fiftieths: 50 gives half the width but the full height, and 30 gives 0.3 and
        // 0.6 of them.
        float ribbonWidth = mGestureMaxWidth * (mButtonWidth * 0.01f);

        // The single child is removed and added again so that the new layout params replace the
        // old ones.
        removeAllViews();

        float ribbonHeight = mGestureMaxHeight * (mButtonHeight * 0.02f);

        mDragButton.setImageResource(mIsOnRight ? R.drawable.handle_right : R.drawable.handle_left);

        float alpha = 0.75f;
        if (values.containsKey(Settings.QUICK_PANEL[7])) {
            // The value is taken as a percent opacity, so 80 gives alpha 0.8; when it is missing,
            // alpha stays 0.75.
            int actualSensibility = values.getAsInteger(Settings.QUICK_PANEL[7]);
            alpha = actualSensibility * 0.01f;
        }

        mDragButton.setAlpha(alpha);

        LinearLayout.LayoutParams dragLp = new LinearLayout.LayoutParams((int) ribbonWidth, (int) ribbonHeight);

        setOrientation(LinearLayout.VERTICAL);

        mDragButton.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(mDragButton, dragLp);
        invalidate();
    }

    @SuppressWarnings("deprecation")
    protected void updateSettings(ContentValues values) {
        // Height and width fall back to integer resources when missing, whereas vibration and side
        // keep their current values.
        if (values.containsKey(Settings.QUICK_PANEL[2])) {
            mButtonHeight = values.getAsInteger(Settings.QUICK_PANEL[2]);
        } else {
            mButtonHeight = getResources().getInteger(R.integer.default_handle_height);
        }
        if (values.containsKey(Settings.QUICK_PANEL[1])) {
            mButtonWidth = values.getAsInteger(Settings.QUICK_PANEL[1]);
        } else {
            mButtonWidth = getResources().getInteger(R.integer.default_handle_width);
        }
        if (values.containsKey(Settings.QUICK_PANEL[3])) {
            vib = values.getAsBoolean(Settings.QUICK_PANEL[3]);
        }
        if (values.containsKey(Settings.QUICK_PANEL[8])) mIsOnRight = values.getAsBoolean(Settings.QUICK_PANEL[8]);

        // Runs last so that the rebuilt layout uses the new size and side, including the left or
        // right image.
        updateLayout(values);

    }
}
