/*
 * Builds Ivy's main settings screen: start on boot, night mode, analytics opt-out, donation and
 * privacy policy links, and build version summaries. Switch values are read from Settings when the
 * screen is created. The night-mode value arrives through an asynchronous callback.
 * onPreferenceChange writes each edit back, and a night-mode change also recreates the activity so
 * the new theme applies. Link preferences open in a Custom Tab through the static launchUrl. The
 * host activity is kept as IvyActivityCallbacks when it implements that interface, and it is used
 * to set the screen title on resume.
 */
package com.syvonor.ivy.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.utils.AnalyticsController;

import java.util.Arrays;

/**
 * This class displays the settings for Ivy.
 */

public class AppSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final String PAYPAL = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=DONATION_ACCOUNT_ID&lc=US&item_name=Example%20Developer&item_number=Ivy&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";
    public static final String PRIVACY_POLICY_URL = "https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID/edit?usp=sharing";
    /**
     * These public constants are preference keys in the XML screen; the storage keys used with
     * Settings are separate literals, such as analytics_opt_out for OPT_OUT.
     */
    public static final String ON_BOOT = "on_boot";
    public static final String NIGHT_MODE = "night_mode";
    public static final String OPT_OUT = "opt_out";
    public static final String DONATE = "donate";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String VERSION_CODE = "version_code";
    public static final String VERSION_NAME = "version_name";
    private IvyActivityCallbacks mCallbacks;
    private SwitchPreference mOnBoot;
    private ListPreference mNightMode;
    private Preference mPrivacyPolicy;
    private SwitchPreference mOptOut;
    private Preference mDonatePayPal;
    /**
     * The order here must match R.array.night_mode_entries, because an index found in this array
     * also picks the summary text from that one: MODE_NIGHT_NO at index 1 selects entry 1.
     */
    private final String[] mNightModeValues = {String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
            String.valueOf(AppCompatDelegate.MODE_NIGHT_NO), String.valueOf(AppCompatDelegate.MODE_NIGHT_YES)};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.ivy_settings);

        mOnBoot = findPreference(ON_BOOT);
        // Defaults to true when nothing is stored; opt-out defaults to false.
        mOnBoot.setChecked(Settings.getBoolean(getActivity(), "on_boot", true));
        mOnBoot.setOnPreferenceChangeListener(this);

        mOptOut = findPreference(OPT_OUT);
        mOptOut.setChecked(Settings.getBoolean(getActivity(), "analytics_opt_out", false));
        mOptOut.setOnPreferenceChangeListener(this);

        mDonatePayPal = findPreference(DONATE);
        mDonatePayPal.setOnPreferenceClickListener(this);
        mPrivacyPolicy = findPreference(PRIVACY_POLICY);
        mPrivacyPolicy.setOnPreferenceClickListener(this);

        findPreference(VERSION_CODE).setSummary(String.valueOf(29));
        findPreference(VERSION_NAME).setSummary("1.1.29");

        mNightMode = findPreference(NIGHT_MODE);
        // Entry values are set from code so each list value is the string form of an
        // AppCompatDelegate mode constant, which onPreferenceChange parses back with
        // Integer.parseInt.
        mNightMode.setEntryValues(mNightModeValues);
        // The stored value arrives through a callback and defaults to following the system. The
        // change listener is attached only once that value is displayed.
        Settings.getInt(getActivity(), "night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, new Settings.ResultHandlerCallback<Integer>() {
            @Override
            public void onResult(Integer nightMode) {
                // indexOf yields -1 for a value outside the three modes, so the index and summary
                // lookups that follow require the stored value to be one of them.
                int position = Arrays.asList(mNightModeValues).indexOf(String.valueOf(nightMode));
                mNightMode.setValueIndex(position);
                mNightMode.setSummary(getActivity().getResources().getStringArray(R.array.night_mode_entries)[position]);
                mNightMode.setOnPreferenceChangeListener(AppSettings.this);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mOnBoot) {
            Settings.setBoolean(getActivity(), "on_boot", (boolean) newValue);
        } else if (preference == mNightMode) {
            // ListPreference hands over the selected entry value as a String, such as the string
            // form of MODE_NIGHT_YES.
            String value = (String)newValue;
            int position = Arrays.asList(mNightModeValues).indexOf(value);
            mNightMode.setValueIndex(position);
            mNightMode.setSummary(getActivity().getResources().getStringArray(R.array.night_mode_entries)[position]);
            mNightMode.setOnPreferenceChangeListener(this);
            Settings.setInt(getActivity(), "night_mode", Integer.parseInt(value));
            // Recreating the activity makes it start again under the newly stored night mode.
            getActivity().recreate();
        } else if (preference == mOptOut) {
            boolean optOut = (boolean)newValue;
            Settings.setBoolean(getActivity(), "analytics_opt_out", optOut);
            // Besides persisting the choice, the new flag is passed to AnalyticsController, so the
            // new opt-out state is applied at once.
            AnalyticsController.resetOptOut(optOut);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Both attach overloads store the host only if it implements IvyActivityCallbacks; otherwise
     * mCallbacks stays null and onResume skips setting the title.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

    /**
     * Older platforms call only this deprecated Activity overload, so it repeats the same check.
     */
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
            mCallbacks.setTitle(R.string.settings);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mDonatePayPal) {
            Uri uri = Uri.parse(PAYPAL);
            launchUrl(getActivity(), uri);
        } else if (preference == mPrivacyPolicy) {
            Uri uri = Uri.parse(PRIVACY_POLICY_URL);
            launchUrl(getActivity(), uri);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the URI in a Chrome Custom Tab whose toolbar takes the ivy_green colour resolved
     * against the activity's theme; other screens can call it because it is static.
     */
    public static void launchUrl(@NonNull Activity activity, @NonNull Uri uri) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent
                .Builder();
        builder.setToolbarColor(ResourcesCompat.getColor(activity.getResources(), R.color.ivy_green, activity.getTheme()));
        final CustomTabsIntent tab = builder.build();
        tab.launchUrl(activity, uri);
    }
}
