/*
 * Robolectric tests that drive IvyActivity's preference screens and check what they show against
 * what Settings stores. The static helpers are used in order: launch builds and resumes the
 * activity, open taps a main-menu row, screen runs the main looper so pending fragment
 * transactions land before it reads R.id.container, and loaded waits until that fragment's loaders
 * finish. Each test keeps its controller in mController.
 */
package com.syvonor.ivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.AppSettings;
import com.syvonor.ivy.fragments.MainSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IvyActivityTest extends IvyTestCase {



    static ActivityController<IvyActivity> launch() {
        // setup runs the activity through create, start, resume and visible in one call.
        ActivityController<IvyActivity> controller = Robolectric.buildActivity(IvyActivity.class).setup();
        TestSupport.drain();
        return controller;
    }

    static Fragment screen(IvyActivity activity) {
        // Idling the main looper runs queued fragment transactions, so findFragmentById sees the
        // fragment just committed rather than the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Preference preference(IvyActivity activity, String key) {
        // Throws ClassCastException when the current screen is not a preference fragment, and
        // returns null for an unknown key.
        return ((PreferenceFragmentCompat) screen(activity)).findPreference(key);
    }

    /** Opens a screen from the main menu as a tap on its row does. */
    static Fragment open(IvyActivity activity, String row) {
        preference(activity, row).performClick();
        TestSupport.drain();
        return loaded(screen(activity));
    }

    /** Waits until the screen's loaders have delivered (its listeners are set when they do). */
    static Fragment loaded(Fragment fragment) {
        // Hands TestSupport.waitFor the condition that the fragment's LoaderManager has no running
        // loaders.
        TestSupport.waitFor("the screen's loaders",
                () -> !androidx.loader.app.LoaderManager.getInstance(fragment).hasRunningLoaders());
        return fragment;
    }

    @Test
    public void mainMenuShowsTheStoredStateAndTheDefaults() {
        // Stored before launch, so the main menu must read them when it is created: quick_panel
        // shows Disabled and ribbon shows the left side.
        Settings.setBoolean(TestSupport.app(), "quick_panel_enabled", false);
        Settings.setString(TestSupport.app(), "quick_panel_gravity", "left");
        TestSupport.drain();
        mController = launch();
        IvyActivity activity = mController.get();

        assertTrue(screen(activity) instanceof MainSettings);
        // The main menu has 11 rows; adding or removing one changes this count.
        assertEquals(11, ((PreferenceFragmentCompat) screen(activity)).getPreferenceScreen().getPreferenceCount());
        assertEquals("Disabled", preference(activity, "quick_panel").getSummary().toString());
        assertEquals("Ribbon on the Left", preference(activity, "ribbon").getSummary().toString());
        assertEquals("Handle on the Right", preference(activity, "handle").getSummary().toString());
        assertEquals("Enabled", preference(activity, "apps").getSummary().toString());
        assertEquals("Disabled", preference(activity, "widgets").getSummary().toString());
        // the first run stored its defaults
        assertTrue(Settings.getBoolean(TestSupport.app(), Settings.WELCOME, false));
    }

    @Test
    public void ivySettingsOpensUnderItsTitleAndBackReturnsToTheStoredSummaries() {
        mController = launch();
        IvyActivity activity = mController.get();

        assertTrue(open(activity, "app_settings") instanceof AppSettings);
        assertEquals("Ivy settings", activity.getTitle().toString());
        // Changed in storage while the sub-screen is open, so the Disabled summary after back
        // shows the main menu rereads storage when it returns.
        Settings.setBoolean(TestSupport.app(), "quick_panel_apps_ribbon_enabled", false);

        activity.onBackPressed();
        TestSupport.drain();
        assertTrue(loaded(screen(activity)) instanceof MainSettings);
        assertEquals("Ivy", activity.getTitle().toString());
        assertEquals("Disabled", preference(activity, "apps").getSummary().toString());
    }

    @Test
    public void ivySettingsStoreTheirKeysAndNightModeRecreates() {
        mController = launch();
        IvyActivity activity = mController.get();
        open(activity, "app_settings");

        // on_boot starts checked, so one click stores false; the opt_out row stores under the
        // analytics_opt_out key.
        SwitchPreference onBoot = (SwitchPreference) preference(activity, "on_boot");
        assertTrue(onBoot.isChecked());
        onBoot.performClick();
        ((SwitchPreference) preference(activity, "opt_out")).performClick();
        TestSupport.drain();
        // Each default passed is the opposite of the expected value, so the asserts fail when
        // nothing was stored.
        assertFalse(Settings.getBoolean(TestSupport.app(), "on_boot", true));
        assertTrue(Settings.getBoolean(TestSupport.app(), "analytics_opt_out", false));

        ListPreference nightMode = (ListPreference) preference(activity, "night_mode");
        // Calls the change listener directly with the entry value "2", which must return true and
        // store the int 2, the value of AppCompatDelegate.MODE_NIGHT_YES.
        assertTrue(nightMode.callChangeListener("2"));
        TestSupport.drain();
        assertEquals(2, Settings.getInt(TestSupport.app(), "night_mode", -1));

        // The controller now returns a different instance, showing the change recreated the
        // activity, and the new one has the night mode set locally.
        IvyActivity recreated = mController.get();
        assertNotSame(activity, recreated);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, recreated.getDelegate().getLocalNightMode());
    }

    @Test
    public void theWidgetsIntentOpensTheWidgetsScreen() {
        // setPackage limits resolution to this app, so the assert shows that IvyActivity itself
        // declares LAUNCH_ACTION.
        android.content.Intent intent = new android.content.Intent(
                com.syvonor.ivy.fragments.widgets.WidgetFragment.LAUNCH_ACTION).setPackage(TestSupport.app().getPackageName());
        assertEquals(IvyActivity.class.getName(), TestSupport.app().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // Launched with that intent, the activity opens the widgets screen directly and titles it
        // Widgets.
        mController = Robolectric.buildActivity(IvyActivity.class, intent).setup();
        TestSupport.drain();
        assertTrue(screen(mController.get()) instanceof com.syvonor.ivy.fragments.widgets.WidgetFragment);
        assertEquals("Widgets", mController.get().getTitle().toString());
    }
}
