/*
 * Drives Ivy's widget features under Robolectric, with providers registered only on the shadow
 * AppWidgetManager. The widgets screen of IvyActivity adds, reorders and deletes widgets, and each
 * step is checked against the stored list from Settings.getWidgets. The service tests start
 * IvyService with one bound widget and show or hide its overlay panel by broadcast, by the panel's
 * buttons, by the WidgetShortcut activity and from the quick panel. Helpers from QuickPanelTest,
 * RibbonItemsTest and IvyActivityTest do the launching, broadcasting, settling and tab lookup, and
 * mController and mService are inherited fields.
 */
package com.syvonor.ivy;

import static com.syvonor.ivy.QuickPanelTest.broadcast;
import static com.syvonor.ivy.QuickPanelTest.settle;
import static com.syvonor.ivy.QuickPanelTest.startService;
import static com.syvonor.ivy.QuickPanelTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.widgets.WidgetFragment;
import com.syvonor.ivy.shortcuts.WidgetShortcut;
import com.syvonor.ivy.widgets.WidgetPanelController;
import com.syvonor.ivy.widgets.WidgetPanelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends IvyTestCase {



    /** Installs a package with one widget provider and returns the provider's info. */
    static AppWidgetProviderInfo installWidget(String pkg, String appLabel, String widgetLabel) {
        // The app is installed first so the launch-intent check below finds it and the provider
        // gets an application info; without a launchable package that info stays null.
        RibbonItemsTest.installApp(pkg, appLabel);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = pkg + ".Widget";
        // The widget label is what the test below expects as the page title, for example "Big
        // clock".
        info.providerInfo.nonLocalizedLabel = widgetLabel;
        info.providerInfo.applicationInfo = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(pkg) != null ? RibbonItemsTest.appInfo(pkg) : null;
        info.minResizeHeight = 120;
        AppWidgetManager manager = AppWidgetManager.getInstance(TestSupport.app());
        shadowOf(manager).addInstalledProvider(info);
        // The shadow manager is told binding is allowed, so the app's bind requests succeed.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        return info;
    }

    static List<String> storedWidgets() {
        List<String> out = new ArrayList<>();
        // The cursor's row order is what the shift assertions compare, so a reorder has to change
        // the stored order, not just the pager.
        Cursor c = Settings.getWidgets(TestSupport.app());
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("component_name")));
        c.close();
        return out;
    }

    private IvyActivity openWidgets() {
        mController = IvyActivityTest.launch();
        IvyActivity activity = mController.get();
        assertTrue(IvyActivityTest.open(activity, "widgets") instanceof WidgetFragment);
        return activity;
    }

    /** Adds the widget of the provider list's given app through the add button, under the given id. */
    private static void addFromList(IvyActivity activity, int app, int widgetId) throws Exception {
        // the host stand-in hands out the id it is told to, where a device's host counts up
        java.lang.reflect.Field host = com.syvonor.ivy.fragments.widgets.WidgetItems.class.getDeclaredField("mAppWidgetHost");
        // The private host is read from the items tab's WidgetItems instance, so that tab must
        // already exist; the test calls tab(activity, "items") before each add.
        host.setAccessible(true);
        shadowOf((android.appwidget.AppWidgetHost) host.get(RibbonItemsTest.tab(activity, "items"))).setAppWidgetIdToAllocate(widgetId);
        // The add button opens the provider list; settle lets the fragment change happen before
        // its views are searched.
        activity.findViewById(R.id.add).performClick();
        settle();
        RecyclerView providers = activity.findViewById(R.id.widget_provider_view).findViewById(R.id.recycler_view);
        // Rows are bound after posted work runs, so the test waits until row index app exists; 0
        // is Clock and 1 is Weather, as the stored order after both adds shows.
        TestSupport.waitFor("the provider list", () -> providers.getChildCount() > app);
        RecyclerView widgets = providers.getChildAt(app).findViewById(R.id.widget_provider_recycler);
        TestSupport.waitFor("the app's widgets", () -> widgets.getChildCount() > 0);
        // Clicking the app's first widget adds it under the id set on the host above.
        widgets.getChildAt(0).performClick();
        settle();
    }

    @Test
    public void widgetsAreAddedShiftedAndDeletedOnTheWidgetsScreen() throws Exception {
        installWidget("org.example.clock", "Clock", "Big clock");
        installWidget("org.example.weather", "Weather", "Forecast");
        IvyActivity activity = openWidgets();
        RibbonItemsTest.tab(activity, "items");

        addFromList(activity, 0, 41);
        // The summary counts pages, so one widget reads "Widget 1 of 1".
        TestSupport.waitFor("the first widget's texts", () -> "Big clock".contentEquals(text(activity, R.id.title))
                && "Widget 1 of 1".contentEquals(text(activity, R.id.summary)));
        addFromList(activity, 1, 42);
        assertEquals(Arrays.asList("org.example.clock.Widget", "org.example.weather.Widget"), storedWidgets());
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        RibbonItemsTest.tab(activity, "items");
        // After the second add the pager has two pages and sits on the new one, index 1.
        TestSupport.waitFor("the last page", () -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        TestSupport.waitFor("its title", () -> "Forecast".contentEquals(((android.widget.TextView) activity.findViewById(R.id.title)).getText()));

        // left moves the current widget, Forecast on page 1, one place earlier: the stored order
        // swaps and the pager follows it to page 0.
        activity.findViewById(R.id.left).performClick();
        settle();
        assertEquals(Arrays.asList("org.example.weather.Widget", "org.example.clock.Widget"), storedWidgets());
        TestSupport.waitFor("the moved widget's page", () -> pager.getCurrentItem() == 0
                && "Forecast".contentEquals(((android.widget.TextView) activity.findViewById(R.id.title)).getText()));
        // right moves it back, restoring Clock before Weather.
        activity.findViewById(R.id.right).performClick();
        settle();
        assertEquals(Arrays.asList("org.example.clock.Widget", "org.example.weather.Widget"), storedWidgets());

        // the screen opened again starts on the first widget
        activity.onBackPressed();
        // drain lets the back navigation finish before the widgets screen is opened again.
        TestSupport.drain();
        IvyActivityTest.open(activity, "widgets");
        RibbonItemsTest.tab(activity, "items");
        settle();
        assertEquals("Widget 1 of 2", text(activity, R.id.summary).toString());
        // The first delete removes the current widget, Clock, leaving Weather; the second empties
        // the list.
        activity.findViewById(R.id.delete).performClick();
        settle();
        assertEquals(Arrays.asList("org.example.weather.Widget"), storedWidgets());
        activity.findViewById(R.id.delete).performClick();
        settle();
        assertEquals(Arrays.asList(), storedWidgets());
        // With no widgets the title is empty and the add instructions show in its place.
        TestSupport.waitFor("the add instructions", () -> "Add a widget with the button below".contentEquals(text(activity, R.id.instructions))
                && text(activity, R.id.title).length() == 0);

        // a widget's configure screen answers the activity, as AppWidgetHost starts it for the activity
        shadowOf(AppWidgetManager.getInstance(TestSupport.app())).bindAppWidgetId(43, new ComponentName("org.example.weather", "org.example.weather.Widget"));
        // Id 43 is bound first so the result names a widget with a known provider, and it is
        // stored as Weather's widget even though the list was empty.
        shadowOf(activity).callOnActivityResult(com.syvonor.ivy.fragments.widgets.WidgetItems.REQUEST_CREATE_APPWIDGET, android.app.Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 43));
        settle();
        assertEquals(Arrays.asList("org.example.weather.Widget"), storedWidgets());
        TestSupport.waitFor("its texts", () -> "Forecast".contentEquals(text(activity, R.id.title)));
    }

    private static CharSequence text(IvyActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText();
    }

    static boolean widgetsShown() {
        // window gives null until the service has added that window, so both checks are needed.
        WidgetPanelView panel = window(WidgetPanelView.class);
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    private void startWithOneWidget() {
        AppWidgetProviderInfo info = installWidget("org.example.clock", "Clock", "Big clock");
        // The widget is bound and stored before the service starts, so the panel loads exactly one
        // page, id 7.
        shadowOf(AppWidgetManager.getInstance(TestSupport.app())).bindAppWidgetId(7, info.provider);
        Settings.addWidget(TestSupport.app(), 7, info.provider);
        // widget_enabled is set before the start; the last test shows a service start with it
        // false leaves no panel.
        Settings.setBoolean(TestSupport.app(), "widget_enabled", true);
        mService = startService();
        TestSupport.waitFor("the widgets window", () -> window(WidgetPanelView.class) != null);
        // The page appears only after the background load posts back, so the test waits for one
        // child.
        TestSupport.waitFor("the widget's page", () -> ((ViewGroup) window(WidgetPanelView.class).findViewById(R.id.pager)).getChildCount() == 1);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10 and only y changes between events; metaState 0 means no keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theWidgetsPanelTogglesClosesFlipsAndResizes() {
        startWithOneWidget();
        WidgetPanelView panel = window(WidgetPanelView.class);
        // The panel window exists from the start but stays hidden until toggled.
        assertFalse(widgetsShown());
        View page = ((ViewGroup) panel.findViewById(R.id.pager)).getChildAt(0);
        assertTrue(page instanceof android.appwidget.AppWidgetHostView);

        broadcast(WidgetPanelController.ACTION_TOGGLE_WIDGETS);
        assertTrue(widgetsShown());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.title_bar_top).getVisibility());
        panel.findViewById(R.id.close_top).performClick();
        settle();
        assertFalse(widgetsShown());

        broadcast(WidgetPanelController.ACTION_TOGGLE_WIDGETS);
        // Flip stores GRAVITY_TOP and moves the title bar to the bottom, so the drag below uses
        // drag_bottom.
        panel.findViewById(R.id.flip_top).performClick();
        settle();
        assertEquals(WidgetPanelController.GRAVITY_TOP, Settings.getInt(TestSupport.app(), "widget_gravity", -1));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.title_bar_bottom).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.title_bar_top).getVisibility());

        // The move is 40dp converted to pixels with the screen density, so the expected height
        // does not depend on the density.
        float density = TestSupport.app().getResources().getDisplayMetrics().density;
        View drag = panel.findViewById(R.id.drag_bottom);
        // a drag the system cancels takes its marker away with it
        touch(drag, MotionEvent.ACTION_DOWN, 0);
        touch(drag, MotionEvent.ACTION_CANCEL, 0);
        // A fresh press after the cancel starts a new drag; only this one is measured.
        touch(drag, MotionEvent.ACTION_DOWN, 0);
        touch(drag, MotionEvent.ACTION_MOVE, 40 * density);
        touch(drag, MotionEvent.ACTION_UP, 40 * density);
        TestSupport.drain();
        // The height is stored per widget id, here height_key_7, and read after drain because
        // Settings writes go through its own thread.
        assertEquals(160, Settings.getInt(TestSupport.app(), "height_key_7", -1));
    }

    @Test
    public void theShortcutAndThePanelsButtonOpenTheWidgetsAndTheSwitchRemovesThem() {
        startWithOneWidget();
        // Launching WidgetShortcut alone is enough to show the panel.
        Robolectric.buildActivity(WidgetShortcut.class).setup();
        settle();
        assertTrue(widgetsShown());
        broadcast(WidgetPanelController.ACTION_TOGGLE_WIDGETS);
        assertFalse(widgetsShown());

        broadcast(com.syvonor.ivy.quickpanel.QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
        // The quick panel's widgets button hides the quick panel and shows the widgets panel.
        QuickPanelTest.panel().findViewById(R.id.widgets).performClick();
        settle();
        assertFalse(QuickPanelTest.panelShown());
        assertTrue(widgetsShown());

        IvyActivity activity = openWidgets();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) RibbonItemsTest.tab(activity, "settings");
        TestSupport.drain();
        // callChangeListener runs the preference listeners directly; background_style gets the
        // text "0" yet is stored as the int 0.
        settings.findPreference("background_style").callChangeListener("0");
        settings.findPreference("animation_duration").callChangeListener(100);
        ((SwitchCompat) activity.findViewById(R.id.switchForActionBar)).performClick();
        TestSupport.drain();
        assertEquals(0, Settings.getInt(activity, "widget_background_style", -1));
        assertEquals(100, Settings.getInt(activity, "widget_anim_duration", -1));
        assertFalse(Settings.getBoolean(activity, "widget_enabled", true));

        // Turning the switch off starts IvyService with an intent, which is taken from the shadow
        // application and delivered to the running service as start id 2.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        mService.withIntent(start).startCommand(0, 2);
        settle();
        // After that start the widget panel is gone while the quick panel handle remains.
        assertNull(window(WidgetPanelView.class));
        assertNotNull(window(com.syvonor.ivy.quickpanel.QuickPanelHandleView.class));
    }
}
