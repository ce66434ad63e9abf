/*
 * Shows and edits the quick panel settings. On creation it inflates the preference screen, looks
 * up four preferences by key and starts a cursor loader over stored entries whose keys begin with
 * quick_panel_. When the load finishes, each preference is filled from its stored value or a
 * default, gets this fragment as its change listener, and the loader is destroyed. Later edits go
 * through onPreferenceChange, which writes each value to Settings under a quick_panel_ key.
 * Toggling the enable switch also switches the shortcut component, calls
 * IvyService.startIvyService and adds or removes a dynamic launcher shortcut.
 */
package com.syvonor.ivy.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvonor.ivy.IvyService;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.ivy.preference.CustomSwitchPreference;
import com.syvonor.ivy.shortcuts.QuickPanelShortcut;
import com.syvonor.ivy.utils.BitmapTextController;

import java.util.Arrays;

public class PanelSettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These are the preference keys in panel_settings, used only with findPreference; the values
     * are stored under the separate quick_panel_ keys.
     */
    private static final String ENABLED = "enabled";
    private static final String SETTINGS = "settings_fab";
    private static final String WIDGETS = "widgets_fab";
    private static final String BACKGROUND_COLOR = "background_color";
    private CustomSwitchPreference mEnable;
    private CustomSwitchPreference mSettings;
    private CustomSwitchPreference mWidgets;
    private ColorPickerPreference mBackgroundColor;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.panel_settings);

        mEnable = findPreference(ENABLED);
        mSettings = findPreference(SETTINGS);
        mWidgets = findPreference(WIDGETS);
        mBackgroundColor = findPreference(BACKGROUND_COLOR);

        // The id is read back through loader.getId() in onLoadFinished to destroy the loader.
        // Change listeners are attached only there, so a control changed before the load finishes
        // is not written to Settings.
        getLoaderManager().initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns true for each of the four known preferences so the framework applies the new
        // value, and false for any other preference so the change is rejected.
        if (preference == mEnable) {
            boolean enabled = (boolean) newValue;
            // Component state, summary and the stored flag change together, and
            // IvyService.startIvyService is called only after the flag has been written.
            BitmapTextController.setComponentState(getActivity(), QuickPanelShortcut.class, enabled);
            mEnable.setSummary(enabled ? R.string.quick_panel_enabled : R.string.quick_panel_disabled);
            Settings.setBoolean(getActivity(), "quick_panel_enabled", enabled);
            IvyService.startIvyService(getActivity());
            // ShortcutManager exists only from API 25 (N_MR1), so on older devices only the
            // component and the setting change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
                if (enabled) {
                    Intent shortcutIntent = new Intent(getActivity(), QuickPanelShortcut.class);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    // The remove branch uses the same id, QuickPanelShortcut, so the two strings
                    // must stay identical. Adding again with an existing id updates that shortcut
                    // rather than creating a second one.
                    ShortcutInfo shortcut = new ShortcutInfo.Builder(getActivity(), "QuickPanelShortcut")
                            .setShortLabel(getString(R.string.quick_panel))
                            .setLongLabel(getString(R.string.open_quick_panel))
                            .setIcon(Icon.createWithResource(getActivity(), R.drawable.ic_launcher))
                            .setIntent(shortcutIntent)
                            .setRank(2)
                            .build();
                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
                } else {
                    shortcutManager.removeDynamicShortcuts(Arrays.asList("QuickPanelShortcut"));
                }
            }
        } else if (preference == mSettings) {
            Settings.setBoolean(getActivity(), "quick_panel_settings_fab_enabled", (boolean) newValue);
        } else if (preference == mWidgets) {
            Settings.setBoolean(getActivity(), "quick_panel_widgets_fab_enabled", (boolean) newValue);
        } else if (preference == mBackgroundColor) {
            Settings.setInt(getActivity(), "quick_panel_background_color", (int) newValue);
        } else {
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
        if (getActivity() == null) return;
        ContentValues values = Settings.cursorToContentValues(data);
        // A key with no stored value leaves the switch on, and the two fab switches below use the
        // same default.
        if (values.containsKey("quick_panel_enabled")) {
            mEnable.setChecked(values.getAsBoolean("quick_panel_enabled"));
        } else {
            mEnable.setChecked(true);
        }
        mEnable.setSummary(mEnable.isChecked() ? R.string.quick_panel_enabled : R.string.quick_panel_disabled);
        mEnable.setOnPreferenceChangeListener(this);
        if (values.containsKey("quick_panel_settings_fab_enabled")) {
            mSettings.setChecked(values.getAsBoolean("quick_panel_settings_fab_enabled"));
        } else {
            mSettings.setChecked(true);
        }
        mSettings.setOnPreferenceChangeListener(this);
        if (values.containsKey("quick_panel_widgets_fab_enabled")) {
            mWidgets.setChecked(values.getAsBoolean("quick_panel_widgets_fab_enabled"));
        } else {
            mWidgets.setChecked(true);
        }
        mWidgets.setOnPreferenceChangeListener(this);
        if (values.containsKey("quick_panel_background_color")) {
            mBackgroundColor.setValue(values.getAsInteger("quick_panel_background_color"));
        } else {
            // With no stored colour, the picker shows the black_transparent resource resolved
            // against the activity theme.
            mBackgroundColor.setValue(ResourcesCompat.getColor(
                    getActivity().getResources(), R.color.black_transparent, getActivity().getTheme()));
        }
        mBackgroundColor.setOnPreferenceChangeListener(this);
        // Destroying the loader after this single read means the fields are filled once each time
        // the screen is created.
        if (getActivity() != null) {
            getLoaderManager().destroyLoader(loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
