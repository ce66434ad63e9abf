/*
 * Shows four quick-panel app drawer settings (drawer on/off, background colour, label on/off,
 * label colour) and stores user edits through Settings. onCreatePreferences finds the preferences
 * and starts a loader over the stored settings created with the quick_panel_ prefix. When the
 * cursor arrives, onLoadFinished fills each control from the stored value or a default, and only
 * then attaches the change listener. After that, onPreferenceChange writes each edit back under
 * its stored key. The loader is destroyed after its first result, so the stored values fill the
 * controls once.
 */
package com.syvonor.ivy.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.ivy.preference.CustomSwitchPreference;

/**
 * This class displays the application drawer settings under the quick panel in the settings.
 */

public class AppDrawerSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Preference keys in the XML screen; they differ from the storage keys, which all carry the
     * quick_panel_app_drawer_ prefix.
     */
    private static final String DRAWER = "app_drawer";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String TEXT_ENABLED = "text_enabled";
    private static final String TEXT_COLOR = "text_color";

    private CustomSwitchPreference mDrawerEnabled;
    private ColorPickerPreference mBackgroundColor;
    private CustomSwitchPreference mTextEnabled;
    private ColorPickerPreference mTextColor;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.app_drawer_settings);

        mDrawerEnabled = findPreference(DRAWER);
        mBackgroundColor = findPreference(BACKGROUND_COLOR);
        mTextEnabled = findPreference(TEXT_ENABLED);
        mTextColor = findPreference(TEXT_COLOR);
        // The same id is used again in onLoadFinished through loader.getId() when the loader is
        // destroyed.
        getLoaderManager().initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch casts newValue to the type the control emits: Boolean for the switches,
        // Integer for the colour pickers.
        if (preference == mDrawerEnabled) {
            Settings.setBoolean(getActivity(), "quick_panel_app_drawer_enabled", (boolean)newValue);
        } else if (preference == mBackgroundColor) {
            Settings.setInt(getActivity(), "quick_panel_app_drawer_background_color", (int)newValue);
        } else if (preference == mTextEnabled) {
            Settings.setBoolean(getActivity(), "quick_panel_app_drawer_text_enabled", (boolean)newValue);
        } else if (preference == mTextColor) {
           Settings.setInt(getActivity(), "quick_panel_app_drawer_text_color", (int)newValue);
        } else {
            // Returning false for an unrecognised preference rejects the change, so its displayed
            // state stays as it was.
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new LikeKeyCursorLoader(getActivity(), "quick_panel_");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor can arrive after the fragment is detached, and the Settings helpers below
        // need the activity.
        if (getActivity() == null) {
            return;
        }

        // Convert the cursor to a content values object
        ContentValues values = Settings.cursorToContentValues(data);

        if (values.containsKey("quick_panel_app_drawer_enabled")) {
            // Missing keys fall back to defaults: drawer enabled, white background, labels
            // enabled, black label text.
            mDrawerEnabled.setChecked(values.getAsBoolean("quick_panel_app_drawer_enabled"));
        } else {
            mDrawerEnabled.setChecked(true);
        }
        // The listener is attached only after the stored value is shown, so edits made before the
        // load finishes are not written back.
        mDrawerEnabled.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_app_drawer_background_color")) {
            mBackgroundColor.setValue(values.getAsInteger("quick_panel_app_drawer_background_color"));
        } else {
            mBackgroundColor.setValue(Color.WHITE);
        }
        mBackgroundColor.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_app_drawer_text_enabled")) {
            mTextEnabled.setChecked(values.getAsBoolean("quick_panel_app_drawer_text_enabled"));
        } else {
            mTextEnabled.setChecked(true);
        }
        mTextEnabled.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_app_drawer_text_color")) {
            mTextColor.setValue(values.getAsInteger("quick_panel_app_drawer_text_color"));
        } else {
            mTextColor.setValue(Color.BLACK);
        }
        mTextColor.setOnPreferenceChangeListener(this);

        // Only destroy the loader while attached to an activity
        if (getActivity() != null) {
            // Destroying the loader after one delivery stops it from reloading and overwriting
            // controls the user has already changed.
            getLoaderManager().destroyLoader(loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
