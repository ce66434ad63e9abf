/*
 * Gives the rest of the app static helpers over SettingsProvider's content URIs: text-encoded
 * settings stored by key, apps grouped by ribbon, people, RSS feeds and widgets. Writes and
 * deletes are wrapped in small Runnables and queued on one shared single-thread executor, so they
 * run off the caller's thread in the order they were submitted. The asynchronous getters go
 * through the same queue and therefore see writes queued before them. The synchronous getters, the
 * move methods and the cursor getters instead use the ContentResolver directly on the calling
 * thread. Ribbon changes notify a per-ribbon URI built by appending the ribbon id to APPS_URI.
 */
package com.syvonor.ivy.db;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonor.ivy.R;
import com.syvonor.ivy.rss.RssItem;
import com.syvonor.ivy.shortcuts.QuickPanelShortcut;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.BitmapTextController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings({"WeakerAccess", "unused", "RedundantSuppression"})
public class Settings {

    public static final String ACCESSIBILITY_SERVICE = "accessibility_service";
    public static final String ANALYTICS_OPT_OUT = "analytics_opt_out";
    public static final String LOAD_DEFAULT_APPS = "load_default_apps";
    public static final String NIGHT_MODE = "night_mode";
    public static final String ON_BOOT = "on_boot";
    public static final String WELCOME = "welcome";

    // Prefix shared by the widget setting keys in WIDGETS; per-widget keys built from
    // WIDGET_ID_KEY start differently, so a prefix delete on this key leaves them in place.
    public static final String WIDGET_KEY = "widget_";


    public static final String WIDGET_WINDOW_ENABLED = "widget_enabled"; // boolean - continue using widgets if on
    public static final String ANIM_DURATION = "widget_anim_duration"; // int - duration of animation
    public static final String WIDGET_BACKGROUND_COLOR = "widget_background_color"; // int - color
    public static final String BACKGROUND_STYLE = "widget_background_style"; // int - style (blur, etc)
    public static final String WIDGET_POSITION = "widget_gravity"; // gravity of window
    public static final String WIDGETS_FAB_ENABLED = "quick_panel_widgets_fab_enabled"; // widget fab on panel enabled
    public static final String MIN_HEIGHT = "widget_min_height"; // int - min height of widget

    // Ribbon id of the default app ribbon: setAppDefaults adds to it, and deletePackageData and
    // removeAppByData notify the APPS_URI path ending in it.
    public static final String RIBBON_KEY = "ribbon_";

    public static final String SETTINGS_FAB_ENABLED = "quick_panel_settings_fab_enabled"; // settings fab on panel enabled




    // LIKE selection on the key column; delete passes the key as is, while deleteLikeKeys appends
    // % to make it a prefix match. Package-private so other code in this package can reuse it.
    static final String SELECTION_LIKE_KEY = "key like ?";

    // Column order matters: cursorToContentValues reads column 0 as the entry name and column 1 as
    // its value.
    static final String[] PROJECTION_KEY_VALUE = new String[]{
            "key",
            "value",
    };

    // Single-column projection, which is why get and QueryRunnable read index 0.
    private static final String[] PROJECTION_VALUE = new String[]{
            "value",
    };

    private static final String SELECTION_RIBBON = "ribbon" + "=?";
    private static final String SELECTION_KEY = "key" + "=?";

    // One worker thread shared by every queued task in this class, so tasks run strictly one after
    // another in submission order; callbacks given to the asynchronous methods run on this thread,
    // not the caller's.
    private static ScheduledExecutorService sExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    // Prefix for per-widget settings; removeWidget deletes the key formed by appending the widget
    // id, for example id 42 gives height_key_42.
    public static final String WIDGET_ID_KEY = "height_key_";



    // Widget setting keys grouped for callers; WIDGETS_FAB_ENABLED is not in this list but in
    // QUICK_PANEL.
    public static final String[] WIDGETS = new String[]{
            WIDGET_WINDOW_ENABLED,
            ANIM_DURATION,
            WIDGET_BACKGROUND_COLOR,
            BACKGROUND_STYLE,
            WIDGET_POSITION,
            MIN_HEIGHT,
    };

