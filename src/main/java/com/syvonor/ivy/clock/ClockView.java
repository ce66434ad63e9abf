/*
 * Builds the quick panel's clock block: main time, date, an optional second clock for another time
 * zone, and an embedded CalendarEventView. onFinishInflate binds the child views, so init must
 * come after it. init applies each panel setting that is present, wires taps that open the alarm
 * list or the calendar and close the panel, and calls updateTime. updateTime refreshes all texts
 * from the current instant and must be called again by the owner of the view, since nothing here
 * schedules it.
 */
package com.syvonor.ivy.clock;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvonor.ivy.R;
import com.syvonor.ivy.quickpanel.QuickPanelCallbacks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ClockView extends ConstraintLayout {
    private TextView mClock;
    private TextView mDate;

    private TextView mTimeZone;
    private TextView mClockSecondary;

    private CalendarEventView mEvent;

    /**
     * Zone ID for the secondary clock, used unless init receives a secondary time zone setting; an
     * empty value makes updateTime skip the secondary clock.
     */
    private String mTimeZoneText = "America/New_York";

    /**
     * Shared by the main and secondary clock; updateTime switches its time zone between the two
     * uses.
     */
    private DateFormat mTimeFormat = new SimpleDateFormat("h:mm");
    private DateFormat mDateFormat = new SimpleDateFormat("EEE, MMMM dd");

    public ClockView(Context context) {
        super(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(@NonNull QuickPanelCallbacks callbacks) {
        ContentValues values = callbacks.getValues();

        if (values.containsKey("quick_panel_clock_enabled")) {
            // A hidden block still finishes setup below, so its listeners and settings are in
            // place.
            if (!values.getAsBoolean("quick_panel_clock_enabled")) {
                setVisibility(GONE);
            }
        }
        mClock.setOnClickListener((v) -> {
            Intent alarmClockIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            alarmClockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(alarmClockIntent);
            callbacks.hidePanelView();
        });

        if (values.containsKey("quick_panel_clock_date_enabled")) {
            if (!values.getAsBoolean("quick_panel_clock_date_enabled")) {
                mDate.setVisibility(GONE);
            }
        }
        mDate.setOnClickListener((v) -> {
            // Build the intent
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            // Appends the current time in milliseconds under the calendar provider's "time" path,
            // so the calendar app opens at that moment.
            ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(builder.build());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            callbacks.hidePanelView();
        });

        if (values.containsKey("quick_panel_clock_main_size")) {
            mClock.setTextSize(values.getAsFloat("quick_panel_clock_main_size"));
        }
        if (values.containsKey("quick_panel_clock_date_size")) {
            mDate.setTextSize(values.getAsFloat("quick_panel_clock_date_size"));
        }
        if (values.containsKey("quick_panel_clock_secondary_size")) {
            float size = values.getAsFloat("quick_panel_clock_secondary_size");
            mTimeZone.setTextSize(size);
            // The secondary clock is drawn two units smaller than its zone label: a size of 14
            // gives a 14 label and a 12 clock.
            mClockSecondary.setTextSize(size - 2f);
        }
        if (values.containsKey("quick_panel_clock_format")) {
            // The stored string becomes a SimpleDateFormat pattern; an invalid pattern throws
            // IllegalArgumentException here.
            mTimeFormat = new SimpleDateFormat(values.getAsString("quick_panel_clock_format"));
        }
        if (values.containsKey("quick_panel_date_format")) {
            mDateFormat = new SimpleDateFormat(values.getAsString("quick_panel_date_format"));
        }
        if (values.containsKey("quick_panel_clock_color")) {
            int color = values.getAsInteger("quick_panel_clock_color");
            mClock.setTextColor(color);
            mDate.setTextColor(color);
            mClockSecondary.setTextColor(color);
            mTimeZone.setTextColor(color);
            mEvent.setColor(color);
        }
        if (values.containsKey("quick_panel_clock_secondary_enabled")) {
            int vis = values.getAsBoolean("quick_panel_clock_secondary_enabled") ? VISIBLE : GONE;
            mClockSecondary.setVisibility(vis);
            mTimeZone.setVisibility(vis);
        }
        if (values.containsKey("quick_panel_clock_secondary_timezone")) {
            mTimeZoneText = values.getAsString("quick_panel_clock_secondary_timezone");
        }
        // Events show only when this setting exists and is true, and mEvent.init then starts the
        // first lookup. Any other case hides the event row, so updateTime skips it.
        if (values.containsKey("quick_panel_calendar_event_enable")) {
            if (values.getAsBoolean("quick_panel_calendar_event_enable")) {
                mEvent.init(callbacks);
            } else {
                mEvent.setVisibility(GONE);
            }
        } else {
            mEvent.setVisibility(GONE);
        }

        updateTime();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mClock = findViewById(R.id.clock);
        mDate = findViewById(R.id.date);
        mTimeZone = findViewById(R.id.timezone);
        mClockSecondary = findViewById(R.id.clock_secondary);

        mEvent = findViewById(R.id.calendar_event);
    }

    public void updateTime() {
        if (mEvent.getVisibility() == View.VISIBLE) {
            // Only update if shown
            mEvent.updateEvent();
        }

        Calendar now = Calendar.getInstance();

        // Reset to the device zone on every call, because the secondary clock below leaves this
        // formatter set to its own zone.
        mTimeFormat.setTimeZone(TimeZone.getDefault());

        mClock.setText(mTimeFormat.format(now.getTime()));
        mDate.setText(mDateFormat.format(now.getTime()));
        if (!TextUtils.isEmpty(mTimeZoneText)) {
            // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad setting shows a
            // GMT clock labelled "GMT" rather than failing.
            TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneText);
            mTimeZone.setText(getReadableTimezone(timeZone.getID()));
            // The Calendar's zone doesn't change the instant; the text differs only because the
            // formatter's zone is switched on the next line.
            Calendar newTime = Calendar.getInstance(timeZone);
            mTimeFormat.setTimeZone(timeZone);
            mClockSecondary.setText(mTimeFormat.format(newTime.getTime()));
        }
    }

    private String getReadableTimezone(String timezoneId) {
        // Keeps the last path segment with underscores turned into spaces: "America/New_York"
        // gives "New York", while an ID with no slash, such as "GMT", comes back unchanged.
        String[] parts = TextUtils.split(timezoneId, "/");
        if (parts == null || parts.length == 0) {
            return timezoneId;
        }
        return parts[parts.length - 1].replaceAll("_", " ");
    }

    public void destroy() {
    }
}
