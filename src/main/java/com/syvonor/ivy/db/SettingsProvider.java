/*
 * Stores the app's settings and its ordered lists in one SQLite database behind a content
 * provider. Each call turns the URI's first path segment into a table name through getTable, which
 * rejects anything but the five known tables, and then works on that table through the
 * DatabaseHelper made in onCreate. Inserts take one of three paths: settings rows are written per
 * key with replace-on-conflict, rss rows are replaced by their feed URL, and the ordered tables go
 * through insertOrdered, which either moves an existing row or appends a new one below all others.
 * Every write that reaches the database ends by notifying the table URI.
 */
package com.syvonor.ivy.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Holds all of Ivy's state: the settings table (key, value) and the apps, people, widgets and rss
 * tables. The first path segment of a URI names the table; SETTINGS_URI/<key> is one setting.
 * Rows of apps, people and widgets are kept in "priority DESC" order: a new row comes last, and an
 * insert carrying an existing _id moves that row to the given priority.
 */
public class SettingsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.syvonor.ivy.settings";

    private static final String SETTINGS = "settings";
    private static final String APPS = "apps";
    private static final String PEOPLE = "people";
    private static final String WIDGETS = "widgets";
    private static final String RSS = "rss";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri SETTINGS_URI = Uri.withAppendedPath(BASE_URI, SETTINGS);
    public static final Uri APPS_URI = Uri.withAppendedPath(BASE_URI, APPS);
    public static final Uri PEOPLE_URI = Uri.withAppendedPath(BASE_URI, PEOPLE);
    public static final Uri WIDGETS_URI = Uri.withAppendedPath(BASE_URI, WIDGETS);
    public static final Uri RSS_URI = Uri.withAppendedPath(BASE_URI, RSS);

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; SQLiteOpenHelper opens or creates the database file on
        // the first getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Closes the database. */
    @Override
    public void shutdown() {
        mHelper.close();
    }

    /**
     * insertOrdered concatenates the returned name into SQL text, so only these five values ever
     * reach it. A URI with no path or with an unknown first segment throws
     * IllegalArgumentException, and any later segments are ignored here, so SETTINGS_URI/someKey
     * still resolves to settings.
     */
    private static String getTable(@NonNull Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String table = segments.get(0);
        switch (table) {
            case SETTINGS:
            case APPS:
            case PEOPLE:
            case WIDGETS:
            case RSS:
                return table;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static Uri getTableUri(String table) {
        return Uri.withAppendedPath(BASE_URI, table);
    }

    /**
     * The null second argument means no observer is left out of the notification.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Any path segment after the table name is ignored, so SETTINGS_URI/key returns the whole
     * settings table unless selection narrows it. With a null sortOrder, rows come in SQLite's own
     * order, so callers that need priority order must pass it.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String table = getTable(uri);
        // Loaders register for the exact URIs that they follow, so cursors carry no notification URI.
        return mHelper.getReadableDatabase()
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        String table = getTable(uri);
        // Null values write nothing and send no notification.
        if (values == null) {
            return null;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        switch (table) {
            case SETTINGS:
                // Settings.set puts the value under the setting's own key.
                result = null;
                // Each entry becomes its own (key, value) row, and REPLACE on the key primary key
                // overwrites a stored value. Values are kept as their toString text, so Boolean
                // false becomes "false", and a null value stores SQL NULL. Each key's own URI is
                // notified, and result ends as the URI of the last entry, or null when values is
                // empty.
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    ContentValues row = new ContentValues();
                    row.put("key", entry.getKey());
                    row.put("value", entry.getValue() == null ? null : entry.getValue().toString());
                    db.insertWithOnConflict(SETTINGS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                    result = Settings.getUriFor(entry.getKey());
                    notifyChange(result);
                }
                break;
            case RSS:
                // rss_data is the primary key, so inserting a feed URL that is already stored
                // replaces its row; the returned id is SQLite's rowid, not the feed URL.
                long rowId = db.insertWithOnConflict(RSS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, rowId);
                break;
            default:
                result = insertOrdered(db, table, values);
                break;
        }
        // Sent after every per-key notification of the settings branch, so observers of the whole
        // table also hear of each insert.
        notifyChange(getTableUri(table));
        return result;
    }

    /**
     * A row with an existing _id is a move to the given priority: the rows between its old and
     * new place shift by one. Any other row comes last.
     */
    private Uri insertOrdered(SQLiteDatabase db, String table, ContentValues values) {
        // A row counts as a move only when values carries both _id and priority and that _id
        // exists; otherwise from stays null and a new row is appended.
        String id = values.getAsString("_id");
        Long from = null;
        if (id != null && values.containsKey("priority")) {
            try (Cursor c = db.query(table, new String[]{"priority"}, "_id=?", new String[]{id},
                    null, null, null)) {
                if (c.moveToFirst()) from = c.getLong(0);
            }
        }
        if (from != null) {
            // Example with rows A=3, B=2, C=1, D=0: moving D to 2 takes the to>from branch, B and
            // C drop to 1 and 0 and D is set to 2, giving A, D, B, C. Moving A to 1 takes the
            // other branch, B and C rise to 3 and 2, giving B, C, A, D.
            long to = values.getAsLong("priority");
            // The shifts and the final set run in one transaction; endTransaction rolls all of
            // them back unless setTransactionSuccessful was reached.
            db.beginTransaction();
            try {
                if (to < from) {
                    db.execSQL("UPDATE " + table + " SET priority=priority+1 WHERE priority>=? AND priority<?",
                            new Object[]{to, from});
                } else if (to > from) {
                    db.execSQL("UPDATE " + table + " SET priority=priority-1 WHERE priority>? AND priority<=?",
                            new Object[]{from, to});
                }
                // Only priority is written for a move; the other columns in values are not applied
                // to the row.
                db.execSQL("UPDATE " + table + " SET priority=? WHERE _id=?", new Object[]{to, id});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return Uri.withAppendedPath(getTableUri(table), id);
        }
        // Copied so the caller's ContentValues keeps its _id; dropping _id lets AUTOINCREMENT
        // assign a fresh one, also when an _id with no stored row was passed.
        ContentValues row = new ContentValues(values);
        row.remove("_id");
        // The new row goes one below the lowest priority, so it sorts last under priority DESC: a
        // lowest of 0 gives -1, and an empty table, where MIN is NULL, gives 0. Any priority in
        // values is overwritten.
        long last = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MIN(priority) - 1, 0) FROM " + table, null);
        row.put("priority", last);
        // db.insert returns -1 when the row can't be written, which then ends the returned URI.
        long rowId = db.insert(table, null, row);
        return ContentUris.withAppendedId(getTableUri(table), rowId);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String table = getTable(uri);
        List<String> segments = uri.getPathSegments();
        // A settings URI with a key segment and no selection deletes just that key, so
        // SETTINGS_URI/theme becomes key=? with "theme". For the other tables, or when a selection
        // is given, the segment is not read and selection alone picks the rows; a null selection
        // deletes every row.
        if (selection == null && segments.size() > 1 && SETTINGS.equals(table)) {
            selection = "key=?";
            selectionArgs = new String[]{segments.get(1)};
        }
        int count = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        // Only the table URI is notified, not the per-key URI that insert notifies.
        notifyChange(getTableUri(table));
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        String table = getTable(uri);
        // As in delete, extra path segments are not read and a null selection updates every row;
        // the table URI is notified even when no row changed.
        int count = mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        notifyChange(getTableUri(table));
        return count;
    }

    /**
     * Schema version 1 of settings.db; onCreate builds all five tables the first time the file is
     * opened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, "settings.db", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // settings.key is the primary key that CONFLICT_REPLACE in insert works on; apps,
            // people and widgets each have the _id and priority columns that insertOrdered reads
            // and shifts.
            db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT,"
                    + " package_name TEXT, ribbon TEXT, priority INTEGER)");
            db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT,"
                    + " priority INTEGER)");
            db.execSQL("CREATE TABLE widgets (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT,"
                    + " package_name TEXT, component_name TEXT, priority INTEGER)");
            db.execSQL("CREATE TABLE rss (rss_data TEXT PRIMARY KEY, rss_name TEXT, rss_icon_url TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
