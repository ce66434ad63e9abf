/*
 * Drives the launched activity through the RSS screen and the help screen, then checks what
 * reaches the Settings store and what shows on screen. setUp launches a fresh activity before each
 * test. chooseCategory opens the category dialog from the floating button, and addCustom builds on
 * it to submit a typed address. storedFeeds reads the stored feeds back as "name address" strings
 * so whole lists can be compared. tearDown clears the system property that the empty-help test
 * sets, so the property cannot reach later tests run in the same JVM.
 */
package com.syvonor.ivy;

import static com.syvonor.ivy.IvyActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.help.HelpFragment;
import com.syvonor.ivy.fragments.rss.RssFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RssAndHelpTest extends IvyTestCase {

    /**
     * Activity under test, replaced by setUp before every test so no test sees another's screen
     * state.
     */
    private IvyActivity mActivity;

    @Before
    public void setUp() {
        // The controller goes into mController, which this class does not declare, and the
        // activity is taken from it.
        mController = IvyActivityTest.launch();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // Only helpWithoutQuestionsShowsTheEmptyText sets this property, but clearing it after
        // every test costs nothing and keeps that test's empty database from leaking into others.
        System.clearProperty("firebase.database");
    }

    static List<String> storedFeeds() {
        List<String> out = new ArrayList<>();
        Cursor c = Settings.getRssFeeds(TestSupport.app());
        if (c == null) return out;
        do {
            out.add(c.getString(c.getColumnIndex("rss_name")) + " " + c.getString(c.getColumnIndex("rss_data")));
        } while (c.moveToNext());
        c.close();
        return out;
    }

    /**
     * Switches to the items tab, taps the floating button, and clicks the list entry whose text
     * equals the category exactly. It returns the category dialog so callers can tell the next
     * dialog apart from it. An unknown category fails with an AssertionError carrying the category
     * name.
     */
    private AlertDialog chooseCategory(String category) {
        RibbonItemsTest.tab(mActivity, "items");
        mActivity.findViewById(R.id.fab).performClick();
        // Runs pending main-thread work so that the dialog opened by the click exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = categories.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(category)) {
                // The child index, position and id are all i, so the click matches the adapter
                // entry that was compared.
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return categories;
            }
        }
        throw new AssertionError(category);
    }

    /** Enters the URL in the custom feed dialog. */
    private void addCustom(String url) {
        AlertDialog categories = chooseCategory("Custom");
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms that choosing "Custom" opened a second dialog rather than leaving the category
        // dialog as the latest.
        assertTrue(custom != categories);
        ((com.google.android.material.textfield.TextInputLayout) custom.findViewById(R.id.url)).getEditText().setText(url);
        // Resets the toast record just before submitting, so the count that callers wait on starts
        // at zero for this submission.
        ShadowToast.reset();
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    }

    @Test
    public void aCustomUrlIsStoredUnderItsChannelsTitleOnlyWhenItServesAFeed() throws Exception {
        // The server is closed by try-with-resources even when an assertion fails. Neither the
        // plain page nor an empty address may store anything; each must instead produce the "not
        // valid" toast. Only the feed address is stored, and it is stored under its channel title
        // "Garden Weekly", not under the address.
        try (FeedServer server = new FeedServer()) {
            open(mActivity, "rss");
            addCustom(server.url("/page.html"));
            TestSupport.waitFor("the reader's answer", () -> ShadowToast.shownToastCount() > 1);
            assertEquals("That address is not valid", ShadowToast.getTextOfLatestToast());
            addCustom("");
            TestSupport.waitFor("the reader's answer", () -> ShadowToast.shownToastCount() > 1);
            assertEquals("That address is not valid", ShadowToast.getTextOfLatestToast());
            assertTrue(storedFeeds().isEmpty());

            addCustom(server.url("/feed.xml"));
            // Storing happens off the test thread, so the test polls until a row appears instead
            // of asserting at once.
            TestSupport.waitFor("the feed stored", () -> !storedFeeds().isEmpty());
            assertEquals(Arrays.asList("Garden Weekly " + server.url("/feed.xml")), storedFeeds());
        }
    }

    @Test
    public void rssScreenSwitchAndSettingsStoreTheirKeys() {
        assertTrue(open(mActivity, "rss") instanceof RssFragment);
        ((SwitchCompat) mActivity.findViewById(R.id.switchForActionBar)).performClick();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) RibbonItemsTest.tab(mActivity, "settings");
        TestSupport.drain();
        // callChangeListener hands the values straight to each preference's listener without using
        // the UI. The string "6" must be stored as the int 6 and "2" as the int 2, while the
        // refresh frequency stays the string "900000".
        settings.findPreference("scroll_speed").callChangeListener("6");
        settings.findPreference("refresh_frequency").callChangeListener("900000");
        settings.findPreference("change_options").callChangeListener("2");
        TestSupport.drain();

        assertTrue(Settings.getBoolean(mActivity, "quick_panel_rss_enabled", false));
        assertEquals(6, Settings.getInt(mActivity, "quick_panel_rss_scroll_speed", 0));
        assertEquals("900000", Settings.getString(mActivity, "quick_panel_rss_scroll_refresh_frequency", null));
        assertEquals(2, Settings.getInt(mActivity, "quick_panel_rss_scroll_change_options", 0));
    }

    @Test
    public void helpListsTheQuestionsAndGoOpensTheScreenTheyName() {
        HelpFragment help = (HelpFragment) open(mActivity, "help");
        assertEquals("Help", mActivity.getTitle().toString());
        RecyclerView list = mActivity.findViewById(R.id.recycler_view);
        // The questions load asynchronously, so the test waits for all three to be shown before
        // reading the first.
        TestSupport.waitFor("the questions", () -> TestSupport.texts(list).size() == 3);
        assertEquals("How do I open the quick panel?", TestSupport.texts(list).get(0));

        // Opens the second question's answer. Its positive button must switch to the screen the
        // answer names, here the Apps ribbon, with both the title and the fragment changed.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.drain();
        assertEquals("Apps ribbon", mActivity.getTitle().toString());
        assertTrue(IvyActivityTest.screen(mActivity) instanceof com.syvonor.ivy.fragments.app.AppsFragment);
    }

    @Test
    public void helpWithoutQuestionsShowsTheEmptyText() throws Exception {
        // Writes a temporary JSON file holding only "{}" and points the firebase.database property
        // at it. With no questions, the empty text must become visible while the spinner and the
        // list stay gone.
        File empty = File.createTempFile("database", ".json");
        Files.write(empty.toPath(), "{}".getBytes());
        System.setProperty("firebase.database", empty.getPath());
        open(mActivity, "help");
        View text = mActivity.findViewById(R.id.empty);
        TestSupport.waitFor("the empty text", () -> text.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mActivity.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void feedsAreAddedByCategoryListedByNameAndSwipedAway() throws Exception {
        open(mActivity, "rss");
        AlertDialog categories = chooseCategory("News");
        // The feed list for the category arrives asynchronously, so the test waits until a dialog
        // other than the category dialog is the latest one.
        TestSupport.waitFor("the news feeds", () -> ShadowDialog.getLatestDialog() != categories);
        AlertDialog feeds = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = feeds.getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) offered.add(choices.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("Business News", "Local News", "World News"), offered);
        // Ticks Business News (position 0) and World News (position 2), leaving Local News
        // unticked, before confirming.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        feeds.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.drain();

        // The stored rows come back with World News first. The list on screen, waited for below,
        // shows the same two feeds in name order.
        assertEquals(Arrays.asList("World News http://127.0.0.1:8080/feeds/world.xml",
                "Business News http://127.0.0.1:8080/feeds/business.xml"), storedFeeds());
        RecyclerView list = mActivity.findViewById(R.id.recycler_view);
        TestSupport.waitFor("the feeds listed", () -> TestSupport.texts(list).equals(Arrays.asList("Business News", "World News")));

        // Swiping position 0 (Business News) to the right through the list's touch callback must
        // delete that feed's stored row and leave World News.
        RibbonItemsTest.touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        TestSupport.drain();
        assertEquals(Arrays.asList("World News http://127.0.0.1:8080/feeds/world.xml"), storedFeeds());
    }
}
