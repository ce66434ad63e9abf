/*
 * Provides the quick panel settings screen, centred on an icon pack choice. onResume rebuilds the
 * list choices from the installed icon packs, with "none" always first. It then restarts a
 * one-shot cursor loader that reads the "quick_panel_" settings, applies the stored pack to the
 * preference and destroys itself. Picking a pack clears the image cache, stores the package name
 * (null for none) and refreshes the title and icon through updateIconPack, which depends on the
 * maps that onResume fills.
 */
package com.syvonor.ivy.fragments.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.ImageViewTask;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.utils.AnalyticsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppRibbonSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ICON_PACK = "icon_pack";
    /**
     * Maps each available icon pack package name to its display label. It is rebuilt on every
     * resume.
     */
    private HashMap<String, String> mIconPacks;
    private List<String> mIconPackValues;
    private ListPreference mIconPack;

    protected String[] getSettings () {
        return Settings.QUICK_PANEL;
    }

    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_ribbon_settings);
        mIconPack = findPreference(ICON_PACK);
        mIconPack.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Entries and values are parallel lists with "none" at index 0. The HashMap's values() and
        // keySet() iterate in the same order, so label i stays paired with package i.
        mIconPacks = IconPackManager.getAvailableIconPacks(getActivity());
        List<String> entries = new ArrayList<>();
        entries.add(getString(R.string.none));
        mIconPackValues = new ArrayList<>();
        mIconPackValues.add("none");
        entries.addAll(mIconPacks.values());
        mIconPackValues.addAll(mIconPacks.keySet());
        mIconPack.setEntries(entries.toArray(new String[entries.size()]));
        mIconPack.setEntryValues(mIconPackValues.toArray(new String[mIconPackValues.size()]));
        // restartLoader, rather than initLoader, makes every resume reread the stored package,
        // even if a loader with this id is still retained.
        getLoaderManager().restartLoader(3948, null, this);
    }

    @Override
    public boolean onPreferenceChange (Preference preference, Object newValue) {
        if (preference == mIconPack) {
            String pkgName = (String) newValue;
            ImageViewTask.clearCache();
            // Choosing "none" stores null, so later reads see no pack. updateIconPack also
            // receives null for that choice and resets the preference.
            if (TextUtils.equals(pkgName, "none")) {
                Settings.setString(getActivity(), "quick_panel_icon_pack_package_name", null);
            } else {
                Settings.setString(getActivity(), "quick_panel_icon_pack_package_name", pkgName);
            }
            updateIconPack(TextUtils.equals(pkgName, "none") ? null : pkgName);
            return true;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        return new LikeKeyCursorLoader(getActivity(), getLikeKey());
    }

    protected String getLikeKey() {
        return "quick_panel_";
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data) {
        // The callback can arrive after the fragment has detached, when getString and the package
        // manager are unavailable.
        if (getActivity() == null) {
            return;
        }
        ContentValues values = Settings.cursorToContentValues(data);
        String pkgName = values.getAsString("quick_panel_icon_pack_package_name");
        updateIconPack(pkgName);
        // The loader is destroyed after its single read, so it does not deliver again when the
        // settings change while the screen is open.
        getLoaderManager().destroyLoader(loader.getId());
    }

    private void updateIconPack (@Nullable String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            String name = mIconPacks.get(pkgName);
            // A stored package that is no longer listed, for example one that was uninstalled,
            // falls back to index 0 ("none"). The icon lookup then throws because the package is
            // missing; that clears the icon and reports the exception. The title likewise falls
            // back to "none" when no label is found.
            int index = mIconPackValues.indexOf(pkgName);
            mIconPack.setValueIndex(index >= 0 ? index : 0);
            try {
                mIconPack.setIcon(getContext().getPackageManager().getApplicationIcon(pkgName));
            } catch (Exception e) {
                mIconPack.setIcon(null);
                AnalyticsController.sendException(e);
            }
            mIconPack.setTitle(TextUtils.isEmpty(name) ? getString(R.string.none) : name);
        } else {
            mIconPack.setValueIndex(0);
            mIconPack.setIcon(null);
            mIconPack.setTitle(getString(R.string.none));
        }
    }

    @Override
    public void onLoaderReset (Loader<Cursor> loader) {

    }
}
