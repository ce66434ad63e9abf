/*
 * Shows a handle at one screen edge as an overlay window placed through the WindowManager, and
 * turns touches on it into two gestures. A swipe away from the edge calls showPanelView once per
 * touch. A long press starts a drag that moves the window up and down and saves its y offset when
 * the finger lifts. Settings arrive as ContentValues from the callbacks: updateSettings reads them
 * and then rebuilds the view with updateLayout. getGesturePanelLayoutParams must create mParams
 * before a long press or a drag, since both read or write it. The handle can also fade out in
 * landscape or fullscreen.
 */
package com.syvonor.ivy.quickpanel;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.utils.AnimationUtils;
import com.syvonor.ivy.utils.VersionUtils;

public class QuickPanelHandleView extends LinearLayout implements View.OnSystemUiVisibilityChangeListener {

    static final String TAG = "QuickPanelHandleView";
    /**
     * updateLayout multiplies this by 0.02, so 50 gives the full maximum height and the starting
     * 30 gives 0.6 of it.
     */
    private int mButtonHeight = 30;
    /**
     * updateLayout multiplies this by 0.01, so 100 gives the full maximum width; the starting 0
     * gives a zero-width handle until updateSettings loads a value.
     */
    private int mButtonWidth = 0;
    private boolean mHideInLandscape = false;
    private boolean mHideInFullscreen = false;
    private QuickPanelCallbacks mCallbacks;
    private boolean vib = true;
    private int mHandleColor;
    /**
     * Set by the first haptic buzz so that later down events don't buzz again; cancel, up or a
     * triggered panel clears it.
     */
    private boolean mVibLock = false;
    private boolean mHandleColorEnabled = false;
    private String mAction;
    /**
     * Pixels the finger must travel away from the edge before the panel opens.
     */
    private int mTriggerThreshold = 60;
    /**
     * Down position as x then y, in the handle's own coordinates, which the move events are
     * compared against.
     */
    private float[] mDownPoint = new float[2];
    private boolean mRibbonSwipeStarted = false;
    /**
     * Makes showPanelView fire at most once per touch, however many move samples pass the
     * threshold.
     */
    private boolean mRibbonShortSwiped = false;
    private boolean mDragging = false;
    /**
     * Chooses the window gravity, the drawable and the sign of the swipe distance.
     */
    private boolean mIsOnRight = true;
    private int mScreenHeight;
    private int mScreenWidth;
    private WindowManager wm;
    /**
     * Latest vertical offset during a drag; ACTION_UP saves it.
     */
    private int newY;
    private float mGestureMaxWidth, mGestureMaxHeight;
    private ImageView mDragButton;
    private WindowManager.LayoutParams mParams;

