/*
 * Preference screen for the scrolling RSS panel: scroll speed, change option, refresh frequency,
 * and text and background colours. Preferences are looked up from R.xml.rss_settings, then a
 * cursor loader reads the stored quick_panel_ settings; onLoadFinished sets each preference from
 * them or from a default and only then attaches this class as change listener. Each change is
 * written to Settings under its own key, and the list preferences update their selected index and
 * summary from matching value and entry arrays.
 */
package com.syvonor.ivy.fragments.rss;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class RssSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Keys of the preferences in R.xml.rss_settings; they differ from the Settings keys the values
     * are written under.
     */
    private static final String
        SCROLL_SPEED = "scroll_speed",
        CHANGE_OPTIONS = "change_options",
        REFRESH_FREQUENCY = "refresh_frequency",
        TEXT_COLOR = "text_color",
        BACKGROUND_COLOR = "background_color";
    private ListPreference
        mScrollSpeed,
        mChangeOptions,
        mRefreshFrequency;
    private ColorPickerPreference
        mTextColor,
        mBackgroundColor;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.rss_settings);

        mScrollSpeed = findPreference(SCROLL_SPEED);
        mChangeOptions = findPreference(CHANGE_OPTIONS);
        mRefreshFrequency = findPreference(REFRESH_FREQUENCY);
        mTextColor = findPreference(TEXT_COLOR);
        mBackgroundColor = findPreference(BACKGROUND_COLOR);

        getLoaderManager().initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if (preference == mScrollSpeed) {
            // The new value is a string from the values array; its position there picks the
            // matching label in the entries array, so both arrays must line up entry for entry.
            final String value = (String) newValue;
            final int scrollIndex =
                    Arrays.asList(getActivity().getResources().getStringArray(R.array.scroll_speed_values)).indexOf(value);
            // Stored as an int parsed from the string, e.g. "3" becomes 3, which onLoadFinished
            // turns back into "3" to find the index.
            Settings.setInt(getActivity(), "quick_panel_rss_scroll_speed", Integer.parseInt(value));
            mScrollSpeed.setValueIndex(scrollIndex);
            mScrollSpeed.setSummary(getActivity().getResources().getStringArray(R.array.scroll_speed_entries)[scrollIndex]);
            return true;
        } else if (preference == mRefreshFrequency) {
            final String value = (String) newValue;
            final int frequencyIndex =
                    Arrays.asList(getActivity().getResources().getStringArray(R.array.rss_feed_frequency_values)).indexOf(value);
            // Parsed as a long because it is a millisecond count, matching the one-hour default in
            // onLoadFinished.
            Settings.setLong(getActivity(), "quick_panel_rss_scroll_refresh_frequency", Long.parseLong(value));
            mRefreshFrequency.setValueIndex(frequencyIndex);
            mRefreshFrequency.setSummary(getActivity().getResources().getStringArray(R.array.rss_feed_frequency_entries)[frequencyIndex]);
            return true;
        } else if (preference == mChangeOptions) {
            final String value = (String) newValue;
            final int changeIndex =
                    Arrays.asList(getActivity().getResources().getStringArray(R.array.rss_feed_change_values)).indexOf(value);
            Settings.setInt(getActivity(), "quick_panel_rss_scroll_change_options", Integer.parseInt(value));
            mChangeOptions.setValueIndex(changeIndex);
            mChangeOptions.setSummary(getActivity().getResources().getStringArray(R.array.rss_feed_change_entries)[changeIndex]);
            return true;
        } else if (preference == mTextColor) {
            // The cast requires the colour preference to report its new value as an Integer.
            Settings.setInt(getActivity(), "quick_panel_rss_scroll_text_color", (Integer) newValue);
            return true;
        } else if (preference == mBackgroundColor) {
            Settings.setInt(getActivity(), "quick_panel_rss_scroll_background_color", (Integer) newValue);
            return true;
        }
        // Any other preference gets false, so its change is not applied.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Passes the prefix shared by all five Settings keys written in this class.
        return new LikeKeyCursorLoader(getActivity(), "quick_panel_");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The load can finish after the fragment has left its activity; resources are unavailable
        // then, so nothing is filled.
        if (getActivity() == null) return;
        final ContentValues values = Settings.cursorToContentValues(data);
        // Missing keys fall back to defaults: speed 3, change option 0, one hour, white text and
        // black background.
        final int scrollSpeed = values.containsKey("quick_panel_rss_scroll_speed")
                ? values.getAsInteger("quick_panel_rss_scroll_speed") : 3;
        final int scrollIndex =
                Arrays.asList(getActivity().getResources().getStringArray(R.array.scroll_speed_values)).indexOf(String.valueOf(scrollSpeed));
        mScrollSpeed.setValueIndex(scrollIndex);
        mScrollSpeed.setSummary(getActivity().getResources().getStringArray(R.array.scroll_speed_entries)[scrollIndex]);
        // The listener is attached only after the preference shows the stored value.
        mScrollSpeed.setOnPreferenceChangeListener(this);

        final int changeOptions = values.containsKey("quick_panel_rss_scroll_change_options")
                ? values.getAsInteger("quick_panel_rss_scroll_change_options") : 0;
        final int changeIndex =
                Arrays.asList(getActivity().getResources().getStringArray(R.array.rss_feed_change_values)).indexOf(String.valueOf(changeOptions));
        mChangeOptions.setValueIndex(changeIndex);
        mChangeOptions.setSummary(getActivity().getResources().getStringArray(R.array.rss_feed_change_entries)[changeIndex]);
        mChangeOptions.setOnPreferenceChangeListener(this);

        // One hour in milliseconds, 3600000, later looked up as the string "3600000".
        final long defaultFrequency = (TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS));
        final long refreshFrequency = values.containsKey("quick_panel_rss_scroll_refresh_frequency")
                ? values.getAsLong("quick_panel_rss_scroll_refresh_frequency")
                : defaultFrequency;
        final int frequencyIndex =
                Arrays.asList(getActivity().getResources().getStringArray(R.array.rss_feed_frequency_values)).indexOf(String.valueOf(refreshFrequency));
        mRefreshFrequency.setValueIndex(frequencyIndex);
        mRefreshFrequency.setSummary(getActivity().getResources().getStringArray(R.array.rss_feed_frequency_entries)[frequencyIndex]);
        mRefreshFrequency.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_rss_scroll_text_color")) {
            mTextColor.setValue(values.getAsInteger("quick_panel_rss_scroll_text_color"));
        } else {
            mTextColor.setValue(Color.WHITE);
        }
        mTextColor.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_rss_scroll_background_color")) {
            mBackgroundColor.setValue(values.getAsInteger("quick_panel_rss_scroll_background_color"));
        } else {
            mBackgroundColor.setValue(Color.BLACK);
        }
        mBackgroundColor.setOnPreferenceChangeListener(this);

        // Destroying the loader makes this a one-time fill, so later writes from
        // onPreferenceChange don't run it again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) { }
}
