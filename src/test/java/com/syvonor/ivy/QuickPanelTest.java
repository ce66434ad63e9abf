/*
 * Robolectric tests that drive the quick panel through the windows IvyService adds to the shadowed
 * window manager. Each test first stores its Settings, then starts the service with startService.
 * It opens the panel by swiping the handle or sending broadcasts, and checks what the panel shows
 * or which activity it started. The helpers find windows by class, dispatch synthetic touches, and
 * call settle after each action so queued work and delayed main-looper messages have run before an
 * assertion. A test keeps the service it starts in mService, because IvyTestCase destroys that
 * controller after the test.
 */
package com.syvonor.ivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Instances;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.quickpanel.QuickPanelController;
import com.syvonor.ivy.quickpanel.QuickPanelControllerView;
import com.syvonor.ivy.quickpanel.QuickPanelHandleView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class QuickPanelTest extends IvyTestCase {



    /** The windows on screen of the given class. */
    static <T extends View> List<T> windows(Class<T> type) {
        // ShadowWindowManagerImpl records the views added through the window manager, so this list
        // holds the windows the service currently shows, in the order getViews returns them.
        List<View> all = ((ShadowWindowManagerImpl) Shadow.extract(
                TestSupport.app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        List<T> out = new ArrayList<>();
        // isInstance also matches subclasses, so a window whose class extends type is returned as
        // well.
        for (View view : all) if (type.isInstance(view)) out.add(type.cast(view));
        return out;
    }

    static <T extends View> T window(Class<T> type) {
        List<T> found = windows(type);
        // Returns null instead of throwing when no such window is shown, which lets waitFor poll
        // until the handle appears; panel and panelShown dereference the result and throw
        // NullPointerException if the controller window is absent.
        return found.isEmpty() ? null : found.get(0);
    }

    /** A calendar for the tests: one event, "Seed swap", an hour after the provider is made. */
    public static class FakeCalendar extends FakeContacts {
        /**
         * Fixed once per provider instance, so every query in a test sees the same start, one hour
         * after the provider was created.
         */
        private final long mStart = System.currentTimeMillis() + 3600000;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{Instances.EVENT_ID,
                    Instances.TITLE, Instances.EVENT_LOCATION, Instances.DTSTART, Instances.DTEND, Instances.ALL_DAY});
            // an Instances uri ends with the window's begin and end
            List<String> window = uri.getPathSegments();
            // The row is returned only when the start lies within the query window, both ends
            // inclusive, read from the last two path segments; for example, a window from now to
            // one day ahead contains now plus one hour, while a window that ends earlier gives an
            // empty cursor. The selection, args and sort are not used.
            if (mStart >= Long.parseLong(window.get(window.size() - 2)) && mStart <= Long.parseLong(window.get(window.size() - 1))) {
                // Values follow the column order above: event id 3, an empty location, an end one
                // hour after the start, and ALL_DAY 0.
                cursor.addRow(new Object[]{3, "Seed swap", "", mStart, mStart + 3600000, 0});
            }
            return cursor;
        }
    }

    /** Starts IvyService as startIvyService does and waits for the handle window. */
    static ServiceController<IvyService> startService() {
        TestSupport.drain();
        // startCommand(0, 1) passes no flags and start id 1; the handle window is not asserted at
        // once but polled for, as it need not be on screen when startCommand returns.
        ServiceController<IvyService> service = Robolectric.buildService(IvyService.class).create().startCommand(0, 1);
        TestSupport.waitFor("the handle window", () -> window(QuickPanelHandleView.class) != null);
        return service;
    }

    static void settle() {
        TestSupport.drain();
        // idleFor moves the main looper's clock forward two seconds and runs every message due by
        // then, so posted or delayed UI changes have happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    static View panel() {
        return window(QuickPanelControllerView.class).findViewById(R.id.quick_panel_view);
    }

    static boolean panelShown() {
        QuickPanelControllerView controller = window(QuickPanelControllerView.class);
        // The panel counts as shown only when both the controller window and the inner panel are
        // VISIBLE; if either is INVISIBLE or GONE, it reads as hidden.
        return controller.getVisibility() == View.VISIBLE && panel().getVisibility() == View.VISIBLE;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and metaState is 0. The event goes straight to
        // dispatchTouchEvent, and recycle returns it to MotionEvent's pool once dispatch is done.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes the handle inwards by dx pixels. */
    static void swipeHandle(float dx) {
        View button = ((ViewGroup) window(QuickPanelHandleView.class)).getChildAt(0);
        touch(button, MotionEvent.ACTION_DOWN, 20, 50);
        // All three events keep y = 50 and start at x = 20, so dx is pure horizontal travel:
        // swipeHandle(30) ends at x = 50 and swipeHandle(120) at x = 140. The test below expects
        // the first to leave the panel closed and the second to open it.
        touch(button, MotionEvent.ACTION_MOVE, 20 + dx, 50);
        touch(button, MotionEvent.ACTION_UP, 20 + dx, 50);
        settle();
    }

    static void broadcast(String action) {
        // The intent names no package or component, so every registered receiver whose filter
        // matches the action gets it; settle then runs the work the receiver posted.
        TestSupport.app().sendBroadcast(new Intent(action));
        settle();
    }

    @Test
    public void theHandleOpensThePanelAndBackTapOutsideAndBroadcastsCloseIt() {
        // With false stored, the handle sits at Gravity.START, as asserted below; the long-press
        // test stores no position and expects Gravity.END.
        Settings.setBoolean(TestSupport.app(), "quick_panel_handle_position", false);
        mService = startService();
        QuickPanelHandleView handle = window(QuickPanelHandleView.class);
        assertEquals(Gravity.START, ((WindowManager.LayoutParams) handle.getLayoutParams()).gravity);
        assertFalse(panelShown());

        swipeHandle(30);
        assertFalse("a short swipe does nothing", panelShown());
        swipeHandle(120);
        assertTrue(panelShown());
        // While the panel is open the handle window is INVISIBLE, and it is expected to be VISIBLE
        // again once the panel closes.
        assertEquals(View.INVISIBLE, handle.getVisibility());

        QuickPanelControllerView controller = window(QuickPanelControllerView.class);
        // Only an ACTION_UP back key is sent, with no matching down event, and the panel is
        // expected to close on it.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(panelShown());
        assertEquals(View.VISIBLE, handle.getVisibility());

        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
        assertTrue(panelShown());
        panel().performClick();
        settle();
        assertFalse(panelShown());

        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_TOGGLE_QUICK_PANEL);
        assertTrue(panelShown());
        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_HIDE_QUICK_PANEL);
        assertFalse(panelShown());
        // A second hide while the panel is already hidden must leave it hidden, not toggle it
        // open.
        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_HIDE_QUICK_PANEL);
        assertFalse(panelShown());

        // a settings load builds the panel anew and releases the old one's receivers
        long timeReceivers = timeReceivers();
        Settings.setInt(TestSupport.app(), "quick_panel_background_color", 0xFF000000);
        // != compares object identity, so the wait ends once a different controller view object is
        // the first window of its class.
        TestSupport.waitFor("the new panel", () -> window(QuickPanelControllerView.class) != controller);
        // An equal ACTION_TIME_TICK receiver count shows the rebuilt panel's receivers replaced
        // the old ones instead of adding to them: for example, one receiver before the reload must
        // still be one after it.
        assertEquals(timeReceivers, timeReceivers());
    }

    private static long timeReceivers() {
        // Counts the registered receivers whose filter includes ACTION_TIME_TICK; the test
        // compares this count before and after a panel rebuild.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(Intent.ACTION_TIME_TICK)).count();
    }

    @Test
    public void aLongPressDragMovesTheHandleAndStoresItsPlace() {
        // A stored location of 300 lets the first gesture check that a release in place leaves it
        // at 300.
        Settings.setInt(TestSupport.app(), "quick_panel_handle_location", 300);
        mService = startService();
        QuickPanelHandleView handle = window(QuickPanelHandleView.class);
        assertEquals(Gravity.END, ((WindowManager.LayoutParams) handle.getLayoutParams()).gravity);
        View button = handle.getChildAt(0);
        // Half the display height. The assertions below expect a release at half + 120 to store
        // and apply 120, so the location is kept as an offset from the screen's vertical middle.
        int half = TestSupport.app().getResources().getDisplayMetrics().heightPixels / 2;

        // a long press released in place keeps the stored place
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // performLongClick is called directly between down and up, so drag mode starts without
        // waiting for the long-press timeout.
        button.performLongClick();
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        TestSupport.drain();
        assertEquals(300, Settings.getInt(TestSupport.app(), "quick_panel_handle_location", 0));

        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        button.performLongClick();
        touch(button, MotionEvent.ACTION_MOVE, 5, half + 120);
        touch(button, MotionEvent.ACTION_UP, 5, half + 120);
        TestSupport.drain();

        assertEquals(120, Settings.getInt(TestSupport.app(), "quick_panel_handle_location", 0));
        // The handle window's layout y changes along with the stored value.
        assertEquals(120, ((WindowManager.LayoutParams) handle.getLayoutParams()).y);
    }

    static Intent nextStartedActivity() {
        // Each call removes and returns the oldest recorded activity start, or null when none are
        // left.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void thePanelShowsTheClockInItsFormatsAndTheRssCrawlOfAServedFeed() throws Exception {
        // try-with-resources closes the feed server even when an assertion fails.
        try (FeedServer server = new FeedServer()) {
            Context app = TestSupport.app();
            Settings.setString(app, "quick_panel_clock_format", "HH:mm");
            Settings.setString(app, "quick_panel_date_format", "dd/MM/yyyy");
            Settings.setInt(app, "quick_panel_clock_color", 0xFFFF9800);
            Settings.setBoolean(app, "quick_panel_clock_secondary_enabled", true);
            Settings.setString(app, "quick_panel_clock_secondary_timezone", "Asia/Tokyo");
            Settings.setBoolean(app, "quick_panel_rss_enabled", true);
            Settings.addRssFeed(app, server.url("/feed.xml"), "Garden Weekly", null);
            Settings.setBoolean(app, "quick_panel_calendar_event_enable", true);
            // The calendar permission and the fake provider are both set up before the service
            // starts and builds the panel.
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR);
            Robolectric.setupContentProvider(FakeCalendar.class, android.provider.CalendarContract.AUTHORITY);
            mService = startService();
            broadcast(QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);

            android.widget.TextView clock = panel().findViewById(R.id.clock);
            // The clock text is used as the failure message, so a mismatch shows what was
            // displayed; HH:mm must give exactly two digits, a colon and two digits.
            assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d\\d:\\d\\d"));
            assertEquals(0xFFFF9800, clock.getCurrentTextColor());
            assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()),
                    ((android.widget.TextView) panel().findViewById(R.id.date)).getText().toString());
            assertEquals("Tokyo", ((android.widget.TextView) panel().findViewById(R.id.timezone)).getText().toString());
            java.text.SimpleDateFormat tokyo = new java.text.SimpleDateFormat("HH");
            tokyo.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
            // Only the Tokyo hour is compared, through startsWith, so the minutes or any suffix on
            // the secondary clock don't matter.
            assertTrue(((android.widget.TextView) panel().findViewById(R.id.clock_secondary)).getText().toString()
                    .startsWith(tokyo.format(new java.util.Date())));

            // The event loads in the background, so the test polls until the event row is visible
            // and carries the title of FakeCalendar's row.
            TestSupport.waitFor("the next event", () -> panel().findViewById(R.id.calendar_event).getVisibility() == View.VISIBLE
                    && "Seed swap".contentEquals(((android.widget.TextView) panel().findViewById(R.id.event)).getText()));

            androidx.recyclerview.widget.RecyclerView items = panel().findViewById(R.id.items);
            // Waits for one known title, then checks the other rows once the list has been filled.
            TestSupport.waitFor("the crawl's items", () -> TestSupport.texts(items).contains("Ivy climbs the wall"));
            assertEquals("Garden Weekly", ((android.widget.TextView) panel().findViewById(R.id.feed_title)).getText().toString());
            assertTrue(TestSupport.texts(items).contains("Moss & ferns"));
            assertTrue(TestSupport.texts(items).contains("Beds &#3 and 4; sown"));
            // the pubDate is read and shown as a time of day
            java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault());
            // The item's time is expected to equal this fixed instant formatted as h:mm a in the
            // default locale and time zone.
            assertTrue(TestSupport.texts(items).contains(time.format(new java.util.Date(1797499800000L))));

            View item = items.getChildAt(0);
            item.performClick();
            settle();
            Intent opened = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The clicked row's tag holds the link, and the started ACTION_VIEW intent must carry
            // exactly that link as its data.
            assertEquals(item.getTag(), opened.getDataString());
            assertTrue(opened.getDataString().startsWith("http://127.0.0.1/"));
            // Opening an item also closes the panel.
            assertFalse(panelShown());
        }
    }

    @Test
    public void aFeedWithNoItemsShowsNoneAndThePanelStaysAndARemovedFeedIsNotLoadedAgain() throws Exception {
        try (FeedServer server = new FeedServer()) {
            Settings.setBoolean(TestSupport.app(), "quick_panel_rss_enabled", true);
            Settings.setInt(TestSupport.app(), "quick_panel_rss_scroll_change_options", 1);
            Settings.addRssFeed(TestSupport.app(), server.url("/empty.xml"), "New garden", null);
            mService = startService();
            broadcast(QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
            TestSupport.waitFor("the feed", () -> "New Garden".contentEquals(((android.widget.TextView) panel().findViewById(R.id.feed_title)).getText()));
            settle();
            // An empty feed leaves the adapter with zero items, and the panel stays open.
            assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) panel().findViewById(R.id.items)).getAdapter().getItemCount());
            assertTrue(panelShown());

            // The view is kept so it can still be read after the panel is hidden.
            android.widget.TextView update = panel().findViewById(R.id.update_text);
            Settings.removeRssFeed(TestSupport.app(), server.url("/empty.xml"));
            // Removing the only feed changes the text to no_rss_feeds while the panel is still
            // shown.
            TestSupport.waitFor("no feeds", () -> update.getText().toString().equals(TestSupport.app().getString(R.string.no_rss_feeds)));
            broadcast(QuickPanelController.QuickPanelReceiver.ACTION_HIDE_QUICK_PANEL);
            // After the hide the text is still no_rss_feeds, so the removed feed was not loaded
            // again.
            assertEquals(TestSupport.app().getString(R.string.no_rss_feeds), update.getText().toString());
        }
    }

    /** The views of the given class under root. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth-first, with a parent before its children, so results come in layout order; root
        // itself is included when it matches.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static String launchUri(String pkg) {
        // A launcher intent for pkg's ".Main" activity, the class name that
        // RibbonItemsTest.install registers, serialised with toUri(0) in the form stored as ribbon
        // data.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new android.content.ComponentName(pkg, pkg + ".Main")).toUri(0);
    }

    static void chooseFromPopup(int itemId) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Finds the item by id in the most recent popup and calls its listener directly; findItem
        // gives null when the menu has no such id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    @Test
    public void theRibbonsLaunchTheirAppsAndContactsAndRemoveApps() {
        Context app = TestSupport.app();
        RibbonItemsTest.installApp("org.example.mail", "Mail");
        RibbonItemsTest.installApp("org.example.maps", "Maps");
        // Apps are added Mail then Maps, the order the ribbon is expected to list them in below.
        Settings.addApps(app, Settings.RIBBON_KEY, launchUri("org.example.mail"), "org.example.mail");
        Settings.addApps(app, Settings.RIBBON_KEY, launchUri("org.example.maps"), "org.example.maps");
        Robolectric.setupContentProvider(FakeContacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Settings.setBoolean(app, "quick_panel_people_ribbon_enabled", true);
        Settings.addPeople(app, FakeContacts.ADA.toString());
        mService = startService();
        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);

        View apps = find(panel(), com.syvonor.ivy.apps.AppsRibbon.class).get(0);
        androidx.recyclerview.widget.RecyclerView appList = apps.findViewById(R.id.recycler_view);
        TestSupport.waitFor("the apps ribbon", () -> TestSupport.texts(appList).equals(java.util.Arrays.asList("Mail", "Maps")));
        // Row 0 is Mail; the click starts its package and closes the panel.
        appList.getChildAt(0).performClick();
        settle();
        assertEquals("org.example.mail", nextStartedActivity().getComponent().getPackageName());
        assertFalse(panelShown());

        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
        // After reopening, a long press on Maps (row 1) and remove leave only the mail package
        // stored.
        appList.getChildAt(1).performLongClick();
        chooseFromPopup(R.id.remove);
        assertEquals(java.util.Arrays.asList("org.example.mail"), RibbonItemsTest.storedApps());

        View people = find(panel(), com.syvonor.ivy.contacts.PeopleRibbon.class).get(0);
        androidx.recyclerview.widget.RecyclerView peopleList = people.findViewById(R.id.recycler_view);
        TestSupport.waitFor("the people ribbon", () -> TestSupport.texts(peopleList).contains("Ada Lovelace"));
        peopleList.getChildAt(0).performClick();
        settle();
        Intent contact = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(FakeContacts.ADA, contact.getData());
    }

    @Test
    public void theDrawerListsSearchesAndAddsAppsToTheRibbon() {
        RibbonItemsTest.installApp("org.example.mail", "Mail");
        RibbonItemsTest.installApp("org.example.maps", "Maps");
        RibbonItemsTest.installApp("org.example.notes", "Notes");
        mService = startService();
        broadcast(QuickPanelController.QuickPanelReceiver.ACTION_SHOW_QUICK_PANEL);
        QuickPanelControllerView controller = window(QuickPanelControllerView.class);
        // The drawer button expands the bottom sheet, which is checked through
        // BottomSheetBehavior's state.
        panel().findViewById(R.id.drawer_fab).performClick();
        settle();
        com.syvonor.ivy.drawer.AppDrawer drawer = controller.findViewById(R.id.app_drawer);
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED,
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(drawer).getState());

        androidx.recyclerview.widget.RecyclerView grid = drawer.findViewById(R.id.recycler_view);
        TestSupport.waitFor("the drawer's apps", () -> TestSupport.texts(grid).containsAll(java.util.Arrays.asList("Mail", "Maps", "Notes")));
        List<String> labels = TestSupport.texts(grid);
        // Labels must come in alphabetical order, which here matches install order.
        assertTrue(labels.indexOf("Mail") < labels.indexOf("Maps") && labels.indexOf("Maps") < labels.indexOf("Notes"));

        ((android.widget.EditText) drawer.findViewById(R.id.search)).setText("ma");
        // The query "ma" keeps Mail and Maps and drops Notes.
        TestSupport.waitFor("the search", () -> TestSupport.texts(grid).equals(java.util.Arrays.asList("Mail", "Maps")));

        grid.getChildAt(1).performLongClick();
        // Adding Maps from the drawer stores it as the only ribbon app, since the ribbon started
        // empty.
        chooseFromPopup(R.id.add);
        assertEquals(java.util.Arrays.asList("org.example.maps"), RibbonItemsTest.storedApps());
    }
}