    public QuickPanelHandleView(Context context, String action, QuickPanelCallbacks callbacks) {
        super(context);
        setOnSystemUiVisibilityChangeListener(this);
        mCallbacks = callbacks;
        mAction = action;

        mDragButton = new ImageView(getContext());
        mGestureMaxHeight = context.getResources().getDimension(R.dimen.ribbon_drag_handle_max_height);
        mGestureMaxWidth = context.getResources().getDimension(R.dimen.ribbon_drag_handle_max_width);
        // This runs before the settings are read, so this first layout uses the field defaults;
        // updateSettings below builds it again.
        updateLayout(mCallbacks.getValues());

        // get display size
        Point displaySize = new Point();
        wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // With no display the size stays 0 by 0, so the 0.75 width limit below is 0 and no swipe
        // can open the panel.
        if (display != null) display.getSize(displaySize);
        mScreenHeight = displaySize.y;
        mScreenWidth = displaySize.x;

        updateSettings(mCallbacks.getValues());

        mDragButton.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = false;
                    // A second down during a swipe already in progress leaves the first down point
                    // and the haptic lock unchanged.
                    if (!mRibbonSwipeStarted) {
                        if (vib && !mVibLock) {
                            mVibLock = true;
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                        mDownPoint[0] = e.getX();
                        mDownPoint[1] = e.getY();
                        mRibbonSwipeStarted = true;
                        mRibbonShortSwiped = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mRibbonSwipeStarted = false;
                    mVibLock = false;
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragging) {
                        // Subtracting half the screen height turns the absolute finger y into an
                        // offset from the vertical middle: on a 2000 px tall screen, raw y 1500
                        // gives 500.
                        newY = (int) e.getRawY() - mScreenHeight/2;
                        mParams.y = newY;
                        wm.updateViewLayout(this, mParams);
                        // Consumes the move so that the drag alone handles it.
                        return true;
                    } else if (mRibbonSwipeStarted) {
                        final int historySize = e.getHistorySize();
                        // The loop runs historySize + 1 times so the batched historical samples and
                        // then the current position are each tested.
                        for (int i = 0; i < historySize + 1; i++) {
                            final float x =
                                    i < historySize ? e.getHistoricalX(i) : e.getX();
                            final float y =
                                    i < historySize ? e.getHistoricalY(i) : e.getY();
                            // The distance is positive when the finger moves toward the middle of
                            // the screen. On the right edge, down at x 40 and now at x -30 gives
                            // 70, which passes the 60 threshold.
                            float deltaX = mIsOnRight ?
                                    (mDownPoint[0] - x) : (x - mDownPoint[0]);
                            // The upper limit of three quarters of the screen width ignores a jump
                            // that is too long to be a swipe from the edge.
                            if (deltaX > mTriggerThreshold
                                    && deltaX < mScreenWidth *.75f
                                    && !mRibbonShortSwiped) {
                                mRibbonShortSwiped = true;
                                mCallbacks.showPanelView();
                                mVibLock = false;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mRibbonSwipeStarted = false;
                    mRibbonShortSwiped = false;
                    mVibLock = false;
                    if (mDragging) {
                        // Only a finished drag is saved, and it uses the same key that
                        // getGesturePanelLayoutParams reads back for the window y.
                        Settings.setInt(getContext(), "quick_panel_handle_location", newY);
                        mDragging = false;
                    }
                    break;
            }
            // Returning false lets the view's own handling still see the events, and that is how
            // the long click below gets detected.
            return false;
        });
        // The long press switches ACTION_MOVE from swipe detection to moving the window until
        // ACTION_UP.
        mDragButton.setOnLongClickListener((v) -> {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            mDragging = true;
            // Released without a move, the handle stores the place it has.
            newY = mParams.y;
            return true;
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
        return mIsOnRight ? Gravity.END : Gravity.START;
    }

    /**
     * mParams is created once and then reused; each call applies the current edge gravity and the
     * saved y, -500 when none is stored. The flags keep the overlay from taking focus and let
     * touches outside it pass on. The drag changes this same object.
     */
    public WindowManager.LayoutParams getGesturePanelLayoutParams(ContentValues values) {
        // Set the layout params for the gesture panel
        if (mParams == null) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    VersionUtils.getWindowTypeForVersion(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        mParams.gravity = getRibbonGravity();
        int handleSavedPosVert = values.containsKey("quick_panel_handle_location") ? values.getAsInteger("quick_panel_handle_location") :
                -500;
        mParams.y = handleSavedPosVert;
        // The action is added to the window title so that each handle window has its own name.
        mParams.setTitle("QuickPanelHandleView" + mAction);
        return mParams;
    }

    private void updateLayout(ContentValues values){
        // Example: width 50 gives half of the maximum width, and height 25 times 0.02 gives half
        // of the maximum height.
        final float buttonWidthScale = mButtonWidth * 0.01f;
        final float width = mGestureMaxWidth * buttonWidthScale;
        // The same mDragButton is added again below. Removing it first keeps it from being added
        // while it still has this parent, which addView rejects.
        removeAllViews();
        final float buttonHeightScale = mButtonHeight * 0.02f;
        final float height = mGestureMaxHeight * buttonHeightScale;
        int buttonRes = mIsOnRight ? R.drawable.handle_right
                : R.drawable.handle_left;
        mDragButton.setImageResource(buttonRes);
        // The stored value is a percent, so 80 becomes alpha 0.8; with no stored value the alpha
        // is 0.75.
        float transparency = values.containsKey("quick_panel_transparency")? values.getAsInteger("quick_panel_transparency") * 0.01f : 0.75f;
        mDragButton.setAlpha(transparency);
        LayoutParams buttonParams = new LayoutParams((int) width, (int) height);
        setOrientation(LinearLayout.VERTICAL);
        mDragButton.setScaleType(ImageView.ScaleType.FIT_XY);
        if (mHandleColorEnabled)
            mDragButton.setColorFilter(mHandleColor);
        addView(mDragButton, buttonParams);
        invalidate();
    }

    public void onConfigurationChange(Configuration newConfig) {
        // The fade waits one second, and only happens when the hide-in-landscape option is on;
        // leaving landscape fades the handle back in.
        if (mHideInLandscape) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            Animation anim = isLandscape ? handleOutAnim() : handleInAnim();
            anim.setStartOffset(1000);
            mDragButton.startAnimation(anim);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (mHideInFullscreen) {
            Animation anim;
            // The handle fades in when the fullscreen flag is clear and fades out when it is set.
            boolean isFullscreenClear = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            if (isFullscreenClear) {
                anim = handleInAnim();
            } else {
                anim = handleOutAnim();
            }
            anim.setStartOffset(1000);
            mDragButton.startAnimation(anim);
        }
    }

    public Animation handleInAnim() {
        return AnimationUtils.getAnimation(getContext(), R.anim.fade_in, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility changes when the animation starts, not when it ends.
                mDragButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public Animation handleOutAnim() {
        return AnimationUtils.getAnimation(getContext(), R.anim.fade_out, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The handle becomes INVISIBLE, not GONE, as the fade-out starts.
                mDragButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Each key is optional. Height, width and color fall back to resource defaults, and the other
     * flags keep their current values. The last step, updateLayout, applies the changes to the
     * view.
     */
    protected void updateSettings(ContentValues values) {
        if (values.containsKey("quick_panel_handle_height")) {
            mButtonHeight = values.getAsInteger("quick_panel_handle_height");
        } else {
            mButtonHeight = getResources().getInteger(R.integer.default_handle_height);
        }
        if (values.containsKey("quick_panel_handle_width")) {
            mButtonWidth = values.getAsInteger("quick_panel_handle_width");
        } else {
            mButtonWidth = getResources().getInteger(R.integer.default_handle_width);
        }
        if (values.containsKey("quick_panel_handle_vib")) {
            vib = values.getAsBoolean("quick_panel_handle_vib");
        }
        if (values.containsKey("quick_panel_handle_hide_landscape")) {
            mHideInLandscape = values.getAsBoolean("quick_panel_handle_hide_landscape");
        }
        if (values.containsKey("quick_panel_handle_hide_fullscreen")) {
            mHideInFullscreen = values.getAsBoolean("quick_panel_handle_hide_fullscreen");
        }

        if (values.containsKey("quick_panel_handle_position")) {
            mIsOnRight = values.getAsBoolean("quick_panel_handle_position");
        }
        if (values.containsKey("quick_panel_handle_color_enabled")) {
            mHandleColorEnabled = values.getAsBoolean("quick_panel_handle_color_enabled");
        }
        if (values.containsKey("quick_panel_handle_color")) {
            // The key is looked up in the passed values, but the color is read from a fresh
            // mCallbacks.getValues().
            mHandleColor = mCallbacks.getValues().getAsInteger("quick_panel_handle_color");
        } else {
            mHandleColor = ResourcesCompat.getColor(getResources(),R.color.handle_color, getContext().getTheme());
        }
        updateLayout(values);
    }

}
