/*
 * Preference screen for the quick panel clock: an on/off switch and a text colour picker, both
 * stored through Settings under entries of the QUICK_PANEL key array. onCreate inflates the
 * preferences and starts a LikeKeyCursorLoader with the prefix "quick_panel_". onLoadFinished
 * copies the stored values, or defaults, into the two widgets, attaches the change listener and
 * then destroys the loader, so it is a one-shot read. After that, each user edit is written
 * straight back to Settings from onPreferenceChange.
 */
package com.syvonor.ivy.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.ivy.preference.CustomSwitchPreference;
import com.syvonor.preference.PreferenceFragment;

import java.lang.reflect.Field;

public class ClockSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ENABLED = "enabled";
    private static final String TEXT_COLOR = "text_color";

    private CustomSwitchPreference mEnable;
    private ColorPickerPreference mTextColor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.clock_settings);

        mEnable = (CustomSwitchPreference) findPreference(ENABLED);
        mTextColor = (ColorPickerPreference) findPreference(TEXT_COLOR);

        // Listeners are only attached in onLoadFinished, so edits made before the first load
        // finishes are not saved.
        getLoaderManager().initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
        // Returning true lets the preference keep the new value; false is returned for any
        // preference other than these two.
        boolean doReturn = false;
        if(preference == mEnable) {
            // The switch passes its new state as a Boolean, and its own checked state changes only
            // after this returns true, so the summary is set from the value here.
            final boolean value = (boolean) o;
            mEnable.setSummary(value ? R.string.clock_enabled : R.string.clock_disabled);
            Settings.setBoolean(getActivity(), Settings.QUICK_PANEL[10], value);

            doReturn = true;
        } else if(preference == mTextColor) {
            // The colour picker must pass an Integer; any other type throws ClassCastException.
            Settings.setInt(getActivity(), Settings.QUICK_PANEL[11], (int) o);

            doReturn = true;
        }

        return doReturn;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the support Fragment's private child manager field by reflection; if no field has
        // that name, the lookup throws and the detach fails with a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new LikeKeyCursorLoader(getActivity(), "quick_panel_");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        final ContentValues values = Settings.cursorToContentValues(cursor);

        // A missing key means nothing was stored yet, and the clock then defaults to enabled.
        if(values.containsKey(Settings.QUICK_PANEL[10])) {
            mEnable.setChecked(values.getAsBoolean(Settings.QUICK_PANEL[10]));
        } else {
            mEnable.setChecked(true);
        }
        mEnable.setSummary(mEnable.isChecked() ? R.string.clock_enabled : R.string.clock_disabled);
        mEnable.setOnPreferenceChangeListener(this);

        if(values.containsKey(Settings.QUICK_PANEL[11])) {
            mTextColor.setValue(values.getAsInteger(Settings.QUICK_PANEL[11]));
        } else {
            // Default colour is opaque white (all ARGB bits set).
            mTextColor.setValue(0xFFFFFFFF);
        }
        mTextColor.setOnPreferenceChangeListener(this);

        // Destroying the loader after its first result means later changes in the store are not
        // pushed back into the widgets while this fragment lives.
        getLoaderManager().destroyLoader(cursorLoader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // no op
    }
}