    // Packages that setAppDefaults tries in this order; entries that are not installed or have no
    // launch intent are skipped.
    private static final String[] sDefaultApps = new String[]{
            "com.google.android.talk",      // hangouts
            "com.google.android.gm",        // gmail
            "com.android.chrome",           // chrome
            "com.twitter.android",          // twitter
            "com.instagram.android",        // instagram
            "com.facebook.katana",          // facebook
            "com.snapchat.android",         // snapchat
            "com.pinterest",                // pinterest
            "com.linkedin.android",         // linkedIn
            "com.google.android.apps.fireball",
            "com.google.android.apps.tachyon",    // google duo
            "com.google.android.apps.plus",     // google+
            "com.google.android.youtube",   // youtube
    };

    // Seeds the default ribbon with listed packages that are installed and have a launch intent,
    // storing each intent's URI string as the row's data. Each match queues its own one-row bulk
    // insert through addApps, so the inserts land in list order.
    public static void setAppDefaults(Context context) {
        Intent appIntent;
        for (String appPackage : sDefaultApps) {
            if (BitmapTextController.isPackageInstalled(context, appPackage)) {
                appIntent = BitmapTextController.getLaunchIntent(context, appPackage);
                if (appIntent != null) {
                    addApps(context, RIBBON_KEY, appIntent.toUri(0), appPackage);
                }
            }
        }

        // Dynamic shortcuts exist only from API 25 (N_MR1), so older devices get just the ribbon
        // entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final ShortcutManager shortcutManager =
                    context.getSystemService(ShortcutManager.class);
            Intent intent = new Intent(context, QuickPanelShortcut.class);
            intent.setAction(Intent.ACTION_MAIN);
            // The fixed id QuickPanelShortcut identifies this shortcut to ShortcutManager; its
            // intent targets the QuickPanelShortcut class with ACTION_MAIN.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "QuickPanelShortcut")
                    .setShortLabel(context.getString(R.string.quick_panel))
                    .setLongLabel(context.getString(R.string.open_quick_panel))
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_launcher))
                    .setIntent(intent)
                    .setRank(2)
                    .build();

            shortcutManager.addDynamicShortcuts(
                    Arrays.asList(
                            shortcut
                    )
            );

        }
    }


    // Every typed setter stores String.valueOf of its argument, so each value is read back by
    // parsing text; for example setInt(key, 7) stores "7".
    public static void setString(Context context, String key, String value) {
        set(context, key, value);
    }

    // Reads on the calling thread straight from the provider, so a value just passed to a setter
    // may not be visible yet, since setters only queue their write.
    public static String getString(Context context, String key, String defaultValue) {
        return get(context, key, defaultValue);
    }

    public static void setDouble(Context context, String key, double value) {
        set(context, key, String.valueOf(value));
    }


    public static void setInt(Context context, String key, int value) {
        set(context, key, String.valueOf(value));
    }

    public static void setLong(Context context, String key, long value) {
        set(context, key, String.valueOf(value));
    }

    // When no row exists, the default is turned into text and parsed back. A stored value that is
    // not an integer, such as the empty string that set writes for null, makes Integer.parseInt
    // throw NumberFormatException here, unlike the asynchronous getInt.
    public static int getInt(Context context, String key, int defaultValue) {
        String value = get(context, key, String.valueOf(defaultValue));
        return Integer.parseInt(value);
    }


    public static void setBoolean(Context context, String key, boolean value) {
        set(context, key, String.valueOf(value));
    }

    // Boolean.parseBoolean returns true only for the text true, ignoring case, so a stored "1" or
    // "yes" reads as false.
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String value = get(context, key, String.valueOf(defaultValue));
        return Boolean.parseBoolean(value);
    }


    // Queues a single-entry insert at SETTINGS_URI whose entry name is the setting key; the
    // provider decides how that maps onto stored rows.
    private static void set(@NonNull Context context,
                            @NonNull String key,
                            @Nullable String value) {
        // Null is turned into the empty string, so values written through here are never null.
        if (value == null) {
            value = "";
        }

        // send to analytics
        AnalyticsController.sendSetting(key, value);

        ContentValues values = new ContentValues();
        values.put(key, value);

        // The ContentResolver is captured now, but the insert runs later on the executor, after
        // any tasks already queued.
        sExecutorService.execute(new InsertValues(
                context.getContentResolver(),
                values,
                SettingsProvider.SETTINGS_URI
        ));
    }

    // Returns the default when the query gives no cursor or no row, otherwise column 0 of the
    // first matching row; any cursor obtained is closed in finally on every return path.
    private static String get(Context context, String key, String defaultValue) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor =
                cr.query(SettingsProvider.SETTINGS_URI, PROJECTION_VALUE, SELECTION_KEY, new
                        String[]{key}, null);

        if (cursor == null) {
            return defaultValue;
        }

        try {
            if (!cursor.moveToFirst()) {
                return defaultValue;
            }

            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    // Asynchronous form: the lookup runs on the executor after earlier queued writes, so it sees a
    // value set just before. The callback's onResult is adapted to QueryCallback by method
    // reference and runs on the executor thread.
    public static void getString(@NonNull Context context,
                                 @NonNull String key,
                                 String defaultValue,
                                 @NonNull final ResultHandlerCallback<String>
                                         callback) {
        final ContentResolver cr = context.getContentResolver();
        sExecutorService.execute(new QueryRunnable(cr, callback::onResult, key, defaultValue));
    }

    public static void getBoolean(@NonNull Context context,
                                  @NonNull String key,
                                  boolean defaultValue,
                                  @NonNull final ResultHandlerCallback<Boolean> callback) {
        final ContentResolver cr = context.getContentResolver();
        // Boolean.valueOf maps anything but true (ignoring case), including null, to false.
        sExecutorService.execute(new QueryRunnable(cr, s -> callback.onResult(Boolean
                .valueOf(s)), key, String.valueOf
                (defaultValue)));
    }

    public static void getInt(@NonNull Context context,
                              @NonNull String key,
                              int defaultValue,
                              @NonNull final ResultHandlerCallback<Integer> callback) {
        final ContentResolver cr = context.getContentResolver();
        // Unlike the synchronous getInt, a non-numeric stored value falls back to the default:
        // after setString(key, null) the row holds the empty string, parseInt throws, and the
        // callback receives defaultValue.
        sExecutorService.execute(new QueryRunnable(cr, new QueryCallback() {
            @Override
            public void onQueryCompleted(String value) {
                try {
                    int out = Integer.parseInt(value);
                    callback.onResult(out);
                } catch (NumberFormatException e) {
                    callback.onResult(defaultValue);
                }
            }
        }, key, String.valueOf(defaultValue)));
    }

    // Queues two deletes by package name: first app rows, notifying the default-ribbon path, then
    // widget rows, notifying WIDGETS_URI. They run in that order on the executor.
    public static void deletePackageData(final Context context, final String packageName) {
        final ContentResolver cr = context.getContentResolver();
        sExecutorService.execute(new DeleteValues(cr, "package_name=?", new String[]{packageName}, SettingsProvider
                .APPS_URI, Uri.withAppendedPath(SettingsProvider.APPS_URI, RIBBON_KEY)));

        sExecutorService.execute(new DeleteValues(cr, "package_name=?", new String[]{String.valueOf(packageName)},
                SettingsProvider.WIDGETS_URI, SettingsProvider.WIDGETS_URI));
    }

    // Runs the insert on the caller's thread, then notifies the path of the ribbon named in the
    // move values, so observers of that ribbon path are told.
    public static void moveApp(Context context, ContentValues move) {
        ContentResolver cr = context.getContentResolver();
        cr.insert(SettingsProvider.APPS_URI, move);
        cr.notifyChange(Uri.withAppendedPath(SettingsProvider.APPS_URI, move.getAsString("ribbon")), null);
    }

    // Convenience form that wraps one entry and package name in singleton lists and passes no
    // completion callback.
    public static void addApps(Context context, String ribbonId, String data, String packageName) {
        addApps(context, ribbonId, Collections.singletonList(data),
                Collections.singletonList(packageName), null);
    }

    // Builds one row per entry, all with the same ribbon id, and queues them as a single bulk
    // insert; the task then notifies APPS_URI plus the ribbon id and finally calls the callback if
    // one was given.
    public static void addApps(Context context,
                               String ribbonId,
                               List<String> data,
                               List<String> packageName,
                               DatabaseOperationCallback callback) {

        // A null ribbon id or data list returns without queuing anything, so the callback is not
        // called. An empty list still queues an empty bulk insert and does call it.
        if (ribbonId == null || data == null) {
            return;
        }

        // packageName is read at the same index n, so it must have at least as many entries as
        // data, or get throws IndexOutOfBoundsException.
        int len = data.size();
        ContentValues[] appValues = new ContentValues[len];
        for (int n = 0; n < len; n++) {
            ContentValues values = new ContentValues();
            values.put("data", data.get(n));
            values.put("package_name", packageName.get(n));
            values.put("ribbon", ribbonId);
            appValues[n] = values;

            AnalyticsController.sendAppAdded(packageName.get(n));
        }

        sExecutorService.execute(new BulkInsertValues(context.getContentResolver(),
                appValues,
                SettingsProvider.APPS_URI, Uri
                .withAppendedPath(SettingsProvider.APPS_URI, ribbonId), callback));
    }

    // The row is deleted by _id alone; ribbonId only chooses which ribbon path is notified.
    public static void removeApp(Context context, String id, String ribbonId) {
        // Empty and null ids are treated alike and ignored.
        id = TextUtils.isEmpty(id) ? null : id;

        if (id == null) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        sExecutorService.execute(new DeleteValues(cr, "_id=?", new String[]{id},
                SettingsProvider.APPS_URI, Uri
                .withAppendedPath(SettingsProvider.APPS_URI, ribbonId)));
    }

    // Deletes app rows whose data equals the argument, whatever ribbon they are in, yet notifies
    // only the default-ribbon path. Empty or null data is ignored.
    public static void removeAppByData(Context context, String data) {
        data = TextUtils.isEmpty(data) ? null : data;

        if (data == null) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        sExecutorService.execute(new DeleteValues(cr, "data=?", new String[]{data}, SettingsProvider
                .APPS_URI, Uri.withAppendedPath(SettingsProvider.APPS_URI, RIBBON_KEY)));
    }

    // Moves the cursor to its first row. An empty cursor is closed and null is returned instead.
    private static Cursor firstRowOrNull(Cursor cursor) {
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    // Rows for one ribbon, highest priority first. Returns null when the query returns no cursor
    // or no rows; otherwise returns a cursor already on its first row, which the caller must read
    // before moving and must close.
    public static Cursor getApps(Context context, String ribbonId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(SettingsProvider.APPS_URI, null, SELECTION_RIBBON, new String[]{ribbonId},
                "priority DESC");
        return firstRowOrNull(cursor);
    }

    // Synchronous insert on the caller's thread, followed by a notification on PEOPLE_URI.
    public static void movePeople(Context context, ContentValues move) {
        ContentResolver cr = context.getContentResolver();
        cr.insert(SettingsProvider.PEOPLE_URI, move);
        cr.notifyChange(SettingsProvider.PEOPLE_URI, null);
    }

    // People rows by descending priority, with the same null-or-first-row contract as getApps.
    public static Cursor getPeople(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(SettingsProvider.PEOPLE_URI, null, null, null, "priority DESC");
        return firstRowOrNull(cursor);
    }

    // Empty or null ids are ignored; otherwise deletes by _id and notifies PEOPLE_URI.
    public static void removePeople(Context context, String id) {
        id = TextUtils.isEmpty(id) ? null : id;
        if (id == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        sExecutorService.execute(new DeleteValues(cr, "_id=?", new String[]{id},
                SettingsProvider.PEOPLE_URI, SettingsProvider
                .PEOPLE_URI));
    }

    // Only a null data string is rejected here; an empty one is inserted. The insert does not
    // notify observers itself.
    public static void addPeople(Context context, String data) {
        if (data == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("data", data);

        AnalyticsController.sendContactAdded();
        sExecutorService.execute(new InsertValues(context.getContentResolver(), values, SettingsProvider.PEOPLE_URI));
    }

    // The icon may be null and is put as a null value. This single insert does not call
    // notifyChange, unlike the list form.
    public static void addRssFeed(@NonNull Context context,
                                  @NonNull String rssFeed,
                                  @NonNull String title,
                                  @Nullable String icon) {

        ContentValues values = new ContentValues();
        values.put("rss_data", rssFeed);
        values.put("rss_icon_url", icon);
        values.put("rss_name", title);

        AnalyticsController.sendRssFeedAdded(rssFeed);
        sExecutorService.execute(new InsertValues(context.getContentResolver(), values, SettingsProvider.RSS_URI));
    }

    // A null or empty list returns without queuing and without calling the callback.
    public static void addRssFeed(@NonNull Context context,
                                  List<RssItem> items, DatabaseOperationCallback callback) {

        if (items == null || items.isEmpty()) {
            return;
        }

        int len = items.size();
        ContentValues[] values = new ContentValues[len];

        ContentValues value;
        RssItem item;
        for (int n = 0; n < len; n++) {
            value = new ContentValues();
            item = items.get(n);

            value.put("rss_data", item.getUrl());
            value.put("rss_icon_url", item.getIcon());
            value.put("rss_name", item.getTitle());

            values[n] = value;

            AnalyticsController.sendRssFeedAdded(item.getUrl());
        }

        // One bulk insert for the whole list, followed by a notification on RSS_URI and then the
        // callback.
        sExecutorService.execute(new BulkInsertValues(context.getContentResolver(),
                values, SettingsProvider.RSS_URI, SettingsProvider.RSS_URI, callback));
    }

    // Deletes feeds whose URL matches exactly; empty or null input is ignored.
    public static void removeRssFeed(Context context, String rssFeed) {
        ContentResolver cr = context.getContentResolver();

        rssFeed = TextUtils.isEmpty(rssFeed) ? null : rssFeed;
        if (rssFeed == null) {
            return;
        }
        sExecutorService.execute(new DeleteValues(cr,
                "rss_data=?",
                new String[]{rssFeed}, SettingsProvider.RSS_URI,
                SettingsProvider.RSS_URI));
    }

    // Feeds sorted by name in descending order, with the null-or-first-row contract of getApps.
    public static Cursor getRssFeeds(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(SettingsProvider.RSS_URI,
                null,
                null, null, "rss_name DESC");
        return firstRowOrNull(cursor);
    }


    // Inserts and notifies on the caller's thread; the result is true whenever both calls return.
    public static boolean moveWidget(Context context, ContentValues move) {
        ContentResolver cr = context.getContentResolver();
        cr.insert(SettingsProvider.WIDGETS_URI, move);
        cr.notifyChange(SettingsProvider.WIDGETS_URI, null);

        return true;
    }

    // A widget id of -1 is ignored. The id goes into the data column, which removeWidget later
    // matches against the id as text.
    public static void addWidget(Context context, int widgetId, ComponentName widget) {
        ContentValues values = new ContentValues();
        if (widgetId == -1) {
            return;
        }

        values.put("data", widgetId);
        values.put("package_name", widget.getPackageName());
        values.put("component_name", widget.getClassName());
        sExecutorService.execute(new InsertValues(context.getContentResolver(), values, SettingsProvider.WIDGETS_URI));

        AnalyticsController.sendWidgetAdded(widget);
    }

    // Queues two tasks in order: the widget row delete, then the removal of the per-widget
    // settings key built from WIDGET_ID_KEY.
    public static void removeWidget(Context context, int widgetId) {
        ContentResolver cr = context.getContentResolver();
        if (widgetId == -1) {
            return;
        }

        sExecutorService.execute(new DeleteValues(cr, "data=?", new
                String[]{String
                .valueOf(widgetId)}, SettingsProvider
                .WIDGETS_URI, SettingsProvider.WIDGETS_URI));

        delete(context, Settings.WIDGET_ID_KEY + widgetId);

    }

    // Passes a null selection and null arguments to the provider's delete on WIDGETS_URI, then
    // notifies that URI.
    public static void removeAllWidgets(Context context) {
        ContentResolver cr = context.getContentResolver();
        sExecutorService.execute(new DeleteValues(cr,
                null,
                null,
                SettingsProvider.WIDGETS_URI,
                SettingsProvider.WIDGETS_URI));
    }


    // Unlike getApps, returns the raw cursor, which may be null or empty and sits before its first
    // row.
    public static Cursor getWidgets(Context context) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(SettingsProvider.WIDGETS_URI, null, null, null, "priority DESC");
    }


    // Flattens a key/value cursor, shaped like PROJECTION_KEY_VALUE, into one ContentValues; a
    // repeated name keeps the last row's value. A null cursor yields an empty result, and a
    // non-null one is closed even if reading throws.
    @NonNull
    public static ContentValues cursorToContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        values.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

        }
        return values;
    }

    // Deletes settings whose key matches the given text under LIKE with no wildcard appended,
    // against the per-key URI that getUriFor also builds; no change notification is sent.
    private static void delete(Context context, String key) {
        ContentResolver cr = context.getContentResolver();
        if (key != null) {
            sExecutorService.execute(new DeleteValues(cr, SELECTION_LIKE_KEY, new
                    String[]{key}, Uri.withAppendedPath(SettingsProvider
                    .SETTINGS_URI, key)));
        }
    }

    // Prefix delete: for example WIDGET_ID_KEY becomes the pattern height_key_% and clears the
    // per-widget settings. An empty key is ignored. The delete is only queued, so the returned 0
    // carries no row count.
    public static int deleteLikeKeys(Context context, String key) {
        ContentResolver cr = context.getContentResolver();

        if (!TextUtils.isEmpty(key)) {
            sExecutorService.execute(new DeleteValues(cr, SELECTION_LIKE_KEY, new String[]{key + "%"}, SettingsProvider
                    .SETTINGS_URI));
        }


        return 0;
    }

    // Per-key URI under SETTINGS_URI; for example quick_panel_enabled maps to SETTINGS_URI
    // followed by /quick_panel_enabled.
    public static Uri getUriFor(String key) {
        return Uri.withAppendedPath(SettingsProvider.SETTINGS_URI, key);
    }


    // Receives the stored string, or the default as text, from QueryRunnable on the executor
    // thread.
    public interface QueryCallback {
        void onQueryCompleted(String value);
    }

    // Called by BulkInsertValues after the insert and any change notification.
    public interface DatabaseOperationCallback {
        void onCompleted();
    }


    // Prefix shared by the quick panel keys. SETTINGS_FAB_ENABLED and WIDGETS_FAB_ENABLED spell it
    // out literally instead of using this constant, but they share it, so a prefix delete on it
    // reaches them too.
    public static final String QUICK_PANEL_KEY = "quick_panel_";

    public static final String QUICK_PANEL_ENABLED = QUICK_PANEL_KEY + "enabled";
    public static final String HANDLE_COLOR_ENABLED = QUICK_PANEL_KEY + "handle_color_enabled";
    public static final String HANDLE_COLOR = QUICK_PANEL_KEY + "handle_color";
    public static final String HANDLE_WIDTH = QUICK_PANEL_KEY + "handle_width";
    public static final String HANDLE_HEIGHT = QUICK_PANEL_KEY + "handle_height";
    public static final String HANDLE_VIB = QUICK_PANEL_KEY + "handle_vib";
    public static final String HANDLE_HIDE_LANDSCAPE = QUICK_PANEL_KEY + "handle_hide_landscape";
    public static final String HANDLE_HIDE_FULLSCREEN = QUICK_PANEL_KEY + "handle_hide_fullscreen";
    public static final String HANDLE_LOCATION = QUICK_PANEL_KEY + "handle_location";
    public static final String TEXT_ENABLED = QUICK_PANEL_KEY + "text_enabled";
    public static final String QUICK_PANEL_POSITION = QUICK_PANEL_KEY + "gravity";
    public static final String TRANSPARENCY = QUICK_PANEL_KEY + "transparency";
    public static final String HANDLE_POSITION = QUICK_PANEL_KEY + "handle_position";
    public static final String QUICK_PANEL_BACKGROUND_COLOR = QUICK_PANEL_KEY + "background_color";
    public static final String CLOCK_ENABLED = QUICK_PANEL_KEY + "clock_enabled";
    public static final String CLOCK_COLOR = QUICK_PANEL_KEY + "clock_color";
    public static final String RSS_ENABLED = QUICK_PANEL_KEY + "rss_enabled";
    public static final String RSS_SCROLL_SPEED = QUICK_PANEL_KEY + "rss_scroll_speed";
    public static final String APP_BACKGROUND_COLOR = QUICK_PANEL_KEY + "app_background_color";
    public static final String APP_LABEL_COLOR = QUICK_PANEL_KEY + "app_label_color";
    public static final String ICON_PACK_PACKAGE_NAME = QUICK_PANEL_KEY + "icon_pack_package_name";
    public static final String CLOCK_24_HRS = QUICK_PANEL_KEY + "clock_24_hrs";
    public static final String APPS_RIBBON_ENABLED = QUICK_PANEL_KEY + "apps_ribbon_enabled";
    public static final String PEOPLE_RIBBON_ENABLED = QUICK_PANEL_KEY + "people_ribbon_enabled";
    public static final String RSS_SCROLL_BACKGROUND_COLOR = QUICK_PANEL_KEY + "rss_scroll_background_color";
    public static final String RSS_SCROLL_TEXT_COLOR = QUICK_PANEL_KEY + "rss_scroll_text_color";
    public static final String RSS_SCROLL_CHANGE_OPTIONS = QUICK_PANEL_KEY + "rss_scroll_change_options";
    public static final String RSS_SCROLL_REFRESH_FREQUENCY = QUICK_PANEL_KEY + "rss_scroll_refresh_frequency";
    public static final String CLOCK_SECONDARY_ENABLED = QUICK_PANEL_KEY + "clock_secondary_enabled";
    public static final String CLOCK_SECONDARY_TIMEZONE = QUICK_PANEL_KEY + "clock_secondary_timezone";
    public static final String CLOCK_MAIN_SIZE = QUICK_PANEL_KEY + "clock_main_size";
    public static final String CLOCK_SECONDARY_SIZE = QUICK_PANEL_KEY + "clock_secondary_size";
    public static final String CLOCK_DATE_SIZE = QUICK_PANEL_KEY + "clock_date_size";
    public static final String CLOCK_DATE_ENABLED = QUICK_PANEL_KEY + "clock_date_enabled";
    public static final String CLOCK_FORMAT = QUICK_PANEL_KEY + "clock_format";
    public static final String DATE_FORMAT = QUICK_PANEL_KEY + "date_format";
    public static final String APP_DRAWER_ENABLED = QUICK_PANEL_KEY + "app_drawer_enabled";
    public static final String APP_DRAWER_BACKGROUND_COLOR = QUICK_PANEL_KEY + "app_drawer_background_color";
    public static final String APP_DRAWER_TEXT_ENABLED = QUICK_PANEL_KEY + "app_drawer_text_enabled";
    public static final String APP_DRAWER_TEXT_COLOR = QUICK_PANEL_KEY + "app_drawer_text_color";

    public static final String RIBBON_ICON_SIZE = QUICK_PANEL_KEY + "ribbon_icon_size";
    public static final String RIBBON_LABEL_SIZE = QUICK_PANEL_KEY + "ribbon_label_size";

    public static final String CALENDAR_EVENT_ENABLE = QUICK_PANEL_KEY + "calendar_event_enable"; // whether or not cal enabled
    public static final String SHOW_ANY_EVENT = QUICK_PANEL_KEY + "show_any_event"; // not just read-events
    public static final String CALENDAR_EVENT_RANGE = QUICK_PANEL_KEY + "calendar_event_range";
    public static final String CALENDAR_EVENT_SIZE = QUICK_PANEL_KEY + "calendar_event_size";

    // Quick panel keys grouped for callers, including the two fab keys defined near the top of the
    // class.
    public static final String[] QUICK_PANEL = new String[]{
            QUICK_PANEL_ENABLED,
            HANDLE_COLOR_ENABLED,
            HANDLE_COLOR,
            HANDLE_WIDTH,
            HANDLE_HEIGHT,
            HANDLE_VIB,
            HANDLE_HIDE_LANDSCAPE,
            HANDLE_HIDE_FULLSCREEN,
            HANDLE_LOCATION,
            TEXT_ENABLED,
            QUICK_PANEL_POSITION,
            TRANSPARENCY,
            HANDLE_POSITION,
            QUICK_PANEL_BACKGROUND_COLOR,
            CLOCK_ENABLED,
            CLOCK_COLOR,
            CALENDAR_EVENT_ENABLE,
            SHOW_ANY_EVENT,
            CALENDAR_EVENT_RANGE,
            CALENDAR_EVENT_SIZE,
            RSS_ENABLED,
            RSS_SCROLL_SPEED,
            APP_BACKGROUND_COLOR,
            APP_LABEL_COLOR,
            ICON_PACK_PACKAGE_NAME,
            CLOCK_24_HRS,
            APPS_RIBBON_ENABLED,
            PEOPLE_RIBBON_ENABLED,
            SETTINGS_FAB_ENABLED,
            WIDGETS_FAB_ENABLED,
            RIBBON_ICON_SIZE,
            RIBBON_LABEL_SIZE,
            RSS_SCROLL_BACKGROUND_COLOR,
            RSS_SCROLL_TEXT_COLOR,
            RSS_SCROLL_CHANGE_OPTIONS,
            RSS_SCROLL_REFRESH_FREQUENCY,
            CLOCK_SECONDARY_ENABLED,
            CLOCK_SECONDARY_TIMEZONE,
            CLOCK_MAIN_SIZE,
            CLOCK_SECONDARY_SIZE,
            CLOCK_DATE_SIZE,
            CLOCK_DATE_ENABLED,

            CLOCK_FORMAT,
            DATE_FORMAT,

            APP_DRAWER_ENABLED,
            APP_DRAWER_BACKGROUND_COLOR,
            APP_DRAWER_TEXT_ENABLED,
            APP_DRAWER_TEXT_COLOR,

    };


    // Caller-facing result type; the asynchronous getters adapt it to QueryCallback and convert
    // the stored text to E first.
    public static abstract class ResultHandlerCallback<E> {
        public abstract void onResult(E value);
    }


    // Runnable that deletes on the executor and then calls notifyChange if a notify URI was given;
    // the four-argument constructor leaves notification off.
    private static class DeleteValues implements Runnable {

        private final ContentResolver mCR;
        private final String mSelection;
        private final String[] mSelectionArgs;
        private final Uri mDeleteUri;
        private final Uri mNotifyUri;

        private DeleteValues(@NonNull ContentResolver cr,
                             String selection,
                             String[] selectionArgs,
                             @NonNull Uri deleteUri) {
            this(cr, selection, selectionArgs, deleteUri, null);
        }

        private DeleteValues(@NonNull ContentResolver cr,
                             String selection,
                             String[] selectionArgs,
                             @NonNull Uri deleteUri,
                             Uri notifyUri) {
            mCR = cr;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mDeleteUri = deleteUri;
            mNotifyUri = notifyUri;
        }

        @Override
        public void run() {
            // The notification follows the delete, so observers that re-query see the rows already
            // gone.
            mCR.delete(mDeleteUri, mSelection, mSelectionArgs);
            if (mNotifyUri != null) {
                mCR.notifyChange(mNotifyUri, null);
            }
        }
    }


    // Single-row insert that sends no change notification of its own.
    private static class InsertValues implements Runnable {

        private final ContentResolver mCR;
        private final ContentValues mValues;
        private final Uri mInsertUri;

        private InsertValues(@NonNull ContentResolver cr, @NonNull ContentValues values, @NonNull Uri insertUri) {
            mCR = cr;
            mValues = values;
            mInsertUri = insertUri;
        }

        @Override
        public void run() {
            mCR.insert(mInsertUri, mValues);
        }
    }

    // Bulk insert followed by an optional notification and then an optional completion callback,
    // in that order.
    private static class BulkInsertValues implements Runnable {

        private final ContentResolver mCR;
        private final ContentValues[] mValues;
        private final Uri mInsertUri;
        private final Uri mNotifyUri;

        private final DatabaseOperationCallback mCallback;

        private BulkInsertValues(@NonNull ContentResolver cr,
                                 @NonNull ContentValues[] values,
                                 @NonNull Uri insertUri,
                                 Uri notifyUri,
                                 DatabaseOperationCallback callback) {
            mCR = cr;
            mValues = values;
            mInsertUri = insertUri;
            mNotifyUri = notifyUri;
            mCallback = callback;
        }

        @Override
        public void run() {
            mCR.bulkInsert(mInsertUri, mValues);
            if (mNotifyUri != null) {
                mCR.notifyChange(mNotifyUri, null);
            }

            if (mCallback != null) {
                mCallback.onCompleted();
            }
        }
    }

    // Looks up one setting on the executor and always hands a value to the callback: the stored
    // text, or the default when there is no cursor or no row.
    private static class QueryRunnable implements Runnable {

        private final ContentResolver mCr;
        private final QueryCallback mCallback;
        private final String mDefaultValue;
        private final String mKey;

        private QueryRunnable(@NonNull ContentResolver cr,
                              @NonNull QueryCallback callback,
                              @NonNull String key,
                              @NonNull String defaultValue) {
            mCr = cr;
            mCallback = callback;
            mDefaultValue = defaultValue;
            mKey = key;
        }

        @Override
        public void run() {
            String value = mDefaultValue;

            Cursor cursor = mCr.query(SettingsProvider.SETTINGS_URI, PROJECTION_VALUE,
                    SELECTION_KEY, new String[]{mKey}, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        value = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            // The callback runs after the cursor is closed, on the executor thread, so any work it
            // queues on sExecutorService starts only after this task ends.
            mCallback.onQueryCompleted(value);
        }
    }

}
