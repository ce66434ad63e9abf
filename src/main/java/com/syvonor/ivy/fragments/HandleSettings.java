/*
 * Builds the handle settings screen, which shows and saves how the quick panel handle looks and
 * behaves. onCreatePreferences inflates the rows and starts a one-shot loader. onLoadFinished
 * fills each handle control from its stored quick_panel_ value or a default, registers this
 * fragment as change listener, and then destroys the loader. onPreferenceChange writes each edit
 * back through Settings under its own key. The accessibility switch is not stored here: onResume
 * derives it from the system's enabled-service list, and clicking it opens the system
 * accessibility settings.
 */
package com.syvonor.ivy.fragments;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.IvyService;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.ivy.utils.StartActivityUtils;

import java.util.Arrays;
import java.util.List;

/**
 * One object serves as both click and change listener. Callbacks are routed by comparing the
 * incoming preference to the cached fields by identity.
 */
public class HandleSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor>, Preference.OnPreferenceClickListener {

    /**
     * These keys only look up rows in R.xml.handle_settings; the values themselves are stored in
     * Settings under separate quick_panel_ keys.
     */
    private static final String ENABLE_HANDLE_COLOR = "handle_color_enabled";
    private static final String HANDLE_COLOR = "handle_color";
    private static final String HANDLE_HIDE_LANDSCAPE = "handle_hide_landscape";
    private static final String HANDLE_HIDE_FULLSCREEN = "handle_hide_fullscreen";
    private static final String HANDLE_POSITION = "handle_position";
    private static final String HEIGHT = "handle_height";
    private static final String WIDTH = "handle_width";
    private static final String HANDLE_TRANSPARENCY = "handle_transparency";
    private static final String VIBRATE = "handle_vibrate";
    private static final String ACCESSIBILITY = "accessibility";
    private static final String NOTIFICATION = "notification";

    /**
     * Host activity, set in onAttach when it implements IvyActivityCallbacks; while it stays null,
     * onResume leaves the title unchanged.
     */
    private IvyActivityCallbacks mCallbacks;

