/*
 * Builds the settings screen for the quick-panel clock: the main and secondary clocks, the date,
 * text colour, secondary time zone, upcoming calendar events and text sizes. onCreatePreferences
 * inflates the preference tree, keeps a reference to each item and starts a loader for the stored
 * settings whose keys begin with "quick_panel_". When that load finishes, onLoadFinished puts the
 * stored values, or built-in defaults, into the widgets, attaches this fragment as their change
 * listener and destroys the loader. From then on, onPreferenceChange writes each user edit to
 * Settings under its own key and refreshes the summary. Turning on calendar events may first go
 * through a runtime permission request.
 */
package com.syvonor.ivy.fragments.clock;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.ivy.preference.CustomSwitchPreference;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own change listener, permission-result receiver and loader callback, so every read
 * and write of these settings happens in this class.
 */
public class ClockSettings extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Preference keys used with findPreference. Each must match a key in R.xml.clock_settings, or
     * the lookup returns null and the field stays null.
     */
    private static final String ENABLED = "enabled";
    private static final String SECONDARY_CLOCK = "secondary_clock";
    private static final String CLOCK_FORMAT = "clock_format";
    private static final String DATE_FORMAT = "date_format";
    private static final String TIMEZONES = "timezones";
    private static final String TEXT_COLOR = "text_color";
    private static final String DATE = "date";

    private static final String CALENDAR_EVENT_ENABLE = "calendar_event_enabled";
    private static final String SHOW_ANY_EVENT = "show_any_event";
    private static final String CALENDAR_EVENT_RANGE = "calendar_event_range";

    private static final String CLOCK_SIZE = "clock_size";
    private static final String SECONDARY_CLOCK_SIZE = "secondary_clock_size";
    private static final String DATE_SIZE = "date_size";
    private static final String CALENDAR_EVENT_SIZE = "calendar_event_size";

    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult to recognise
     * the answer to the calendar permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 32414;

    private ListPreference mDateFormat;
    private ListPreference mClockFormat;
    private ListPreference mTimeZones;
    private ListPreference mCalendarEventRange;
    private CustomSwitchPreference mEnable;
    private CustomSwitchPreference mSecondaryEnable;
    private CustomSwitchPreference mDate;
    private ColorPickerPreference mTextColor;
    private CustomSwitchPreference mCalendarEventEnable;
    private CustomSwitchPreference mShowAnyEvent;

    private SeekBarPreference mClockSize;
    private SeekBarPreference mSecondaryClockSize;
    private SeekBarPreference mDateSize;
    private SeekBarPreference mCalendarEventSize;

    /**
     * The same array serves as both the entries and the entry values of mTimeZones. A position in
     * it is therefore a position in the list preference, and onPreferenceChange and onLoadFinished
     * both rely on that.
     */
    private String[] mAvailableTimeZones;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.clock_settings);

        mEnable = findPreference(ENABLED);
        mTextColor = findPreference(TEXT_COLOR);

        mClockSize = findPreference(CLOCK_SIZE);
        mSecondaryClockSize = findPreference(SECONDARY_CLOCK_SIZE);
        mDateSize = findPreference(DATE_SIZE);

        mDate = findPreference(DATE);
        mSecondaryEnable = findPreference(SECONDARY_CLOCK);
        mClockFormat = findPreference(CLOCK_FORMAT);
        mDateFormat = findPreference(DATE_FORMAT);
        mTimeZones = findPreference(TIMEZONES);
        // Using the raw IDs as both labels and values makes the list show IDs, so a summary can be
        // read straight from this array.
        mAvailableTimeZones = TimeZone.getAvailableIDs();
        mTimeZones.setEntryValues(mAvailableTimeZones);
        mTimeZones.setEntries(mAvailableTimeZones);

        mCalendarEventEnable = findPreference(CALENDAR_EVENT_ENABLE);
        mShowAnyEvent = findPreference(SHOW_ANY_EVENT);
        mCalendarEventRange = findPreference(CALENDAR_EVENT_RANGE);
        mCalendarEventSize = findPreference(CALENDAR_EVENT_SIZE);

        // Results arrive in onLoadFinished, and that is where the change listeners are attached.
        // Edits made before the load completes are therefore not written to Settings by this
        // fragment.
        LoaderManager.getInstance(this).initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch matches the sender by object identity against the references taken in
        // onCreatePreferences.
        if (preference == mEnable) {
            boolean enabled = (Boolean) newValue;
            // Returning true lets the switch keep its new state; the summary is set here because
            // nothing else updates it after a change.
            mEnable.setSummary(enabled ? R.string.clock_enabled : R.string.clock_disabled);
            Settings.setBoolean(getActivity(), "quick_panel_clock_enabled", enabled);
            return true;
        } else if (preference == mSecondaryEnable) {
            boolean enabled = (Boolean) newValue;
            mSecondaryEnable.setSummary(!enabled ? R.string.disabled : R.string.enabled);
            Settings.setBoolean(getActivity(), "quick_panel_clock_secondary_enabled",
                    enabled);
            return true;
        } else if (preference == mDate) {
            boolean enabled = (Boolean) newValue;
            mDate.setSummary(!enabled ? R.string.disabled : R.string.enabled);
            Settings.setBoolean(getActivity(), "quick_panel_clock_date_enabled",
                    enabled);
            return true;
        } else if (preference == mTextColor) {
            int color = (int) newValue;
            Settings.setInt(getActivity(), "quick_panel_clock_color", color);
            return true;
        } else if (preference == mTimeZones) {
            String timezone = (String) newValue;
            // The value comes from the entry values set in onCreatePreferences, so it is normally
            // found in mAvailableTimeZones.
            int index = Arrays.asList(mAvailableTimeZones).indexOf(timezone);
            Settings.setString(getActivity(),
                    "quick_panel_clock_secondary_timezone", timezone);
            // Selecting the looked-up position keeps the list in step with the value just stored,
            // and the summary shows the ID itself, for example "Europe/Paris".
            mTimeZones.setValueIndex(index);
            mTimeZones.setSummary(mAvailableTimeZones[index]);
            return true;
        } else if (preference == mCalendarEventEnable) {
            boolean enabled = (boolean) newValue;
            if (enabled) {
                // Before API 23, permissions are granted at install time, so the runtime check
                // runs only on newer versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // We dont have permission so prompt the user
                    requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},
                            PERMISSION_REQUEST_CODE);
                    // Returning false leaves the switch off and stores nothing. If the user grants
                    // the permission, onRequestPermissionsResult turns the switch on and saves the
                    // setting.
                    return false;
                }
            }
            Settings.setBoolean(getActivity(), "quick_panel_calendar_event_enable",
                    enabled);
            return true;
        } else if (preference == mShowAnyEvent) {
            boolean enabled = (boolean) newValue;
            Settings.setBoolean(getActivity(), "quick_panel_show_any_event",
                    enabled);
            return true;
        } else if (preference == mCalendarEventRange) {
            // The range values are millisecond counts held as strings. For example, "21600000"
            // parses to 21600000L (six hours), and the same index in calendar_event_range_entries
            // supplies its label.
            final String listValue = (String) newValue;
            String[] listArray = getActivity().getResources()
                    .getStringArray(R.array.calendar_event_range_values);
            int index = Arrays.asList(listArray).indexOf(listValue);
            final long range = Long.parseLong(listValue);
            Settings.setLong(getActivity(),
                    "quick_panel_calendar_event_range", range);
            // The selection and summary are set by hand, and both come from the same index, so the
            // shown label matches the stored value.
            mCalendarEventRange.setValueIndex(index);
            mCalendarEventRange.setSummary(getActivity().getResources()
                    .getStringArray(R.array.calendar_event_range_entries)[index]);
            return true;
        } else if (preference == mClockFormat) {
            final String listValue = (String) newValue;
            String[] listArray = getActivity().getResources()
                    .getStringArray(R.array.clock_format_values);
            // The values array and the entries array are parallel, so a value's position gives its
            // display text; the same pattern is used for the date format below.
            int index = Arrays.asList(listArray).indexOf(listValue);
            Settings.setString(getActivity(), "quick_panel_clock_format", listValue);
            mClockFormat.setValueIndex(index);
            mClockFormat.setSummary(getActivity().getResources()
                    .getStringArray(R.array.clock_format_entries)[index]);
            return true;
        } else if (preference == mDateFormat) {
            final String listValue = (String) newValue;
            String[] listArray = getActivity().getResources()
                    .getStringArray(R.array.date_format_values);
            int index = Arrays.asList(listArray).indexOf(listValue);
            Settings.setString(getActivity(), "quick_panel_date_format", listValue);
            mDateFormat.setValueIndex(index);
            mDateFormat.setSummary(getActivity().getResources()
                    .getStringArray(R.array.date_format_entries)[index]);
            return true;
        } else if (preference == mClockSize) {
            final int size = (int) newValue;
            Settings.setInt(getActivity(), "quick_panel_clock_main_size", size);
            mClockSize.setValue(size);
        } else if (preference == mSecondaryClockSize) {
            final int size = (int) newValue;
            Settings.setInt(getActivity(), "quick_panel_clock_secondary_size", size);
            mSecondaryClockSize.setValue(size);
        } else if (preference == mDateSize) {
            final int size = (int) newValue;
            Settings.setInt(getActivity(), "quick_panel_clock_date_size", size);
            mDateSize.setValue(size);
        } else if (preference == mCalendarEventSize) {
            final int size = (int) newValue;
            Settings.setInt(getActivity(), "quick_panel_calendar_event_size", size);
            mCalendarEventSize.setValue(size);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permission, @NonNull int[] grantResult) {
        // The grant is confirmed by querying the current permission state rather than reading
        // grantResult. A denial or another request code leaves the switch and the stored value
        // unchanged.
        if (requestCode == PERMISSION_REQUEST_CODE &&
                (getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED)) {
            mCalendarEventEnable.setChecked(true);
            Settings.setBoolean(getActivity(), "quick_panel_calendar_event_enable", true);
        }
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects stored settings by key prefix; every key that onPreferenceChange writes begins
        // with "quick_panel_", so one query covers the whole screen.
        return new LikeKeyCursorLoader(getActivity(), "quick_panel_");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The load can finish after the fragment has left its activity. getActivity then returns
        // null, and every step below needs it for resources or Settings.
        if (getActivity() == null) return;

        // From here, each setting is read from values. A key that is absent from storage takes the
        // default in its else branch.
        ContentValues values = Settings.cursorToContentValues(cursor);

        // Defaults: main clock on, secondary clock off, date on.
        if (values.containsKey("quick_panel_clock_enabled")) {
            mEnable.setChecked(values.getAsBoolean("quick_panel_clock_enabled"));
        } else {
            mEnable.setChecked(true);
        }
        // The summary follows the checked state after loading, whichever branch set it.
        mEnable.setSummary(mEnable.isChecked() ? R.string.clock_enabled : R.string.clock_disabled);
        mEnable.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_clock_secondary_enabled")) {
            mSecondaryEnable.setChecked(
                    values.getAsBoolean("quick_panel_clock_secondary_enabled"));
        } else {
            mSecondaryEnable.setChecked(false);
        }
        mSecondaryEnable.setSummary(mSecondaryEnable.isChecked() ? R.string.enabled : R.string.disabled);
        mSecondaryEnable.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_clock_date_enabled")) {
            mDate.setChecked(
                    values.getAsBoolean("quick_panel_clock_date_enabled"));
        } else {
            mDate.setChecked(true);
        }
        mDate.setSummary(!mDate.isChecked() ? R.string.disabled : R.string.enabled);
        mDate.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_clock_color")) {
            mTextColor.setValue(values.getAsInteger("quick_panel_clock_color"));
        } else {
            // With no stored colour, the text defaults to Color.WHITE.
            mTextColor.setValue(Color.WHITE);
        }
        mTextColor.setOnPreferenceChangeListener(this);

        String timezone;
        if (values.containsKey("quick_panel_clock_secondary_timezone")) {
            timezone = values.getAsString("quick_panel_clock_secondary_timezone");
        } else {
            // With no stored zone, "America/New_York" is looked up in the ID array, and its
            // position selects both the list entry and the summary.
            timezone = "America/New_York";
        }
        int index = Arrays.asList(mAvailableTimeZones).indexOf(timezone);
        mTimeZones.setValueIndex(index);
        mTimeZones.setSummary(mAvailableTimeZones[index]);
        mTimeZones.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_calendar_event_enable")) {
            mCalendarEventEnable.setChecked(
                    values.getAsBoolean("quick_panel_calendar_event_enable"));
        } else {
            mCalendarEventEnable.setChecked(false);
        }
        // No summary is set for the calendar switches, unlike the clock and date switches above.
        mCalendarEventEnable.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_show_any_event")) {
            mShowAnyEvent.setChecked(
                    values.getAsBoolean("quick_panel_show_any_event"));
        } else {
            mShowAnyEvent.setChecked(false);
        }
        mShowAnyEvent.setOnPreferenceChangeListener(this);

        // The default range is six hours: 6 × 3,600,000 ms = 21,600,000 ms. String.valueOf turns
        // that into "21600000" for the lookup in calendar_event_range_values.
        long defaultRange = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
        long range;
        if (values.containsKey("quick_panel_calendar_event_range")) {
            range = values.getAsLong("quick_panel_calendar_event_range");
        } else {
            range = defaultRange;
        }
        String[] calendarRangeValuesList = getActivity().getResources()
                .getStringArray(R.array.calendar_event_range_values);
        // The lookup compares strings, so a stored long must match an entry exactly in its decimal
        // form.
        index = Arrays.asList(calendarRangeValuesList).indexOf(String.valueOf(range));
        mCalendarEventRange.setValueIndex(index);
        mCalendarEventRange.setSummary(getActivity().getResources()
                .getStringArray(R.array.calendar_event_range_entries)[index]);
        mCalendarEventRange.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_calendar_event_size")) {
            mCalendarEventSize.setValue(
                    values.getAsInteger("quick_panel_calendar_event_size"));
        } else {
            // Size defaults: calendar event 16, main clock 60, secondary clock 16, date 18.
            mCalendarEventSize.setValue(16);
        }
        mCalendarEventSize.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_clock_main_size")) {
            mClockSize.setValue(values.getAsInteger("quick_panel_clock_main_size"));
        } else {
            mClockSize.setValue(60);
        }
        mClockSize.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_clock_secondary_size")) {
            mSecondaryClockSize.setValue(
                    values.getAsInteger("quick_panel_clock_secondary_size"));
        } else {
            mSecondaryClockSize.setValue(16);
        }
        mSecondaryClockSize.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_clock_date_size")) {
            mDateSize.setValue(values.getAsInteger("quick_panel_clock_date_size"));
        } else {
            mDateSize.setValue(18);
        }
        mDateSize.setOnPreferenceChangeListener(this);

        String clockFormat;
        if (values.containsKey("quick_panel_clock_format")) {
            clockFormat = values.getAsString("quick_panel_clock_format");
        } else {
            // The default pattern "h:mm" must be present in clock_format_values. Its position
            // picks both the selected value and its label from clock_format_entries.
            clockFormat = "h:mm";
        }
        String[] clockFormatValuesList = getActivity().getResources()
                .getStringArray(R.array.clock_format_values);
        index = Arrays.asList(clockFormatValuesList).indexOf(clockFormat);
        mClockFormat.setValueIndex(index);
        mClockFormat.setSummary(getActivity().getResources()
                .getStringArray(R.array.clock_format_entries)[index]);
        mClockFormat.setOnPreferenceChangeListener(this);

        String dateFormat;
        if (values.containsKey("quick_panel_date_format")) {
            dateFormat = values.getAsString("quick_panel_date_format");
        } else {
            // The default date pattern is paired with date_format_entries the same way as the
            // clock format.
            dateFormat = "EEE, MMMM dd";
        }
        String[] dateFormatValuesList = getActivity().getResources()
                .getStringArray(R.array.date_format_values);
        index = Arrays.asList(dateFormatValuesList).indexOf(dateFormat);
        mDateFormat.setValueIndex(index);
        mDateFormat.setSummary(getActivity().getResources()
                .getStringArray(R.array.date_format_entries)[index]);
        mDateFormat.setOnPreferenceChangeListener(this);

        // Destroying the loader after its first delivery makes this a one-time read. After it, the
        // widgets hold the current state, and only onPreferenceChange changes it.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    /**
     * The fragment keeps no reference to the cursor, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Returning false means the click is not handled here, so the preference's own click behaviour
     * runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

}
