/*
 * Shows the next calendar event in the quick panel as an icon plus title. init applies the panel
 * settings and starts the first lookup, so it must run after inflation has bound mIcon and mEvent.
 * updateEvent runs a CalenderEventTask and passes its result to updateData, which either shows the
 * event and makes the whole view open it, or hides both child views.
 */
package com.syvonor.ivy.clock;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.CalenderEventTask;
import com.syvonor.ivy.async.Exec;
import com.syvonor.ivy.quickpanel.QuickPanelCallbacks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class CalendarEventView extends ConstraintLayout {
    private ImageView mIcon;
    private TextView mEvent;

    private DateFormat mTimeFormat = new SimpleDateFormat("h:mm");
    private boolean showAnyEvent = false;
    /**
     * Default lookahead window passed to the event task, in milliseconds: 6 hours is 21,600,000
     * ms, and init may replace it.
     */
    private long calendarEventRange = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);

    private QuickPanelCallbacks callbacks;

    public CalendarEventView(Context context) {
        super(context);
    }

    public CalendarEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIcon = findViewById(R.id.icon);
        mEvent = findViewById(R.id.event);
    }

    public void updateEvent() {
        // Without READ_CALENDAR no task is started; the text shows a permission notice and the
        // icon keeps its current visibility.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Exec.run(new CalenderEventTask(getContext().getContentResolver(), showAnyEvent, calendarEventRange) {
                @Override
                protected void onResult(@Nullable Event event) {
                    CalendarEventView.this.updateData(event);
                }
            });
        } else {
            mEvent.setText(R.string.missing_calendar_permission);
        }
    }

    private void updateData(CalenderEventTask.Event event) {
        if (event != null) {
            mIcon.setVisibility(View.VISIBLE);
            mEvent.setVisibility(View.VISIBLE);
            mEvent.setText(event.title);
            // The listener is set on this whole layout, not only the text, and captures this
            // event, so each new result replaces the target.
            setOnClickListener(view -> {
                // Opens the event by its row id in the Events table, passing its start and stop
                // times. FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is
                // not an activity.
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.start);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.stop);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                // Relies on callbacks having been set by init; the panel closes after the calendar
                // is launched.
                callbacks.hidePanelView();
            });
        } else {
            mIcon.setVisibility(View.GONE);
            mEvent.setVisibility(View.GONE);
        }
    }

    public void setColor(int color) {
        mIcon.setColorFilter(color);
        mEvent.setTextColor(color);
    }

    public void init(@NonNull QuickPanelCallbacks cb) {
        callbacks = cb;
        ContentValues values = callbacks.getValues();

        if (values.containsKey("quick_panel_show_any_event")) {
            showAnyEvent = values.getAsBoolean("quick_panel_show_any_event");
        }
        if (values.containsKey("quick_panel_calendar_event_range")) {
            calendarEventRange = values.getAsLong("quick_panel_calendar_event_range");
        }
        if (values.containsKey("quick_panel_calendar_event_size")) {
            // The same number sets the title size in scaled pixels and the icon's square side in
            // dp: size 16 at density 2.0 gives a 32-pixel icon, truncated by the int cast.
            int size = values.getAsInteger("quick_panel_calendar_event_size");
            mEvent.setTextSize(size);
            int dpSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
            mIcon.getLayoutParams().height = dpSize;
            mIcon.getLayoutParams().width = dpSize;
            mIcon.requestLayout();
        }

        // Runs the first lookup only after the settings above are applied, so the task gets the
        // configured flag and range.
        updateEvent();
    }
}
