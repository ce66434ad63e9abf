package com.syvonor.ivy;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.accessibility.AccessibilityEvent;

import com.syvonor.ivy.async.Exec;
import com.syvonor.ivy.contacts.PeoplePermissionTask;
import com.syvonor.ivy.quickpanel.QuickPanelController;
import com.syvonor.ivy.utils.NotificationUtils;
import com.syvonor.ivy.widgets.WidgetPanelController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs Ivy's overlays. It is started by startIvyService, or bound by the system as an
 * accessibility service; either way it runs the window controllers (each reads its own settings
 * and removes itself when disabled) and keeps the persistent notification up.
 */
public class IvyService extends AccessibilityService implements IvyServiceCallbacks {

    public static final String EXTRA_SHUTDOWN = "shutdown";
    public static final String EXTRA_STOP_NOTIFICATION = "stop_notification";

    private final List<WindowController> mControllers = new ArrayList<>();
    private Context mAppContext;

    public static void startIvyService(Context context) {
        context.startService(new Intent(context, IvyService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = new ContextThemeWrapper(this, R.style.AppTheme);
    }

    @Override
    public Context getAppContext() {
        return mAppContext;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_SHUTDOWN, false)) {
            removeControllers();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP_NOTIFICATION, false)) {
            stopForeground(true);
            return START_STICKY;
        }
        start();
        return START_STICKY;
    }

    /**
     * The controllers are made anew, so that each reads its settings again: a start is how a
     * switch in the settings turns an overlay on or off.
     */
    private void start() {
        removeControllers();
        mControllers.add(QuickPanelController.getInstance(this));
        mControllers.add(WidgetPanelController.getInstance(this));
        startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.getPersistentNotification(this));
        Exec.run(new PeoplePermissionTask(this));
    }

    private void removeControllers() {
        for (WindowController controller : mControllers) {
            controller.onDestroy();
        }
        mControllers.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (WindowController controller : mControllers) {
            controller.onConfigurationChange(newConfig);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (WindowController controller : mControllers) {
            controller.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        removeControllers();
        super.onDestroy();
    }
}
