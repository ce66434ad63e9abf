/*
 * Finds the earliest calendar event instance in a window that starts now, and hands it as a plain
 * Event holder to the subclass's onResult on the UI thread. The window is eventRange milliseconds
 * long. When showAnyEvent is false, an instance must also start inside the window. The result is
 * null when no instance matches or the provider returns no cursor.
 */
package com.syvonor.ivy.async;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;

public abstract class CalenderEventTask extends Task<CalenderEventTask.Event> {

    private final ContentResolver resolver;

    private final boolean showAnyEvent;

    private final long eventRange;

    public CalenderEventTask(@NonNull ContentResolver resolver, boolean showAnyEvent, long eventRange) {

        this.resolver = resolver;
        this.showAnyEvent = showAnyEvent;
        this.eventRange = eventRange;
    }

    @Override
    protected Event doInBackground() {
        Event event = null;
        Cursor calCursor;
        // Without showAnyEvent, only instances that start between now and now plus eventRange
        // qualify, so an event that began before now is left out even while it is still running.
        String selection = showAnyEvent ? null : "((" + CalendarContract.Instances.DTSTART + " >= ?) AND (" + CalendarContract.Instances.DTSTART + " <= ?))";
        String[] selectionArgs = showAnyEvent ? null : new String[]{String.valueOf(System.currentTimeMillis()),
                String.valueOf(System.currentTimeMillis() + eventRange)};

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window's begin and end as two appended path segments, and
        // the provider lists the event instances that fall in that range.
        ContentUris.appendId(builder, System.currentTimeMillis());
        ContentUris.appendId(builder, System.currentTimeMillis() + eventRange);
        Uri uri = builder.build();
        // A null projection returns all columns. Ascending start order puts the soonest instance
        // first, and only that row is read.
        calCursor = resolver.query(uri, null, selection, selectionArgs, CalendarContract.Instances.DTSTART + " ASC");
        try {
            if (calCursor != null && calCursor.moveToFirst()) {
                event = new Event();

                event.id = calCursor.getLong(calCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));

                event.title = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Instances.TITLE));
                event.location = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));
                event.start = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Instances.DTSTART));
                event.stop = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Instances.DTEND));
                event.allDay = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Instances.ALL_DAY));
            }
        } finally {
            if (calCursor != null) {
                calCursor.close();
            }
        }
        return event;
    }

    public static class Event {
        public long id;
        public String title;
        public String location;
        /**
         * Start, end and the all-day flag are read as text, so callers must parse them.
         */
        public String start;
        public String stop;
        public String allDay;

    }
}
