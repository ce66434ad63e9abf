/*
 * Edits how the quick panel ribbon looks: label visibility, side, label and background colours,
 * label size and icon size. It follows the same order as the panel settings screen. Preferences
 * are looked up in onCreatePreferences, and a loader reads the stored quick_panel_ entries.
 * onLoadFinished then fills each control from its stored value or a default, registers this
 * fragment as change listener only afterwards, and destroys the loader after that one read.
 * onPreferenceChange writes each edit to Settings, converting the icon slider percentage into a
 * fraction.
 */
package com.syvonor.ivy.fragments;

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

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.ivy.preference.CustomSwitchPreference;

import java.util.Arrays;
import java.util.List;

public class RibbonSettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These are the preference keys in ribbon_settings, used only with findPreference; the values
     * are stored under separate quick_panel_ keys.
     */
    private static final String TEXT_ENABLED = "text_enabled";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String TEXT_COLOR = "text_color";
    private static final String RIBBON_POSITION = "ribbon_position";
    private static final String TEXT_SIZE = "text_size";
    private static final String ICON_SIZE = "icon_size";
    private CustomSwitchPreference mTextEnabled;
    private ListPreference mRibbonPosition;
    private ColorPickerPreference mTextColor;
    private ColorPickerPreference mBackgroundColor;
    private SeekBarPreference mIconSize;
    private SeekBarPreference mTextSize;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.ribbon_settings);

        mTextEnabled = findPreference(TEXT_ENABLED);
        mRibbonPosition = findPreference(RIBBON_POSITION);
        mTextColor = findPreference(TEXT_COLOR);
        mIconSize = findPreference(ICON_SIZE);
        mTextSize = findPreference(TEXT_SIZE);
        mBackgroundColor = findPreference(BACKGROUND_COLOR);

        // The same id is later passed to destroyLoader through loader.getId(), once the values
        // have been applied.
        getLoaderManager().initLoader(3948, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Switch and colour changes return true so the control keeps the new value the framework
        // applies.
        if (preference == mTextEnabled) {
            Settings.setBoolean(getActivity(), "quick_panel_text_enabled", (boolean) newValue);
            return true;
        } else if (preference == mTextColor) {
            Settings.setInt(getActivity(), "quick_panel_app_label_color", (int) newValue);
            return true;
        } else if (preference == mBackgroundColor) {
            Settings.setInt(getActivity(), "quick_panel_app_background_color", (int) newValue);
            return true;
        } else if (preference == mRibbonPosition) {
            // The chosen value is looked up in position_value, and its index selects the label at
            // the same index in position_entries, so both arrays must list positions in the same
            // order. For example, if right is the third value, index 2 gives the third entry as
            // the summary.
            String value = (String) newValue;
            List<String> valuesArray = Arrays.asList(getActivity().getResources().getStringArray(R.array.position_value));
            int position = valuesArray.indexOf(value);
            Settings.setString(getActivity(), "quick_panel_gravity", valuesArray.get(position));
            mRibbonPosition.setValueIndex(position);
            mRibbonPosition.setSummary(getActivity().getResources().getStringArray(R.array.position_entries)[position]);
            return true;
        } else if (preference == mTextSize) {
            // Text size is stored as the raw slider integer, for example 14.
            int value = (int) newValue;
            Settings.setInt(getActivity(), "quick_panel_ribbon_label_size", value);
            mTextSize.setValue(value);
        } else if (preference == mIconSize) {
            // Icon size is a percentage on the slider but stored as a fraction: 85 becomes 0.85.
            int value = (int) newValue;
            Settings.setDouble(getActivity(), "quick_panel_ribbon_icon_size", (double) value * 0.01);
            mIconSize.setValue(value);
        } else {
            return false;
        }
        // For both sliders the value is set directly above and false is returned, so the framework
        // does not apply newValue to the preference a second time.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new LikeKeyCursorLoader(getActivity(), "quick_panel_");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (getActivity() == null) return;
        ContentValues values = Settings.cursorToContentValues(data);
        // With no stored value, labels start enabled.
        if (values.containsKey("quick_panel_text_enabled")) {
            mTextEnabled.setChecked(values.getAsBoolean("quick_panel_text_enabled"));
        } else {
            mTextEnabled.setChecked(true);
        }
        mTextEnabled.setOnPreferenceChangeListener(this);
        String gravity;
        // With no stored gravity the ribbon defaults to right, which must be present in
        // position_value for the index lookup below to find it.
        if (values.containsKey("quick_panel_gravity")) {
            gravity = values.getAsString("quick_panel_gravity");
        } else {
            gravity = "right";
        }
        List<String> valuesArray = Arrays.asList(getActivity().getResources().getStringArray(R.array.position_value));
        int position = valuesArray.indexOf(gravity);
        mRibbonPosition.setValueIndex(position);
        mRibbonPosition.setSummary(getActivity().getResources().getStringArray(R.array.position_entries)[position]);
        mRibbonPosition.setOnPreferenceChangeListener(this);
        // The defaults are a black label colour and a white background colour.
        if (values.containsKey("quick_panel_app_label_color")) {
            mTextColor.setValue(values.getAsInteger("quick_panel_app_label_color"));
        } else {
            mTextColor.setValue(Color.BLACK);
        }
        mTextColor.setOnPreferenceChangeListener(this);
        if (values.containsKey("quick_panel_app_background_color")) {
            mBackgroundColor.setValue(values.getAsInteger("quick_panel_app_background_color"));
        } else {
            mBackgroundColor.setValue(Color.WHITE);
        }
        mBackgroundColor.setOnPreferenceChangeListener(this);
        if (values.containsKey("quick_panel_ribbon_label_size")) {
            mTextSize.setValue(values.getAsInteger("quick_panel_ribbon_label_size"));
        } else {
            // The default label size is 14 when no size is stored.
            mTextSize.setValue(14);
        }
        mTextSize.setOnPreferenceChangeListener(this);
        if (values.containsKey("quick_panel_ribbon_icon_size")) {
            // This reverses the percent scaling: 0.85 shows as 85. It is rounded, as 0.29 * 100
            // falls just below 29.
            mIconSize.setValue((int) Math.round(values.getAsDouble("quick_panel_ribbon_icon_size") * 100));
        } else {
            // A default of 100 on the slider corresponds to a stored fraction of 1.0.
            mIconSize.setValue(100);
        }
        mIconSize.setOnPreferenceChangeListener(this);
        // Destroying the loader after one read means the controls are filled once per creation of
        // the screen.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