    private ColorPickerPreference mHandleColor;
    private SwitchPreference mEnableHandleColor;
    private SwitchPreference mVibrate;
    private SwitchPreference mHideInLandscape;
    private SwitchPreference mHideInFullscreen;
    private SeekBarPreference mHeight;
    private SeekBarPreference mWidth;
    private SeekBarPreference mTransparency;
    private ListPreference mHandlePosition;
    private SwitchPreference mAccessibility;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.handle_settings);

        // Each lookup is used later without a null check, so every key must exist in
        // R.xml.handle_settings.
        mEnableHandleColor = findPreference(ENABLE_HANDLE_COLOR);
        mHandleColor = findPreference(HANDLE_COLOR);
        mVibrate = findPreference(VIBRATE);
        mHideInLandscape = findPreference(HANDLE_HIDE_LANDSCAPE);
        mHideInFullscreen = findPreference(HANDLE_HIDE_FULLSCREEN);
        mHeight = findPreference(HEIGHT);
        mWidth = findPreference(WIDTH);
        mTransparency = findPreference(HANDLE_TRANSPARENCY);
        mHandlePosition = findPreference(HANDLE_POSITION);
        mAccessibility = findPreference(ACCESSIBILITY);
        // Only the accessibility row gets a listener here. The change listeners of the other rows
        // are attached in onLoadFinished after their values are filled in, so an edit made before
        // the load completes is not written to Settings.
        mAccessibility.setOnPreferenceClickListener(this);

        // The id only has to match the one destroyLoader receives in onLoadFinished, which reads
        // it back from loader.getId().
        getLoaderManager().initLoader(2936, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallbacks != null) {
            mCallbacks.setTitle(R.string.handle);
        }

        // Recomputed on every resume so the switch follows changes the user made in the system
        // accessibility screen opened from this row.
        mAccessibility.setChecked(isAccessibilitySettingsOn());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

    /**
     * Both attach overloads set mCallbacks the same way, whichever one the framework calls.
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
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mAccessibility) {
            // NEW_TASK is added, and the start goes through StartActivityUtils with
            // R.string.settings_not_found for the case where the system screen cannot be opened.
            final Intent accessibilityIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StartActivityUtils.startActivitySafely(getActivity(), accessibilityIntent, R.string.settings_not_found);
            // Returning true marks the click as handled.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch maps one row to its Settings key. The cast of newValue must match the row
        // type: Boolean for switches, Integer for the color picker and seek bars, String for the
        // position list.
        if (preference == mVibrate) {
            Settings.setBoolean(getActivity(), "quick_panel_handle_vib", (boolean) newValue);
            return true;
        } else if (preference == mEnableHandleColor) {
            Settings.setBoolean(getActivity(), "quick_panel_handle_color_enabled", (boolean) newValue);
            return true;
        } else if (preference == mHandleColor) {
            Settings.setInt(getActivity(), "quick_panel_handle_color", (int) newValue);
            return true;
        } else if (preference == mHideInLandscape) {
            Settings.setBoolean(getActivity(), "quick_panel_handle_hide_landscape", (boolean) newValue);
            return true;
        } else if (preference == mHideInFullscreen) {
            Settings.setBoolean(getActivity(), "quick_panel_handle_hide_fullscreen", (boolean) newValue);
            return true;
        } else if (preference == mHandlePosition) {
            // The chosen entry value is saved as a boolean that is true only for "right", so
            // choosing "left" stores false. The summary is taken from position_entries at the same
            // index, so that array must be ordered like position_value.
            final String position = (String) newValue;
            final List<String> positionValue = Arrays.asList(getActivity().getResources()
                    .getStringArray(R.array.position_value));
            final int positionIndex = positionValue.indexOf(position);

            final String value = positionValue.get(positionIndex);

            Settings.setBoolean(getActivity(), "quick_panel_handle_position",
                    (TextUtils.equals(value, "right")));
            mHandlePosition.setValueIndex(positionIndex);
            mHandlePosition.setSummary(getActivity().getResources()
                    .getStringArray(R.array.position_entries)[positionIndex]);
            return true;
        } else if (preference == mHeight) {
            // The seek-bar branches fall through to return false, so the framework does not apply
            // the change itself; that is why each value is set explicitly with setValue after it
            // is saved.
            int height = (Integer) newValue;
            Settings.setInt(getActivity(), "quick_panel_handle_height", height);
            mHeight.setValue(height);
        } else if (preference == mWidth) {
            int width = (Integer) newValue;
            Settings.setInt(getActivity(), "quick_panel_handle_width", width);
            mWidth.setValue(width);
        } else if (preference == mTransparency) {
            int transparency = (Integer) newValue;
            Settings.setInt(getActivity(), "quick_panel_transparency", transparency);
            mTransparency.setValue(transparency);
        }

        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Built with the prefix "quick_panel_", which every key read in onLoadFinished begins
        // with.
        return new LikeKeyCursorLoader(getActivity(), "quick_panel_");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The load can finish after the fragment has been detached. Without an activity, the
        // resources and system services used below cannot be reached, so nothing is filled in.
        if (getActivity() == null) {
            return;
        }

        Resources res = getActivity().getResources();

        ContentValues values = Settings.cursorToContentValues(data);

        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);


        // On devices without a vibrator, the vibrate row is removed and never gets a listener.
        if(!vibrator.hasVibrator()) {
            getPreferenceScreen().removePreference(mVibrate);
        }
        else {
            // Each row below follows one pattern: use the stored value if the key is present,
            // otherwise a default, then attach the change listener. The defaults are vibrate on,
            // custom color off, and hide in landscape and in fullscreen off.
            if (values.containsKey("quick_panel_handle_vib")) {
                mVibrate.setChecked(values.getAsBoolean("quick_panel_handle_vib"));
            } else {
                mVibrate.setChecked(true);
            }
            mVibrate.setOnPreferenceChangeListener(this);
        }

        if (values.containsKey("quick_panel_handle_color_enabled")) {
            mEnableHandleColor.setChecked(values.getAsBoolean("quick_panel_handle_color_enabled"));
        } else {
            mEnableHandleColor.setChecked(false);
        }
        mEnableHandleColor.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_handle_color")) {
            mHandleColor.setValue(values.getAsInteger("quick_panel_handle_color"));
        } else {
            // The default color is R.color.handle_color, resolved against the activity theme.
            mHandleColor.setValue(ResourcesCompat.getColor(getActivity().getResources(),
                    R.color.handle_color, getActivity().getTheme()));
        }
        mHandleColor.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_handle_hide_landscape")) {
            mHideInLandscape.setChecked(values.getAsBoolean("quick_panel_handle_hide_landscape"));
        } else {
            mHideInLandscape.setChecked(false);
        }
        mHideInLandscape.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_handle_hide_fullscreen")) {
            mHideInFullscreen.setChecked(values.getAsBoolean("quick_panel_handle_hide_fullscreen"));
        } else {
            mHideInFullscreen.setChecked(false);
        }
        mHideInFullscreen.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_handle_height")) {
            mHeight.setValue(values.getAsInteger("quick_panel_handle_height"));
        } else {
            // Height and width fall back to integer resources, while transparency falls back to
            // the literal 75 below.
            mHeight.setValue(res.getInteger(R.integer.default_handle_height));
        }
        mHeight.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_handle_width")) {
            mWidth.setValue(values.getAsInteger("quick_panel_handle_width"));
        } else {
            mWidth.setValue(res.getInteger(R.integer.default_handle_width));
        }
        mWidth.setOnPreferenceChangeListener(this);

        if (values.containsKey("quick_panel_transparency")) {
            mTransparency.setValue(values.getAsInteger("quick_panel_transparency"));
        } else {
            mTransparency.setValue(75);
        }
        mTransparency.setOnPreferenceChangeListener(this);

        // The position is stored as a boolean, so it is mapped back to the "right" or "left" entry
        // value, staying "right" when no key is stored. For example, a stored false gives "left",
        // and its index in position_value selects both the list value and the summary text.
        String gravity = "right";

        if (values.containsKey("quick_panel_handle_position")) {
            if (values.getAsBoolean("quick_panel_handle_position")) {
                gravity = "right";
            } else {
                gravity = "left";
            }
        }

        final List<String> positionValue = Arrays.asList(getActivity().getResources()
                .getStringArray(R.array.position_value));
        final int positionIndex = positionValue.indexOf(gravity);

        mHandlePosition.setValueIndex(positionIndex);
        mHandlePosition.setSummary(getActivity().getResources()
                .getStringArray(R.array.position_entries)[positionIndex]);
        mHandlePosition.setOnPreferenceChangeListener(this);

        // Destroying the loader makes this a one-time read, so later changes to the stored values
        // are not delivered to this screen again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Nothing to release, since the cursor is only read inside onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void checkAccessibility() {
        // Settings passes the stored "accessibility_service" id to the callback. There the switch
        // is checked when that id matches any enabled accessibility service of any feedback type,
        // and unchecked otherwise.
        Settings.getString(getActivity(), "accessibility_service", null,
                new Settings.ResultHandlerCallback<String>() {
                    @Override
                    public void onResult(String value) {
                        AccessibilityManager manager =
                                (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        List<AccessibilityServiceInfo> enabledServices =
                                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                        for (AccessibilityServiceInfo serviceInfo : enabledServices) {
                            if (TextUtils.equals(serviceInfo.getId(), value)) {
                                mAccessibility.setChecked(true);
                                return;
                            }
                        }
                        mAccessibility.setChecked(false);
                    }
                });
    }

    // Falls back to the stored service id when the system setting is missing.
    private boolean isAccessibilitySettingsOn() {
        // Stays 0 when the system setting is missing, so in that case the method returns false
        // after calling checkAccessibility.
        int accessibilityEnabled = 0;
        // Matches entries of the form "<package>/com.syvonor.ivy.IvyService", which is the
        // component form the system lists.
        final String service = getActivity().getPackageName() + "/" + IvyService.class.getCanonicalName();
        try {
            accessibilityEnabled = android.provider.Settings.Secure.getInt(
                    getActivity().getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);

        } catch (android.provider.Settings.SettingNotFoundException e) {
            checkAccessibility();
        }

        // The colon-separated ENABLED_ACCESSIBILITY_SERVICES list is scanned only when
        // accessibility is globally on (value 1). Each entry is compared to service ignoring case,
        // and the first match returns true.
        if (accessibilityEnabled == 1) {
            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

            String settingValue = android.provider.Settings.Secure.getString(
                    getActivity().getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
