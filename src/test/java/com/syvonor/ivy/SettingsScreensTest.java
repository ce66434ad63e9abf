/*
 * Opens each settings screen in the activity and checks that its summaries show the stored or
 * default values and that each changed preference lands in Settings. Keys are often stored under
 * different names and types, such as a side choice stored as a boolean or a percentage stored as a
 * fraction. Most changes go straight to the change listeners through callChangeListener. Colour
 * preferences go through pickColor, which drives the real palette dialog. Permission and
 * accessibility preferences are checked for the requests or screens they open.
 */
package com.syvonor.ivy;

import static com.syvonor.ivy.IvyActivityTest.open;
import static com.syvonor.ivy.IvyActivityTest.preference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.AppDrawerSettings;
import com.syvonor.ivy.fragments.RibbonSettings;
import com.syvonor.ivy.fragments.clock.ClockSettings;
import com.syvonor.ivy.preference.ColorPickerPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends IvyTestCase {

    private IvyActivity mActivity;

    @Before
    public void setUp() {
        mController = IvyActivityTest.launch();
        mActivity = mController.get();
    }


    /** Picks the palette entry of the given colour in the colour dialog. */
    static void pickColor(ColorPickerPreference preference, int color) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(String.format("#%08X", color))) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such colour");
    }

    @Test
    public void ribbonScreenShowsDefaultsAndStoresItsKeys() {
        assertTrue(open(mActivity, "ribbon") instanceof RibbonSettings);
        assertEquals("Ribbon", mActivity.getTitle().toString());
        ListPreference side = (ListPreference) preference(mActivity, "ribbon_position");
        // Defaults before any change: the ribbon sits on the right and the icon size is 100.
        assertEquals("Right", side.getSummary().toString());
        assertEquals(100, ((SeekBarPreference) preference(mActivity, "icon_size")).getValue());

        side.callChangeListener("left");
        preference(mActivity, "icon_size").callChangeListener(85);
        preference(mActivity, "text_size").callChangeListener(18);
        pickColor((ColorPickerPreference) preference(mActivity, "text_color"), Color.WHITE);
        TestSupport.drain();

        // The ribbon_position preference writes quick_panel_gravity, and its summary must follow
        // the new value.
        assertEquals("left", Settings.getString(mActivity, "quick_panel_gravity", null));
        assertEquals("Left", side.getSummary().toString());
        // An icon size of 85 is stored as the string "0.85", so it is parsed and compared with a
        // small tolerance.
        assertEquals(0.85, Double.parseDouble(Settings.getString(mActivity, "quick_panel_ribbon_icon_size", null)), 1e-9);
        assertEquals(18, Settings.getInt(mActivity, "quick_panel_ribbon_label_size", 0));
        assertEquals(Color.WHITE, Settings.getInt(mActivity, "quick_panel_app_label_color", 0));
    }

    @Test
    public void clockScreenStoresZoneFormatAndRangeInMilliseconds() {
        // Presets the 24-hour format so that the clock_format summary reads "24 hours (15:45)".
        // The time zone and event range summaries show their defaults.
        Settings.setString(mActivity, "quick_panel_clock_format", "HH:mm");
        TestSupport.drain();
        assertTrue(open(mActivity, "clock") instanceof ClockSettings);
        assertEquals("Clock", mActivity.getTitle().toString());
        assertEquals("24 hours (15:45)", preference(mActivity, "clock_format").getSummary().toString());
        assertEquals("America/New_York", preference(mActivity, "timezones").getSummary().toString());
        assertEquals("6 hours", preference(mActivity, "calendar_event_range").getSummary().toString());

        preference(mActivity, "timezones").callChangeListener("Europe/Paris");
        // The range is in milliseconds: 3 hours × 3,600,000 ms = 10,800,000, stored unchanged as a
        // string.
        preference(mActivity, "calendar_event_range").callChangeListener("10800000");
        preference(mActivity, "secondary_clock").callChangeListener(true);
        TestSupport.drain();

        assertEquals("Europe/Paris", Settings.getString(mActivity, "quick_panel_clock_secondary_timezone", null));
        assertEquals("10800000", Settings.getString(mActivity, "quick_panel_calendar_event_range", null));
        assertTrue(Settings.getBoolean(mActivity, "quick_panel_clock_secondary_enabled", false));
    }

    @Test
    public void calendarEventsStayOffUntilTheCalendarPermissionIsGranted() {
        open(mActivity, "clock");
        SwitchPreference events = (SwitchPreference) preference(mActivity, "calendar_event_enabled");
        // Without READ_CALENDAR, the click must leave both the switch and the stored flag off and
        // request the permission instead.
        events.performClick();
        TestSupport.drain();
        assertFalse(events.isChecked());
        assertFalse(Settings.getBoolean(mActivity, "quick_panel_calendar_event_enable", false));

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        shadowOf(mActivity).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The test delivers the grant itself. After that, both the switch and the stored flag must
        // be on.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.drain();
        assertTrue(events.isChecked());
        assertTrue(Settings.getBoolean(mActivity, "quick_panel_calendar_event_enable", false));
    }

    @Test
    public void appDrawerScreenStoresItsColoursAsInts() {
        assertTrue(open(mActivity, "app_drawer_settings") instanceof AppDrawerSettings);
        pickColor((ColorPickerPreference) preference(mActivity, "text_color"), 0xFF2196F3);
        preference(mActivity, "app_drawer").callChangeListener(false);
        TestSupport.drain();
        assertEquals(0xFF2196F3, Settings.getInt(mActivity, "quick_panel_app_drawer_text_color", 0));
        assertFalse(Settings.getBoolean(mActivity, "quick_panel_app_drawer_enabled", true));
    }

    @Test
    public void colorPickerHandsThePickToTheListenerAndKeepsOnlyAcceptedColours() {
        // The picker is added to the current preference screen so that clicking it can show its
        // dialog.
        ColorPickerPreference picker = new ColorPickerPreference(mActivity, null);
        ((androidx.preference.PreferenceFragmentCompat) IvyActivityTest.screen(mActivity))
                .getPreferenceScreen().addPreference(picker);
        picker.setValue(Color.BLACK);
        List<Object> heard = new ArrayList<>();
        // add returns true, so this listener records the value but rejects it. The picked colour
        // must reach the listener once, as an Integer, while the summary keeps the black set
        // earlier.
        picker.setOnPreferenceChangeListener((p, value) -> heard.add(value) && false);

        pickColor(picker, 0xFFF44336);
        assertEquals(1, heard.size());
        assertEquals(Integer.valueOf(0xFFF44336), heard.get(0));
        assertTrue(picker.getSummary().toString().endsWith("#FF000000"));

        // With a listener that accepts, the same pick must now update the summary to the new
        // colour.
        picker.setOnPreferenceChangeListener((p, value) -> true);
        pickColor(picker, 0xFFF44336);
        assertTrue(picker.getSummary().toString().endsWith("#FFF44336"));
    }

    @Test
    public void handleScreenStoresItsKeysAndFollowsTheAccessibilityService() {
        // Marks IvyService as an enabled accessibility service in the secure settings, so the
        // accessibility switch must show as checked.
        android.provider.Settings.Secure.putInt(mActivity.getContentResolver(),
                android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        android.provider.Settings.Secure.putString(mActivity.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.syvonor.ivy/com.syvonor.ivy.IvyService");
        open(mActivity, "handle");
        assertEquals("Handle", mActivity.getTitle().toString());
        assertEquals("Right", preference(mActivity, "handle_position").getSummary().toString());
        assertTrue(((SwitchPreference) preference(mActivity, "accessibility")).isChecked());

        // Choosing "left" is stored as false under quick_panel_handle_position, and transparency
        // goes to quick_panel_transparency without "handle" in its name.
        preference(mActivity, "handle_position").callChangeListener("left");
        preference(mActivity, "handle_height").callChangeListener(40);
        preference(mActivity, "handle_width").callChangeListener(80);
        preference(mActivity, "handle_transparency").callChangeListener(50);
        preference(mActivity, "handle_color_enabled").callChangeListener(true);
        preference(mActivity, "handle_hide_landscape").callChangeListener(true);
        preference(mActivity, "handle_hide_fullscreen").callChangeListener(true);
        pickColor((ColorPickerPreference) preference(mActivity, "handle_color"), 0xFFF44336);
        TestSupport.drain();

        assertFalse(Settings.getBoolean(mActivity, "quick_panel_handle_position", true));
        assertEquals("Left", preference(mActivity, "handle_position").getSummary().toString());
        assertEquals(40, Settings.getInt(mActivity, "quick_panel_handle_height", 0));
        assertEquals(80, Settings.getInt(mActivity, "quick_panel_handle_width", 0));
        assertEquals(50, Settings.getInt(mActivity, "quick_panel_transparency", 0));
        assertTrue(Settings.getBoolean(mActivity, "quick_panel_handle_color_enabled", false));
        assertTrue(Settings.getBoolean(mActivity, "quick_panel_handle_hide_landscape", false));
        assertTrue(Settings.getBoolean(mActivity, "quick_panel_handle_hide_fullscreen", false));
        assertEquals(0xFFF44336, Settings.getInt(mActivity, "quick_panel_handle_color", 0));

        // Clicking the accessibility preference must open the system accessibility settings rather
        // than change a stored key.
        preference(mActivity, "accessibility").performClick();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void panelScreenStoresItsButtonsAndBackground() {
        open(mActivity, "quick_panel");
        // Each click toggles its switch, and both button keys must then read false even though the
        // lookup default is true.
        preference(mActivity, "settings_fab").performClick();
        preference(mActivity, "widgets_fab").performClick();
        pickColor((ColorPickerPreference) preference(mActivity, "background_color"), Color.BLACK);
        TestSupport.drain();
        assertFalse(Settings.getBoolean(mActivity, "quick_panel_settings_fab_enabled", true));
        assertFalse(Settings.getBoolean(mActivity, "quick_panel_widgets_fab_enabled", true));
        assertEquals(Color.BLACK, Settings.getInt(mActivity, "quick_panel_background_color", 0));
    }
}
