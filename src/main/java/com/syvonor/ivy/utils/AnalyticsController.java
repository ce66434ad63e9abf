/*
 * Wraps Crashlytics Answers events and Crashlytics exception logging behind static methods that
 * share one enabled flag. init must run before any other call, because every send method reaches
 * getInstance, which throws IllegalStateException until then. Each public send method builds a
 * CustomEvent with a fixed event name and at most two attributes and passes it to a single private
 * method. That method logs the event only while the flag is on. The flag starts from the build
 * switch and the opt-out setting, and resetOptOut can change it later.
 */
package com.syvonor.ivy.utils;

import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syvonor.ivy.BuildConfig;
import com.syvonor.ivy.db.Settings;

/**
 * Facade for Crashlytics Answers analytics
 */
@SuppressWarnings("WeakerAccess")
public class AnalyticsController {

    /**
     * Created once by init and never replaced, so later init calls, even with another context, are
     * ignored.
     */
    private static AnalyticsController sInstance;

    private boolean mIsEnabled;
    /**
     * Fetched only when analytics is turned on and null if it never was, so it is read only after
     * the enabled check.
     */
    private Answers mAnswers;

    public static void init(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsController(context);
        }
    }

    public static AnalyticsController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("init must be called first");
        }
        return sInstance;
    }

    private AnalyticsController(@NonNull Context context) {
        // Logging is enabled only if the build allows Crashlytics and the user has not opted out;
        // a missing setting counts as not opted out.
        mIsEnabled = BuildConfig.CRASHLYTICS_ENABLED
                && !Settings.getBoolean(context, "analytics_opt_out", false);
        if (mIsEnabled) mAnswers = Answers.getInstance();
    }

    private static boolean isEnabled() {
        return getInstance().mIsEnabled;
    }

    private static void logCustomEvent(@NonNull String event, @NonNull String key, long value) {
        logCustomEvent(new CustomEvent(event).putCustomAttribute(key, value));
    }

    private static void logCustomEvent(@NonNull String event, @NonNull String key,
            @NonNull String value) {
        logCustomEvent(new CustomEvent(event).putCustomAttribute(key, value));
    }

    private static void logCustomEvent(@NonNull CustomEvent customEvent) {
        if (isEnabled()) getInstance().mAnswers.logCustom(customEvent);
    }

    /**
     * In builds without Crashlytics this does nothing, so the flag stays false whatever the
     * argument. Otherwise true disables logging, and false enables it and fetches Answers again.
     */
    public static void resetOptOut(boolean isOptedOut) {
        if (BuildConfig.CRASHLYTICS_ENABLED) {
            getInstance().mIsEnabled = !isOptedOut;
            if (getInstance().mIsEnabled) getInstance().mAnswers = Answers.getInstance();
        }
    }

    public static void sendPanelOpen() {
        logCustomEvent("open_quick_panel", "open", "true");
    }

    public static void sendPanelOpenDuration(long duration) {
        logCustomEvent("quick_panel_viewed_duration", "duration", duration);
    }

    public static void sendWidgetWindowOpen() {
        logCustomEvent("open_widget_window", "open", "true");
    }

    public static void sendWidgetWindowOpenDuration(long duration) {
        logCustomEvent("widget_window_viewed_duration", "duration", duration);
    }

    public static void sendAppLaunched(@NonNull String packageName) {
        logCustomEvent("app_launched", "packageName", packageName);
    }

    public static void sendAppAdded(@NonNull String packageName) {
        logCustomEvent("app_added", "packageName", packageName);
    }

    public static void sendContactAdded() {
        logCustomEvent(new CustomEvent("contact_added"));
    }

    public static void sendPeopleLaunched() {
        logCustomEvent(new CustomEvent("people_launched"));
    }

    public static void sendRssFeedAdded(@NonNull String feedUrl) {
        logCustomEvent("rss_feed_added", "rss_feed", feedUrl);
    }

    public static void sendRssFeedViewed(@NonNull String feedUrl) {
        logCustomEvent("rss_feed_viewed", "rss_feed", feedUrl);
    }

    public static void sendArticleLaunched(@NonNull String feedUrl, @NonNull String articleTitle) {
        logCustomEvent(new CustomEvent("rss_article_launched")
                .putCustomAttribute("rss_feed", feedUrl)
                .putCustomAttribute("rss_article_title", articleTitle));
    }

    public static void sendWidgetAdded(@NonNull ComponentName widget) {
        // Logs the flattened component name, package plus class, under the packageName attribute.
        logCustomEvent("widget_added", "packageName", widget.flattenToString());
    }

    public static void sendSetting(@NonNull String key, @NonNull String value) {
        logCustomEvent("settings", key, value);
    }

    /**
     * Reports a handled exception to Crashlytics under the same enabled flag as the events.
     */
    public static void sendException(@NonNull Throwable throwable) {
        if (isEnabled()) {
            Crashlytics.logException(throwable);
        }
    }
}
