/*
 * Shows the top-level settings menu, where each row opens one settings screen and its summary
 * shows whether that feature is on or which side it sits on. onCreatePreferences inflates the
 * rows, registers this fragment as their click listener and starts a loader over the
 * SettingsProvider table. onLoadFinished turns the cursor into ContentValues, writes each summary
 * from a stored value or a default, and destroys the loader so the read happens once. Clicks are
 * passed to the host through IvyActivityCallbacks, which is captured in onAttach and also sets the
 * title on resume.
 */
package com.syvonor.ivy.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.utils.FragmentHelper;

/**
 * Handles clicks only and registers no change listener, since its rows are navigation entries
 * whose summaries are text written by onLoadFinished.
 */
public class MainSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These keys only identify rows in R.xml.main_settings and are separate from the stored
     * setting keys read in onLoadFinished.
     */
    private static final String QUICK_PANEL = "quick_panel";
    private static final String APP_DRAWER_SETTINGS = "app_drawer_settings";
    private static final String RIBBON = "ribbon";
    private static final String HANDLE = "handle";
    private static final String APPS = "apps";
    private static final String PEOPLE = "people";
    private static final String CLOCK = "clock";
    private static final String WIDGETS = "widgets";
    private static final String SETTINGS = "app_settings";
    private static final String RSS = "rss";
    private static final String HELP = "help";

    /**
     * Host activity, null unless it implements IvyActivityCallbacks; while it is null, clicks and
     * the title update do nothing.
     */
    private IvyActivityCallbacks mCallbacks;

    private Preference mQuickPanel;
    private Preference mAppDrawerSettings;
    private Preference mHandle;
    private Preference mRibbon;
    private Preference mClock;
    private Preference mWidgets;
    private Preference mSettings;
    private Preference mApps;
    private Preference mPeople;
    private Preference mRss;
    private Preference mHelp;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.main_settings);

        // Each lookup is dereferenced at once, so every key must exist in R.xml.main_settings.
        mQuickPanel = findPreference(QUICK_PANEL);
        mQuickPanel.setOnPreferenceClickListener(this);

        mAppDrawerSettings = findPreference(APP_DRAWER_SETTINGS);
        mAppDrawerSettings.setOnPreferenceClickListener(this);

        mRibbon = findPreference(RIBBON);
        mRibbon.setOnPreferenceClickListener(this);

        mApps = findPreference(APPS);
        mApps.setOnPreferenceClickListener(this);

        mPeople = findPreference(PEOPLE);
        mPeople.setOnPreferenceClickListener(this);

        mClock = findPreference(CLOCK);
        mClock.setOnPreferenceClickListener(this);

        mHandle = findPreference(HANDLE);
        mHandle.setOnPreferenceClickListener(this);

        mWidgets = findPreference(WIDGETS);
        mWidgets.setOnPreferenceClickListener(this);

        mSettings = findPreference(SETTINGS);
        mSettings.setOnPreferenceClickListener(this);

        mRss = findPreference(RSS);
        mRss.setOnPreferenceClickListener(this);

        mHelp = findPreference(HELP);
        mHelp.setOnPreferenceClickListener(this);

        // The loader id only needs to be unique within this fragment; the same id is read back
        // through loader.getId() for destroyLoader.
        getLoaderManager().initLoader(3745, null, this);
    }

    /**
     * Each row passes its screen's FragmentHelper id to FragmentHelper.getFragmentResForId. Clicks
     * are consumed even when no host callbacks are attached, so nothing happens then.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mQuickPanel) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.QUICK_PANEL_SETTINGS));
            }
            return true;
        } else if (preference == mAppDrawerSettings) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.APP_DRAWER_SETTINGS));
            }
            return true;
        } else if (preference == mHandle) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.HANDLE_SETTINGS));
            }
            return true;
        } else if (preference == mRibbon) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.RIBBON_SETTINGS));
            }
            return true;
        } else if (preference == mClock) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.CLOCK_SETTINGS));
            }
            return true;
        } else if (preference == mRss) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.RSS_SETTINGS));
            }
            return true;
        } else if (preference == mWidgets) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.WIDGETS_SETTINGS));
            }
            return true;
        } else if (preference == mSettings) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.IVY_SETTINGS));
            }
            return true;
        } else if (preference == mApps) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.APP_SETTINGS));
            }
            return true;
        } else if (preference == mPeople) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.PEOPLE_SETTINGS));
            }
            return true;
        } else if (preference == mHelp) {
            if (mCallbacks != null) {
                mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(FragmentHelper.HELP_SETTINGS));
            }
            return true;
        }

        // Any other preference is left to default click handling.
        return false;
    }

    /**
     * Both attach overloads set mCallbacks the same way, whichever one the framework calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallbacks != null) {
            // Sets the title back to the app name each time this menu resumes, since sub-screens
            // such as HandleSettings set their own title.
            mCallbacks.setTitle(R.string.app_name);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries SETTINGS_URI with no projection, selection or sort order, unlike the prefix
        // loader in HandleSettings. The keys read below include widget_enabled, which lacks the
        // quick_panel_ prefix.
        return new CursorLoader(getActivity(), SettingsProvider.SETTINGS_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A result that arrives after detach is ignored, because the getString calls and resources
        // below need an attached activity.
        if (getActivity() == null) {
            return;
        }

        ContentValues values = Settings.cursorToContentValues(cursor);

        // Each feature row shows enabled or disabled from its boolean key. When the key is absent,
        // the default differs by row: quick panel, app drawer, clock and apps show enabled, while
        // widgets, people and RSS show disabled.
        if (values.containsKey("quick_panel_enabled")) {
            mQuickPanel.setSummary(values.getAsBoolean("quick_panel_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mQuickPanel.setSummary(R.string.enabled);
        }

        if (values.containsKey("quick_panel_app_drawer_enabled")) {
            mAppDrawerSettings.setSummary(values.getAsBoolean("quick_panel_app_drawer_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mAppDrawerSettings.setSummary(R.string.enabled);
        }

        if (values.containsKey("quick_panel_clock_enabled")) {
            mClock.setSummary(values.getAsBoolean("quick_panel_clock_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mClock.setSummary(R.string.enabled);
        }

        if (values.containsKey("widget_enabled")) {
            mWidgets.setSummary(values.getAsBoolean("widget_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mWidgets.setSummary(R.string.disabled);
        }

        if (values.containsKey("quick_panel_apps_ribbon_enabled")) {
            mApps.setSummary(values.getAsBoolean("quick_panel_apps_ribbon_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mApps.setSummary(R.string.enabled);
        }

        if (values.containsKey("quick_panel_people_ribbon_enabled")) {
            mPeople.setSummary(values.getAsBoolean("quick_panel_people_ribbon_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mPeople.setSummary(R.string.disabled);
        }

        // The ribbon side is stored as a string compared to "right", so any other value, such as
        // "left", shows the left label. The handle side below is a boolean where true means right,
        // the same encoding HandleSettings writes.
        if (values.containsKey("quick_panel_gravity")) {
            mRibbon.setSummary(getString(R.string.ribbon_position_text,
                    getString(TextUtils.equals(values.getAsString("quick_panel_gravity"),
                            "right") ? R.string.right : R.string.left)));
        } else {
            // With no stored value the right side is shown; the same holds for the handle row
            // below.
            mRibbon.setSummary(getString(R.string.ribbon_position_text,
                    getString(R.string.right)));
        }

        if (values.containsKey("quick_panel_handle_position")) {
            mHandle.setSummary(getString(R.string.handle_position_text,
                    getString(values.getAsBoolean("quick_panel_handle_position") ? R.string.right : R.string.left)));
        } else {
            mHandle.setSummary(getString(R.string.handle_position_text,
                    getString(R.string.right)));
        }

        if (values.containsKey("quick_panel_rss_enabled")) {
            mRss.setSummary(values.getAsBoolean("quick_panel_rss_enabled") ? R.string.enabled : R.string.disabled);
        } else {
            mRss.setSummary(R.string.disabled);
        }

        // One-time read: later setting changes do not refresh these summaries until
        // onCreatePreferences starts the loader again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Nothing to release, since the cursor is only read inside onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
