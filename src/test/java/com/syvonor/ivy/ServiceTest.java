/*
 * Exercises the background service and everything that starts, stops or reconfigures it: the quick
 * panel switch, the panel's settings button, the shortcut activity, the boot and package-removal
 * receivers, and the foreground notification's actions. Helpers imported from QuickPanelTest start
 * the service, send broadcasts, find the panel's window views and settle pending work. mService
 * and mController are fields this class does not declare. Robolectric only records service starts,
 * so deliverStart passes a recorded start on to the running service controller.
 */
package com.syvonor.ivy;

import static com.syvonor.ivy.QuickPanelTest.broadcast;
import static com.syvonor.ivy.QuickPanelTest.nextStartedActivity;
import static com.syvonor.ivy.QuickPanelTest.panel;
import static com.syvonor.ivy.QuickPanelTest.panelShown;
import static com.syvonor.ivy.QuickPanelTest.settle;
import static com.syvonor.ivy.QuickPanelTest.startService;
import static com.syvonor.ivy.QuickPanelTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.quickpanel.QuickPanelControllerView;
import com.syvonor.ivy.quickpanel.QuickPanelHandleView;
import com.syvonor.ivy.receivers.OnBootReceiver;
import com.syvonor.ivy.receivers.PackageUninstalled;
import com.syvonor.ivy.shortcuts.QuickPanelShortcut;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends IvyTestCase {



    /**
     * Takes the next recorded service start from the application shadow, or null when none remain.
     * Each call consumes one entry, so a second call sees the following start.
     */
    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Delivers the start that the app asked for to the running service, as the system does. */
    private void deliverStart() {
        Intent start = nextStartedService();
        assertEquals(IvyService.class.getName(), start.getComponent().getClassName());
        // Runs onStartCommand with flags 0 and start id 2, then settles so that windows added or
        // removed by the command are in place before the caller checks them.
        mService.withIntent(start).startCommand(0, 2);
        settle();
    }

    @Test
    public void theQuickPanelSwitchRemovesAndRestoresTheWindows() {
        mService = startService();
        mController = IvyActivityTest.launch();
        IvyActivity settings = mController.get();
        IvyActivityTest.open(settings, "quick_panel");
        assertEquals("Quick panel", settings.getTitle().toString());
        androidx.preference.SwitchPreference enabled =
                (androidx.preference.SwitchPreference) IvyActivityTest.preference(settings, "enabled");
        assertTrue(enabled.isChecked());

        // The first click turns the panel off: once the start is delivered, the stored flag must
        // be false and both windows gone. The second click turns it back on. The handle returns
        // asynchronously, and exactly one controller window must exist, not a duplicate.
        enabled.performClick();
        TestSupport.drain();
        deliverStart();
        assertFalse(Settings.getBoolean(TestSupport.app(), "quick_panel_enabled", true));
        assertNull(window(QuickPanelHandleView.class));
        assertNull(window(QuickPanelControllerView.class));

        enabled.performClick();
        TestSupport.drain();
        deliverStart();
        TestSupport.waitFor("the handle back", () -> window(QuickPanelHandleView.class) != null);
        assertEquals(1, QuickPanelTest.windows(QuickPanelControllerView.class).size());
    }

    @Test
    public void theSettingsButtonAndTheShortcutOpenIvyOrTogglePanel() {
        mService = startService();
        // Shows the panel by broadcast; its settings button must then start IvyActivity and hide
        // the panel.
        broadcast(com.syvonor.ivy.quickpanel.QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
        panel().findViewById(R.id.settings).performClick();
        settle();
        assertEquals(IvyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(panelShown());

        // While WELCOME is not set, the shortcut opens IvyActivity. After WELCOME is stored as
        // true, the same shortcut starts nothing and shows the panel instead.
        Robolectric.buildActivity(QuickPanelShortcut.class).setup();
        settle();
        assertEquals(IvyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(panelShown());

        Settings.setBoolean(TestSupport.app(), Settings.WELCOME, true);
        TestSupport.drain();
        Robolectric.buildActivity(QuickPanelShortcut.class).setup();
        settle();
        assertNull(nextStartedActivity());
        assertTrue(panelShown());
    }

    @Test
    public void bootStartsTheServiceUnlessStartOnBootIsOff() {
        Context app = TestSupport.app();
        // By default, a boot broadcast starts IvyService. Once on_boot is stored as false, the
        // same broadcast must record no start at all.
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(IvyService.class.getName(), nextStartedService().getComponent().getClassName());

        Settings.setBoolean(app, "on_boot", false);
        TestSupport.drain();
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStartedService());
    }

    @Test
    public void aRemovedPackageLeavesTheRibbonAndIsNoLongerTheIconPack() {
        Context app = TestSupport.app();
        // Seeds two ribbon apps, a widget owned by the package to be removed, and that package as
        // the icon pack. The removal intent carries the package in a "package:" URI plus a UID
        // extra.
        Settings.addApps(app, Settings.RIBBON_KEY, Arrays.asList("a", "b"), Arrays.asList("org.example.gone", "org.example.kept"), null);
        Settings.addWidget(app, 5, new android.content.ComponentName("org.example.gone", "org.example.gone.Clock"));
        Settings.setString(app, "quick_panel_icon_pack_package_name", "org.example.gone");
        TestSupport.drain();

        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.gone"))
                .putExtra(Intent.EXTRA_UID, 10077);
        new PackageUninstalled().onReceive(app, removed);
        TestSupport.drain();

        // Only the kept app remains and no widget rows are left. The icon pack key must read back
        // as an empty string; with a default of null, a missing key would fail this check.
        assertEquals(Arrays.asList("org.example.kept"), RibbonItemsTest.storedApps());
        android.database.Cursor widgets = Settings.getWidgets(app);
        assertEquals(0, widgets.getCount());
        widgets.close();
        assertEquals("", Settings.getString(app, "quick_panel_icon_pack_package_name", null));
    }

    @Test
    public void withoutTheContactsPermissionThePeopleRibbonIsTurnedOffWithANotice() {
        // With the people ribbon enabled and no contacts permission granted, starting the service
        // must turn the ribbon off and post notification 345345.
        Settings.setBoolean(TestSupport.app(), "quick_panel_people_ribbon_enabled", true);
        mService = startService();
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor("the notice", () -> shadowOf(nm).getNotification(345345) != null);
        assertFalse(Settings.getBoolean(TestSupport.app(), "quick_panel_people_ribbon_enabled", true));
        // getSavedIntent recovers the intent wrapped in the notice's first action. It must carry
        // the PEOPLE action with auto_enable set to true.
        Intent turnOn = shadowOf(shadowOf(nm).getNotification(345345).actions[0].actionIntent).getSavedIntent();
        assertEquals("com.stingers.ivy.PEOPLE", turnOn.getAction());
        // posted on the channel that the service makes, without which Android 8 and later drop it
        assertEquals("Ivy", shadowOf(nm).getNotification(345345).getChannelId());
        assertTrue(turnOn.getBooleanExtra("auto_enable", false));
    }

    @Test
    public void theNotificationsActionsHideItAndStopTheService() {
        mService = startService();
        // Action 1 ("Hide notification") must end foreground state only: the service keeps running
        // and the handle window stays.
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Hide notification", notification.actions[1].title.toString());
        // The action's intent is delivered as a start command, the same way deliverStart hands on
        // a recorded start.
        mService.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        settle();
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());
        assertNotNull(window(QuickPanelHandleView.class));

        assertEquals("Disable", notification.actions[0].title.toString());
        PendingIntent disable = notification.actions[0].actionIntent;
        // Action 0 ("Disable") must stop the service itself, remove both windows and leave no
        // foreground notification.
        mService.withIntent(shadowOf(disable).getSavedIntent()).startCommand(0, 2);
        settle();

        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        assertNull(window(QuickPanelHandleView.class));
        assertNull(window(QuickPanelControllerView.class));
        assertNull(shadowOf(mService.get()).getLastForegroundNotification());
    }
}
