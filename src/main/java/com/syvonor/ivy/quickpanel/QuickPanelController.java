/*
 * Manages the quick panel's overlay windows: a handle window and a full-screen controller window
 * that holds the panel view and a bottom-sheet app drawer. A LikeKeyCursorLoader over the
 * quick_panel_ settings drives the lifecycle. Each load result replaces mValues and rebuilds both
 * windows through createRibbonView, or tears the controller down when quick_panel_enabled is
 * stored as false. Show, hide and toggle requests arrive through the QuickPanelCallbacks methods,
 * panel clicks and three broadcast actions, and all of them act on the views from the latest
 * build. getInstance keeps one static instance, and onDestroy clears it so that the next call
 * creates a fresh one.
 */
package com.syvonor.ivy.quickpanel;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.syvonor.ivy.BuildConfig;
import com.syvonor.ivy.IvyServiceCallbacks;
import com.syvonor.ivy.R;
import com.syvonor.ivy.WindowController;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.drawer.AppDrawer;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.LogUtils;
import com.syvonor.ivy.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickPanelController implements WindowController, Loader.OnLoadCompleteListener<Cursor>, QuickPanelCallbacks, View.OnClickListener {

    /**
     * Compared with the loader id in onLoadComplete, so only results from the settings loader
     * registered here are handled.
     */
    protected static final int SETTINGS_LOADER = 1267;

    private static final String TAG = "QuickPanelController";
    /**
     * Cleared in the finally block of onDestroy, so a teardown that throws still lets getInstance
     * create a new controller.
     */
    private static WindowController sInstance;

    /**
     * Chooses the right- or left-anchored controller layout. Each load resets it to true and makes
     * it false only when quick_panel_gravity is present and is not exactly right.
     */
    protected boolean isOnRight;

    /**
     * Empty until the first load completes. An absent quick_panel_app_drawer_enabled key counts as
     * enabled in createRibbonView.
     */
    private ContentValues mValues = new ContentValues();

    private QuickPanelReceiver mReceiver;
    private IvyServiceCallbacks mCallbacks;
    private BottomSheetBehavior mAppDrawerBottomSheet;
    private QuickPanelHandleView mHandle;
    private LikeKeyCursorLoader mSettingsLoader;
    /**
     * Reset on every showPanelView and subtracted in hidePanelView to report how long the panel
     * stayed open.
     */
    private long panelLastOpened = System.currentTimeMillis();
    private QuickPanelControllerView mControllerView;
    private QuickPanelView mQuickPanelView;
    private AppDrawer mAppDrawer;

    public QuickPanelController(IvyServiceCallbacks callbacks) {
        mCallbacks = callbacks;

        // The observed keys are every Settings.QUICK_PANEL key except the handle location and the
        // enabled flag, plus widget_enabled; this list is passed to registerObserverForKeys.
        List<String> filteredQuickPanelKeys = new ArrayList<>();
        for (String key : Settings.QUICK_PANEL) {
            if (!TextUtils.equals(key, "quick_panel_handle_location")
                    && !TextUtils.equals(key, "quick_panel_enabled")) {
                filteredQuickPanelKeys.add(key);
            }
        }
        filteredQuickPanelKeys.add("widget_enabled");

        mSettingsLoader = new LikeKeyCursorLoader(mCallbacks.getAppContext(), "quick_panel_");
        mSettingsLoader.registerListener(SETTINGS_LOADER, this);
        mSettingsLoader.startLoading();
        mSettingsLoader.registerObserverForKeys(filteredQuickPanelKeys);
    }

    /**
     * Creates the controller only when none exists, so the callbacks passed on later calls are
     * ignored until onDestroy clears the instance.
     */
    public static WindowController getInstance(IvyServiceCallbacks callbacks) {
        if (sInstance == null) {
            sInstance = new QuickPanelController(callbacks);
        }

        return sInstance;
    }

    protected void clearInstance() {
        sInstance = null;
    }

    @Override
    public void onDestroy() {
        try {
            if (mSettingsLoader != null) {
                mSettingsLoader.unregisterListener(this);
                mSettingsLoader.cancelLoad();
                mSettingsLoader.stopLoading();
            }

            remove();
            destroyViews();
            mCallbacks.getAppContext().unregisterReceiver(mReceiver);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtils.w(TAG, "Exception in onDestroy()", e);
        } finally {
            clearInstance();
        }
    }

    @Override
    public void onConfigurationChange(Configuration newConfig) {
        if (mHandle != null) {
            mHandle.onConfigurationChange(newConfig);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public ContentValues getValues() {
        return mValues;
    }

    @Override
    public void togglePanelView() {
        if (mQuickPanelView.getVisibility() == View.VISIBLE) {
            hidePanelView();
        } else {
            showPanelView();
        }
    }

    @Override
    public void openAppDrawer() {
        mAppDrawerBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void closeAppDrawer() {
        mAppDrawerBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onBackPress() {
        if (mAppDrawer.onBackPressed()) {
            mAppDrawer.onClose();
        } else if (mAppDrawerBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mAppDrawerBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            hidePanelView();
        }
    }

    @Override
    public QuickPanelHandleView getHandle() {
        return mHandle;
    }

    @Override
    public void showPanelView() {
        mControllerView.setVisibility(View.VISIBLE);
        mHandle.setVisibility(View.INVISIBLE);

        mQuickPanelView.setVisibility(View.VISIBLE);
        mQuickPanelView.animateIn();

        panelLastOpened = System.currentTimeMillis();

        AnalyticsController.sendPanelOpen();
    }

    @Override
    public void hidePanelView() {
        if (mQuickPanelView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mQuickPanelView != null && !mQuickPanelView.isAnimating()) {
            mQuickPanelView.animateOut(mControllerView);

            mAppDrawerBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            AnalyticsController.sendPanelOpenDuration(System.currentTimeMillis() - panelLastOpened);
        }
    }

    /**
     * Each window is removed in its own try block, so a view that is not attached, which throws
     * IllegalArgumentException, does not stop removal of the other. The controller window is
     * removed only after a build has created the panel view.
     */
    public void remove() {
        WindowManager wm = (WindowManager) mCallbacks.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        try {
            if (mQuickPanelView != null) {
                mQuickPanelView.remove();
                wm.removeView(mControllerView);
            }

        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "IllegalArgumentException in remove()", e);
        }

        try {
            if (mHandle != null) {
                wm.removeView(mHandle);
            }
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "IllegalArgumentException in remove()", e);
        }
    }

    /**
     * Releases the panel's and the drawer's loaders and receivers. A drawer that was never set up
     * throws IllegalArgumentException, as unregisterReceiver does for a receiver never registered.
     */
    private void destroyViews() {
        if (mQuickPanelView != null) {
            mQuickPanelView.destroy();
        }

        if (mAppDrawer != null) {
            mAppDrawer.destroy();
        }
    }

    /**
     * Runs on every settings load and rebuilds everything from the current mValues and isOnRight.
     * It drops the old windows, creates the handle with the ribbon_ prefix and inflates a new
     * controller view.
     */
    public void createRibbonView() {
        WindowManager wm = (WindowManager) mCallbacks.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        remove();

        // The panel and drawer of the last load are released too, so that their loaders and
        // receivers do not outlive them. A drawer that was never set up throws here, and that is
        // ignored.
        try {
            destroyViews();
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "IllegalArgumentException in createRibbonView()", e);
        }

        mHandle = new QuickPanelHandleView(mCallbacks.getAppContext(), "ribbon_", this);

        try {
            // If the handle window cannot be added, for example because the overlay permission is
            // refused or the token is bad, quick_panel_enabled is stored as false and the build
            // continues without a handle.
            wm.addView(mHandle, mHandle.getGesturePanelLayoutParams(getValues()));
        } catch (SecurityException | WindowManager.BadTokenException e) {
            if (BuildConfig.CRASHLYTICS_ENABLED) {
                Crashlytics.log(1, "SecurityException Adding Quick Panel", e.getMessage());
            }
            Settings.setBoolean(mCallbacks.getAppContext(), "quick_panel_enabled", false);
        }

        int layout = (isOnRight) ? R.layout.qiuck_panel_controller_right : R.layout.qiuck_panel_controller_left;
        mControllerView = (QuickPanelControllerView) View.inflate(mCallbacks.getAppContext(), layout, null);
        mControllerView.init(this);

        mQuickPanelView = mControllerView.findViewById(R.id.quick_panel_view);
        mQuickPanelView.init(this);
        mQuickPanelView.setOnClickListener(this);
        mQuickPanelView.setVisibility(View.GONE);

        mAppDrawer = mControllerView.findViewById(R.id.app_drawer);

        // Example: with no stored value, or with a stored true, the drawer is initialised; only a
        // stored false leaves it uninitialised.
        if (!mValues.containsKey("quick_panel_app_drawer_enabled")
                || mValues.getAsBoolean("quick_panel_app_drawer_enabled")) {
            mAppDrawer.init(this);
        }

        mAppDrawerBottomSheet = BottomSheetBehavior.from(mAppDrawer);
        // onClose runs on every transition to hidden, whether the sheet was dragged away,
        // dismissed by back, or hidden by hidePanelView or closeAppDrawer.
        mAppDrawerBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mAppDrawer.onClose();
                }
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {

            }
        });
        // With skipCollapsed set, a hide from the expanded state goes straight to hidden, so the
        // drawer effectively moves only between the expanded and hidden states.
        mAppDrawerBottomSheet.setSkipCollapsed(true);
        mAppDrawerBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        // The controller window is added while GONE and only becomes visible in showPanelView.
        mControllerView.setVisibility(View.GONE);

        try {
            wm.addView(mControllerView, getParams());
        } catch (SecurityException | WindowManager.BadTokenException e) {
            if (BuildConfig.CRASHLYTICS_ENABLED) {
                Crashlytics.log(1, "SecurityException Adding Quick Panel", e.getMessage());
            }
            Settings.setBoolean(mCallbacks.getAppContext(), "quick_panel_enabled", false);
        }

        // The receiver is registered once per instance and survives rebuilds, because its handlers
        // call this controller, which always refers to the latest views.
        if (mReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(QuickPanelReceiver.ACTION_TOGGLE_QUICK_PANEL);
            filter.addAction(QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
            filter.addAction(QuickPanelReceiver.ACTION_HIDE_QUICK_PANEL);

            mReceiver = new QuickPanelReceiver();
            mCallbacks.getAppContext().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * The window is full-screen and translucent. Its flags are 0, so it is focusable and
     * touchable, which lets the controller view receive the back key.
     */
    public WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams ribbonParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                VersionUtils.getWindowTypeForVersion(),
                0,
                PixelFormat.TRANSLUCENT);

        ribbonParams.setTitle(TAG);
        return ribbonParams;
    }

    @Override
    public void onClick(View v) {
        hidePanelView();
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == SETTINGS_LOADER) {
            mValues = Settings.cursorToContentValues(cursor);

            if (mValues.containsKey("quick_panel_enabled") && !mValues.getAsBoolean("quick_panel_enabled")) {
                onDestroy();
                return;
            }

            isOnRight = true;

            if (mValues.containsKey("quick_panel_gravity")) {
                isOnRight = TextUtils.equals("right", mValues.getAsString("quick_panel_gravity"));
            }

            // widget_enabled isn't one of the loaded quick_panel_ settings, so read it separately.
            mValues.put("widget_enabled", Settings.getBoolean(mCallbacks.getAppContext(), "widget_enabled", false));

            if (mQuickPanelView == null || !mQuickPanelView.isAnimating()) {
                createRibbonView();
            }
        }
    }

    /**
     * Maps each of the three actions to toggle, show or hide on the enclosing controller; any
     * other action is ignored.
     */
    public class QuickPanelReceiver extends BroadcastReceiver {
        public static final String ACTION_TOGGLE_QUICK_PANEL = "com.syvonor.ACTION_TOGGLE_QUICK_PANEL";
        public static final String ACTION_SHOW_QUICK_PANEL = "com.syvonor.ACTION_SHOW_QUICK_PANEL";
        public static final String ACTION_HIDE_QUICK_PANEL = "com.syvonor.ACTION_HIDE_QUICK_PANEL";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_TOGGLE_QUICK_PANEL.equals(action)) {
                togglePanelView();
            } else if (ACTION_SHOW_QUICK_PANEL.equals(action)) {
                showPanelView();
            } else if (ACTION_HIDE_QUICK_PANEL.equals(action)) {
                hidePanelView();
            }
        }
    }

}
