/*
 * Robolectric tests of the settings screens for the app and people ribbons. Each test launches
 * IvyActivity, opens a screen and tab, then acts through dialogs, result intents, the list's
 * ItemTouchHelper callback or the action bar switch. It then reads back what Settings stored. The
 * helpers register fake packages in the shadow package manager, list the ribbon's stored package
 * names in order, and drag or swipe rows by calling the callback directly. TestSupport.drain
 * follows each action, and only then are the stored rows read back.
 */
package com.syvonor.ivy;

import static com.syvonor.ivy.IvyActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.app.AppRibbonSettings;
import com.syvonor.ivy.fragments.people.PeopleItems;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RibbonItemsTest extends IvyTestCase {



    /** Installs a package with one activity that answers the given action (and category). */
    static void install(String pkg, String label, String action, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.name = pkg + ".Main";
        activity.packageName = pkg;
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        // The package and its activity share one ApplicationInfo, so both carry the same package
        // name and label.
        activity.applicationInfo = info.applicationInfo;
        shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
        shadowOf(TestSupport.app().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        // The filter has the given action, plus the category only when one is given: installApp
        // passes MAIN with LAUNCHER, while the other tests pass a shortcut or theme action with no
        // category.
        if (category != null) filter.addCategory(category);
        shadowOf(TestSupport.app().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    static android.content.pm.ApplicationInfo appInfo(String pkg) {
        try {
            return TestSupport.app().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package fails the test with AssertionError, so callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static void installApp(String pkg, String label) {
        install(pkg, label, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    static List<String> storedApps() {
        List<String> out = new ArrayList<>();
        Cursor c = Settings.getApps(TestSupport.app(), Settings.RIBBON_KEY);
        // A null cursor means nothing is stored, which gives an empty list. The do-while reads
        // before it moves, relying on getApps returning the cursor already on its first row.
        if (c == null) return out;
        do {
            // Package names come in cursor order, which the assertions treat as ribbon order.
            out.add(c.getString(c.getColumnIndex("package_name")));
        } while (c.moveToNext());
        c.close();
        return out;
    }

    /** Shows the tab (the last one chosen is remembered across screens). */
    static Fragment tab(IvyActivity activity, String tag) {
        ((android.widget.TabHost) IvyActivityTest.screen(activity).getView()).setCurrentTabByTag(tag);
        return tab(activity);
    }

    private static Fragment tab(IvyActivity activity) {
        // Running the main looper commits the pending fragment transaction, so findFragmentById
        // sees the newly chosen tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return IvyActivityTest.loaded(IvyActivityTest.screen(activity).getChildFragmentManager().findFragmentById(R.id.main));
    }

    /** The drag and swipe callback of the list's ItemTouchHelper. */
    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // An ItemTouchHelper attached to a list is registered as one of its item decorations, so
        // it is found by scanning them; its callback sits in the private mCallback field and is
        // read by reflection.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        // Fails the test when the list has no ItemTouchHelper.
        throw new AssertionError("no ItemTouchHelper");
    }

    /** Drags the first row to the last place, one row at a time, and lets go. */
    static void dragFirstToLast(RecyclerView list, ItemTouchHelper.Callback callback) {
        int last = list.getAdapter().getItemCount() - 1;
        for (int i = 0; i < last; i++) {
            // Each onMove moves row i onto i + 1, so the first row steps down one place at a time:
            // with rows Mail and Notes there is a single onMove(0, 1), and storedApps is then
            // expected to read Notes, Mail.
            callback.onMove(list, list.findViewHolderForAdapterPosition(i), list.findViewHolderForAdapterPosition(i + 1));
        }
        // clearView is called on the row at its new last position to end the drag; the stored
        // order is checked only after this and drain.
        callback.clearView(list, list.findViewHolderForAdapterPosition(last));
        TestSupport.drain();
    }

    private static void tick(ListView choices, String label) {
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Rows are matched by the adapter item's toString, and the first match is clicked.
            // getChildAt(i) is the i-th visible child, so it equals position i only while the list
            // is not scrolled.
            if (label.equals(choices.getAdapter().getItem(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private static void awaitTexts(IvyActivity activity, String... texts) {
        TestSupport.waitFor(Arrays.toString(texts), () ->
                TestSupport.texts(activity.findViewById(R.id.recycler_view)).containsAll(Arrays.asList(texts)));
    }

    @Test
    public void appsArePickedReorderedAndSwipedAway() throws Exception {
        installApp("org.example.mail", "Mail");
        installApp("org.example.maps", "Maps");
        installApp("org.example.notes", "Notes");
        mController = IvyActivityTest.launch();
        IvyActivity activity = mController.get();
        open(activity, "apps");
        assertEquals("Apps ribbon", activity.getTitle().toString());
        tab(activity, "items");

        activity.findViewById(R.id.app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The number of apps offered before any pick, kept so the second picker can be compared
        // with it.
        int offered = choices.getAdapter().getCount();
        tick(choices, "Mail");
        tick(choices, "Notes");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.drain();

        assertEquals(Arrays.asList("org.example.mail", "org.example.notes"), storedApps());
        Cursor c = Settings.getApps(activity, Settings.RIBBON_KEY);
        // The data column holds the launch intent as a URI string, and parseUri recovers its
        // component.
        Intent launch = Intent.parseUri(c.getString(c.getColumnIndex("data")), 0);
        c.close();
        assertEquals(new ComponentName("org.example.mail", "org.example.mail.Main"), launch.getComponent());
        awaitTexts(activity, "Mail", "Notes");

        // the picker leaves out what is already chosen
        activity.findViewById(R.id.app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two apps are already chosen, so the second picker offers exactly two fewer.
        assertEquals(offered - 2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        dragFirstToLast(list, touchCallback(list));
        assertEquals(Arrays.asList("org.example.notes", "org.example.mail"), storedApps());

        awaitTexts(activity, "Notes", "Mail");
        // Swiping row 0, Notes, to the left removes it from storage.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        TestSupport.drain();
        assertEquals(Arrays.asList("org.example.mail"), storedApps());

        // an app no longer installed is listed by its intent
        String gone = QuickPanelTest.launchUri("org.example.gone");
        // The package is not installed, so its row is expected to show the stored intent URI as
        // its text.
        Settings.addApps(activity, Settings.RIBBON_KEY, gone, "org.example.gone");
        awaitTexts(activity, gone);
    }

    @Test
    public void aShortcutIsAddedThroughTheSystemChooser() {
        // Dialer only answers ACTION_CREATE_SHORTCUT, with no category.
        install("org.example.dialer", "Dialer", Intent.ACTION_CREATE_SHORTCUT, null);
        mController = IvyActivityTest.launch();
        IvyActivity activity = mController.get();
        open(activity, "apps");
        tab(activity, "items");

        activity.findViewById(R.id.shortcut).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, chooser.getAction());
        // First step: the system chooser returns the picked component, and the screen then starts
        // ACTION_CREATE_SHORTCUT on it.
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("org.example.dialer", "org.example.dialer.Main"));

        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.getAction());
        Intent call = new Intent(Intent.ACTION_VIEW).setClassName("org.example.dialer", "org.example.dialer.Main");
        // Second step: the shortcut's intent and name arrive as extras; the row is stored under
        // the dialer's package and labelled with the name.
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ada"));
        TestSupport.drain();

        assertEquals(Arrays.asList("org.example.dialer"), storedApps());
        awaitTexts(activity, "Call Ada");
    }

    @Test
    public void iconPackListOffersNoneAndEachInstalledPack() {
        // The icon pack is found because its activity answers com.novalauncher.THEME.
        install("org.example.icons", "Round icons", "com.novalauncher.THEME", null);
        mController = IvyActivityTest.launch();
        IvyActivity activity = mController.get();
        open(activity, "apps");
        SwitchCompat ribbonSwitch = activity.findViewById(R.id.switchForActionBar);
        ribbonSwitch.performClick();
        TestSupport.drain();
        // The switch starts on, and the click stores false; the read defaults to true, so it only
        // passes when false was written.
        assertFalse(Settings.getBoolean(activity, "quick_panel_apps_ribbon_enabled", true));

        AppRibbonSettings settings = (AppRibbonSettings) tab(activity, "ribbon");
        TestSupport.drain();
        ListPreference packs = settings.findPreference("icon_pack");
        // The entries start with "None", followed by each installed pack's label.
        assertEquals(Arrays.asList("None", "Round icons"), Arrays.asList(packs.getEntries()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));

        packs.callChangeListener("org.example.icons");
        TestSupport.drain();
        assertEquals("org.example.icons", Settings.getString(activity, "quick_panel_icon_pack_package_name", null));
        packs.callChangeListener("none");
        TestSupport.drain();
        // Choosing "none" leaves the stored package read as empty.
        assertEquals("", Settings.getString(activity, "quick_panel_icon_pack_package_name", ""));
    }

    @Test
    public void peopleNeedTheContactsPermissionAndArePickedReorderedAndRemoved() throws Exception {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        mController = IvyActivityTest.launch();
        IvyActivity activity = mController.get();
        open(activity, "people");
        SwitchCompat peopleSwitch = activity.findViewById(R.id.switchForActionBar);

        // Without READ_CONTACTS, the click asks for the permission and leaves both the switch and
        // the setting off.
        peopleSwitch.performClick();
        TestSupport.drain();
        assertFalse(peopleSwitch.isChecked());
        assertFalse(Settings.getBoolean(activity, "quick_panel_people_ribbon_enabled", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Once the permission is granted and the result delivered, both the switch and the stored
        // flag turn on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.drain();
        assertTrue(peopleSwitch.isChecked());
        assertTrue(Settings.getBoolean(activity, "quick_panel_people_ribbon_enabled", false));

        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.fab).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(i == 0 ? FakeContacts.ADA : ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("8").build()));
            TestSupport.drain();
        }
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestSupport.waitFor("both people", () -> list.getChildCount() == 2);
        awaitTexts(activity, "Ada Lovelace");
        ImageView photo = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image);
        // The contact photo loads in the background, so the test polls for a drawable.
        TestSupport.waitFor("the contact's drawable", () -> photo.getDrawable() != null);

        dragFirstToLast(list, touchCallback(list));
        Cursor c = Settings.getPeople(activity);
        // After the drag, the first stored person is the contact ending in /8.
        assertTrue(c.getString(c.getColumnIndex("data")).endsWith("/8"));
        c.close();

        awaitTexts(activity, "Ada Lovelace");
        // Swiping row 0, contact 8, away leaves ADA as the only stored person.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        TestSupport.drain();
        c = Settings.getPeople(activity);
        assertEquals(FakeContacts.ADA.toString(), c.getString(c.getColumnIndex("data")));
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void thePeopleIntentOpensThePeopleScreenAndTurnsItOn() {
        Intent intent = new Intent(PeopleItems.ACTION_LAUNCH).setClass(TestSupport.app(), IvyActivity.class)
                .putExtra(PeopleItems.EXTRA_AUTO_ENABLE, true);
        // READ_CONTACTS is granted before launch, so the intent can turn the ribbon on without
        // asking for the permission.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        mController = Robolectric.buildActivity(IvyActivity.class, intent).setup();
        TestSupport.drain();
        assertTrue(IvyActivityTest.screen(mController.get()) instanceof PeopleItems);
        assertTrue(Settings.getBoolean(mController.get(), "quick_panel_people_ribbon_enabled", false));
        assertTrue(((SwitchCompat) mController.get().findViewById(R.id.switchForActionBar)).isChecked());

        // the intent turns it on once: a later visit changes nothing
        mController.get().onBackPressed();
        open(mController.get(), "people");
        assertTrue(Settings.getBoolean(mController.get(), "quick_panel_people_ribbon_enabled", false));
    }
}
