/*
 * Preference screen holding a single scroll speed list. `onCreate` inflates the preferences and
 * starts a `LikeKeyCursorLoader` over keys starting with `quick_panel_`. The first result selects
 * the stored speed, defaulting to 3 when the key is absent, and sets the matching label as the
 * summary. Only then is the change listener attached and the loader destroyed, so the stored value
 * is read once. Later changes write the new integer back through `Settings` and refresh the
 * summary.
 */
package com.syvonor.ivy.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.preference.PreferenceFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

public class RssSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String SCROLL_SPEED = "scroll_speed";

    private ListPreference mScrollSpeed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.rss_settings);

        mScrollSpeed = (ListPreference) findPreference(SCROLL_SPEED);

        getLoaderManager().initLoader(3745, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        boolean handled = false;

        if (preference == mScrollSpeed) {
            String value = (String) o;
            // The values and entries arrays are used as parallel lists: a value found at index 2
            // in `scroll_speed_values` gets the label at index 2 in `scroll_speed_entries`.
            int index = Arrays.asList(
                    getActivity().getResources().getStringArray(R.array.scroll_speed_values)).indexOf(value);
            Settings.setInt(getActivity(), Settings.QUICK_PANEL[13], Integer.parseInt(value));
            mScrollSpeed.setValueIndex(index);
            mScrollSpeed.setSummary(
                    getActivity().getResources().getStringArray(R.array.scroll_speed_entries)[index]
            );
            // Returning true lets the preference accept the new value as well.
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;

        // Always false, so any click falls through to default handling.
        return handled;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to null the support Fragment's private child manager after detach,
            // so the fragment no longer holds the one it used before; a missing or inaccessible
            // field becomes a `RuntimeException`.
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
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ContentValues values = Settings.cursorToContentValues(cursor);
        // 3 is used when no stored speed exists, and it must appear in `scroll_speed_values` to be
        // selected.
        int scroll = 3;
        if(values.containsKey(Settings.QUICK_PANEL[13]))
            scroll = values.getAsInteger(Settings.QUICK_PANEL[13]);

        int index = Arrays.asList(
                getActivity().getResources().getStringArray(R.array.scroll_speed_values)).indexOf(String.valueOf(scroll));
        mScrollSpeed.setValueIndex(index);
        mScrollSpeed.setSummary(
                getActivity().getResources().getStringArray(R.array.scroll_speed_entries)[index]
        );
        // The listener is attached only after the stored value is shown, so the initial
        // `setValueIndex` is not treated as a user change.
        mScrollSpeed.setOnPreferenceChangeListener(this);
        // The loader is destroyed after its first result, so later database changes do not reset
        // the list.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
