/*
 * Runs the floating widget panel window for the service, driven by settings whose keys start with
 * "widget_". The constructor registers a receiver for the toggle broadcast and starts a settings
 * loader. Each load rebuilds mValues; if widget_enabled is missing or false it tears everything
 * down through onDestroy, otherwise it recreates the window through createWidgetView. Showing and
 * hiding keep a showing flag and report opens and open durations to analytics. Flipping swaps
 * gravity between bottom and top, persists it and relays out the window.
 */
package com.syvonor.ivy.widgets;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.loader.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.syvonor.ivy.BuildConfig;
import com.syvonor.ivy.IvyServiceCallbacks;
import com.syvonor.ivy.R;
import com.syvonor.ivy.WindowController;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.utils.AnalyticsController;

import java.util.ArrayList;
import java.util.List;

public class WidgetPanelController implements WindowController, Loader.OnLoadCompleteListener<Cursor>,
        WidgetPanelCallbacks {
    public static final String ACTION_TOGGLE_WIDGETS = "com.syvonor.ivy.ACTION_TOGGLE_WIDGETS";
    public static final int DATA_LOADER = 6789;

    public static final int HOST_ID = 2112;
    public static final int GRAVITY_BOTTOM = 0;
    public static final int GRAVITY_TOP = 1;
    /**
     * Created on the first getInstance call; later calls ignore their callbacks argument.
     * onDestroy clears it in its finally block, so the next call builds a fresh controller.
     */
    private static WindowController sInstance;

    private WidgetReceiver mReceiver;
    private IvyServiceCallbacks mCallbacks;
    public WidgetPanelView mWidgetPanelView;
    /**
     * Stays null until the first load completes; flipWidgetView writes to it and getValues returns
     * it.
     */
    private ContentValues mValues;
    private final LikeKeyCursorLoader mDataLoader;

    private int mGravity;
    private boolean showing = false;
    private long panelLastOpened = System.currentTimeMillis();

    public WidgetPanelController(IvyServiceCallbacks callbacks) {
        mCallbacks = callbacks;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TOGGLE_WIDGETS);
        Context context = mCallbacks.getAppContext();
        mReceiver = new WidgetReceiver();
        context.registerReceiver(mReceiver, intentFilter);

        // Every widget key except widget_enabled and widget_gravity goes to
        // registerObserverForKeys.
        List<String> observedKeys = new ArrayList<>();
        for (String key : Settings.WIDGETS) {
            if (!TextUtils.equals(key, "widget_enabled") && !TextUtils.equals(key, "widget_gravity"))
                observedKeys.add(key);
        }
        mDataLoader = new LikeKeyCursorLoader(mCallbacks.getAppContext(), "widget_");
        mDataLoader.registerListener(DATA_LOADER, this);
        mDataLoader.startLoading();
        mDataLoader.registerObserverForKeys(observedKeys);
    }

    public static WindowController getInstance(IvyServiceCallbacks callbacks) {
        if (sInstance == null) {
            sInstance = new WidgetPanelController(callbacks);
        }
        return sInstance;
    }

    @Override
    public void flipWidgetView() {
        // Flip Gravity
        mGravity = mGravity == GRAVITY_BOTTOM ? GRAVITY_TOP : GRAVITY_BOTTOM;
        // The new gravity is written into mValues as well as Settings, so getValues reports it
        // before the next load.
        mValues.put("widget_gravity", mGravity);
        Settings.setInt(mCallbacks.getAppContext(), "widget_gravity", mGravity);
        // The panel is re-initialised before updateViewLayout, which then applies the layout
        // params built for the new gravity.
        mWidgetPanelView.init(this);
        WindowManager wm = (WindowManager) mCallbacks.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(mWidgetPanelView, mWidgetPanelView.getLayoutParams("Widgets", true));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onConfigurationChange(Configuration configuration) {

    }

    public class WidgetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(ACTION_TOGGLE_WIDGETS, intent.getAction())) {
                // Broadcasts that arrive before createWidgetView has inflated the panel are
                // ignored.
                if (mWidgetPanelView != null) {
                    togglePanelView();
                }
            }
        }
    }

    @Override
    public void togglePanelView() {
        if (showing) {
            hidePanelView();
        } else {
            showPanelView();
        }
    }

    public void showPanelView() {
        showing = true;
        mWidgetPanelView.animateIn();
        panelLastOpened = System.currentTimeMillis();
        AnalyticsController.sendWidgetWindowOpen();
    }

    public void hidePanelView() {
        showing = false;
        mWidgetPanelView.animateOut();
        // Duration is measured from the last showPanelView; example: opened at 1000 ms and hidden
        // at 4500 ms reports 3500. Without an earlier show, it counts from controller creation.
        AnalyticsController.sendWidgetWindowOpenDuration(System.currentTimeMillis() - panelLastOpened);
    }

    public void createWidgetView() {
        // Any previous panel is destroyed and detached first, so each call leaves at most one
        // panel window attached.
        remove();
        mWidgetPanelView = (WidgetPanelView) View.inflate(mCallbacks.getAppContext(), R.layout.widget_window, null);
        try {
            ((WindowManager) mCallbacks.getAppContext().getSystemService(Context.WINDOW_SERVICE))
                    .addView(mWidgetPanelView, mWidgetPanelView.getLayoutParams("Widgets", true));
        } catch (SecurityException | WindowManager.BadTokenException e) {
            if (BuildConfig.CRASHLYTICS_ENABLED)
                Crashlytics.log(1, "SecurityException Adding Widget WindowController", e.getMessage());
            // If the window cannot be added, the feature is switched off in settings, but the
            // inflated view is still initialised and hidden below.
            Settings.setBoolean(mCallbacks.getAppContext(), "widget_enabled", false);
        }
        mWidgetPanelView.init(this);
        // The panel starts hidden; showPanelView reveals it by animating in.
        mWidgetPanelView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // These two exception types are swallowed so teardown continues quietly, and finally
        // clears the singleton even when one is thrown.
        try {
            remove();
            if (mDataLoader != null) {
                mDataLoader.unregisterListener(this);
                mDataLoader.cancelLoad();
                mDataLoader.stopLoading();
            }
            Context context = mCallbacks.getAppContext();
            context.unregisterReceiver(mReceiver);
        } catch (IllegalStateException | IllegalArgumentException e) {
        } finally {
            sInstance = null;
        }
    }

    public void remove() {
        showing = false;
        // The panel is destroyed before it is detached from the window manager.
        if (mWidgetPanelView != null) mWidgetPanelView.destroy();
        WindowManager wm = (WindowManager) mCallbacks.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            if (mWidgetPanelView != null) {
                mWidgetPanelView.remove();
                wm.removeView(mWidgetPanelView);
            }
        } catch (IllegalArgumentException e) {
            // removeView throws IllegalArgumentException when the view is not attached; that case
            // is reported to analytics instead of crashing.
            AnalyticsController.sendException(e);
        }
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == DATA_LOADER) {
            mValues = Settings.cursorToContentValues(data);
            // An empty result skips the enabled and gravity checks, and the panel is still
            // created.
            if (mValues.size() > 0) {
                if (!mValues.containsKey("widget_enabled")) {
                    onDestroy();
                    return;
                }
                if (!mValues.getAsBoolean("widget_enabled")) {
                    onDestroy();
                    return;
                }
                if (mValues.containsKey("widget_gravity"))
                    mGravity = mValues.getAsInteger("widget_gravity");
            }

            createWidgetView();
        }
    }

    @Override
    public ContentValues getValues() {
        return mValues;
    }
}
