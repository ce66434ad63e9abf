/*
 * Shows and saves the widget appearance settings: animation duration, background color, background
 * style and a minimum-height override. onCreatePreferences inflates the preference screen and
 * starts a one-shot cursor loader for every stored setting whose key begins with "widget_".
 * onLoadFinished applies stored values or defaults, only then attaches the change listener, and
 * destroys the loader. Later edits go through onPreferenceChange, which writes each value to
 * Settings under its own key.
 */
package com.syvonor.ivy.fragments.widgets;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;

import java.util.Arrays;

public class WidgetSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Keys of the preferences in the XML screen; the values are saved under different Settings
     * keys, such as "widget_min_height" for override_min_height.
     */
    private static final String ANIMATION_DURATION = "animation_duration";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String BACKGROUND_STYLE = "background_style";
    private static final String MIN_HEIGHT = "override_min_height";

    private SeekBarPreference mAnimationDuration;
    private ColorPickerPreference mBackgroundColor;
    private ListPreference mBackgroundStyle;
    private SwitchPreference mMinHeight;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.widget_settings);
        mAnimationDuration = findPreference(ANIMATION_DURATION);
        mBackgroundColor = findPreference(BACKGROUND_COLOR);
        mBackgroundStyle = findPreference(BACKGROUND_STYLE);
        mMinHeight = findPreference(MIN_HEIGHT);
        // The loader delivers the stored values asynchronously; until it finishes, the preferences
        // show their XML defaults and have no change listener.
        getLoaderManager().initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference keep the new value; each branch writes it to Settings
        // first.
        if (preference == mMinHeight) {
            boolean value = (Boolean) newValue;
            Settings.setBoolean(getActivity(), "widget_min_height", value);
            return true;
        } else if (preference == mBackgroundColor) {
            int value = (Integer) newValue;
            Settings.setInt(getActivity(), "widget_background_color", value);
            return true;
        } else if (preference == mBackgroundStyle) {
            String value = (String) newValue;
            // Saves the position of the chosen value within style_values, not the value string
            // itself.
            int styleIndex = Arrays.asList(getActivity().getResources().getStringArray(R.array.style_values)).indexOf(value);
            Settings.setInt(getActivity(), "widget_background_style", styleIndex);
            mBackgroundStyle.setValueIndex(styleIndex);
            mBackgroundStyle.setSummary(getActivity().getResources().getStringArray(R.array.style_entries)[styleIndex]);
            return true;
        } else if (preference == mAnimationDuration) {
            int value = (Integer) newValue;
            Settings.setInt(getActivity(), "widget_anim_duration", value);
            mAnimationDuration.setValue(value);
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Picks up every stored setting whose key starts with "widget_".
        return new LikeKeyCursorLoader(getActivity(), "widget_");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The fragment may be detached by the time the cursor arrives; without an activity there
        // are no resources or context to work with.
        if (getActivity() == null) {
            return;
        }

        // Converting the cursor to ContentValues lets each key be checked with containsKey and
        // read with a typed getter.
        ContentValues cv = Settings.cursorToContentValues(data);

        if (cv.containsKey("widget_anim_duration")) {
            mAnimationDuration.setValue(cv.getAsInteger("widget_anim_duration"));
        } else {
            // Defaults used when a setting was never stored: 50 for the animation duration, black
            // for the background, style 1 and no minimum-height override.
            mAnimationDuration.setValue(50);
        }
        // Listeners are attached only after the stored value is applied, so loading never triggers
        // a write back to Settings.
        mAnimationDuration.setOnPreferenceChangeListener(this);

        if (cv.containsKey("widget_background_color")) {
            mBackgroundColor.setValue(cv.getAsInteger("widget_background_color"));
        } else {
            mBackgroundColor.setValue(Color.BLACK);
        }
        mBackgroundColor.setOnPreferenceChangeListener(this);

        int style;
        if (cv.containsKey("widget_background_style")) {
            style = cv.getAsInteger("widget_background_style");
        } else {
            style = 1;
        }
        // The stored number is turned into its string form and looked up in style_values; for
        // example, a stored 1 selects the entry whose value string is "1".
        int entryIndex = Arrays.asList(getActivity().getResources().getStringArray(R.array.style_values)).indexOf(String.valueOf(style));

        mBackgroundStyle.setValueIndex(entryIndex);
        mBackgroundStyle.setSummary(getActivity().getResources().getStringArray(R.array.style_entries)[entryIndex]);
        mBackgroundStyle.setOnPreferenceChangeListener(this);

        if (cv.containsKey("widget_min_height")) {
            mMinHeight.setChecked(cv.getAsBoolean("widget_min_height"));
        } else {
            mMinHeight.setChecked(false);
        }
        mMinHeight.setOnPreferenceChangeListener(this);

        // Destroying the loader makes the load one-shot, so later writes from this screen do not
        // redeliver a cursor and reset the fields.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
