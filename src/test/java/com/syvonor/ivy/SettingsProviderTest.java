/*
 * Tests the content provider behind Settings: storing a key replaces its row and notifies that
 * key's URI, ribbon app rows keep an order by priority that moves can rearrange, and deletions
 * work by key pattern, widget id, row id and package. The row helper reads an app's current row
 * and turns it into the values that moveApp takes.
 */
package com.syvonor.ivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest extends IvyTestCase {


    /**
     * Queries APPS_URI for the package's row and copies its _id and priority, with ribbon set to
     * RIBBON_KEY. It reads the first row, so the package must already be stored.
     */
    private static ContentValues row(String packageName) {
        Cursor c = TestSupport.app().getContentResolver().query(SettingsProvider.APPS_URI, null,
                "package_name=?", new String[]{packageName}, null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        values.put("_id", c.getString(c.getColumnIndex("_id")));
        values.put("priority", c.getString(c.getColumnIndex("priority")));
        values.put("ribbon", Settings.RIBBON_KEY);
        c.close();
        return values;
    }

    @Test
    public void settingReplacesItsKeyAndNotifiesTheKeysUri() {
        ContentResolver cr = TestSupport.app().getContentResolver();
        List<Uri> changes = new ArrayList<>();
        // The handler posts callbacks to the main looper, so the URIs are only collected once
        // drain runs that looper's pending work.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        cr.registerContentObserver(Settings.getUriFor("quick_panel_gravity"), false, observer);

        // Two writes to one key must leave a single row holding the last value, "right", and
        // notify the key's URI once for each write.
        Settings.setString(TestSupport.app(), "quick_panel_gravity", "left");
        Settings.setString(TestSupport.app(), "quick_panel_gravity", "right");
        TestSupport.drain();

        assertEquals("right", Settings.getString(TestSupport.app(), "quick_panel_gravity", null));
        Cursor c = cr.query(SettingsProvider.SETTINGS_URI, null, "key=?", new String[]{"quick_panel_gravity"}, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(Arrays.asList(Settings.getUriFor("quick_panel_gravity"), Settings.getUriFor("quick_panel_gravity")), changes);
        cr.unregisterContentObserver(observer);
    }

    @Test
    public void newRowsComeLastAndAMoveShiftsTheRowsBetween() {
        // Appends A, B and C in that order, so each new row comes after the ones already there.
        Settings.addApps(TestSupport.app(), Settings.RIBBON_KEY, Arrays.asList("a", "b", "c"),
                Arrays.asList("A", "B", "C"), null);
        TestSupport.drain();
        assertEquals(Arrays.asList("A", "B", "C"), RibbonItemsTest.storedApps());

        // the first moved onto the last
        ContentValues move = row("A");
        // Giving A the priority of C moves A to the end, and B and C each shift up one place,
        // giving B, C, A.
        move.put("priority", row("C").getAsString("priority"));
        Settings.moveApp(TestSupport.app(), move);
        assertEquals(Arrays.asList("B", "C", "A"), RibbonItemsTest.storedApps());

        // and the last back onto the first
        move = row("A");
        // B is now first, so giving A the priority of B puts A back in front and shifts B and C
        // down: A, B, C.
        move.put("priority", row("B").getAsString("priority"));
        Settings.moveApp(TestSupport.app(), move);
        assertEquals(Arrays.asList("A", "B", "C"), RibbonItemsTest.storedApps());
    }

    @Test
    public void deletesByLikePatternKeyIdAndPackage() {
        Settings.setInt(TestSupport.app(), "widget_min_height", 1);
        Settings.setInt(TestSupport.app(), "widget_gravity", 1);
        Settings.setInt(TestSupport.app(), "height_key_42", 300);
        Settings.setBoolean(TestSupport.app(), "quick_panel_enabled", true);
        Settings.addApps(TestSupport.app(), Settings.RIBBON_KEY, Arrays.asList("a", "b"),
                Arrays.asList("A", "B"), null);
        TestSupport.drain();

        // The pattern delete on WIDGET_KEY must remove widget_gravity. removeWidget(42) must
        // remove height_key_42. A is removed by its row id and B by its package.
        // quick_panel_enabled must survive every one of these deletes.
        Settings.deleteLikeKeys(TestSupport.app(), Settings.WIDGET_KEY);
        Settings.removeWidget(TestSupport.app(), 42);
        Settings.removeApp(TestSupport.app(), row("A").getAsString("_id"), Settings.RIBBON_KEY);
        Settings.deletePackageData(TestSupport.app(), "B");
        TestSupport.drain();

        assertEquals(-1, Settings.getInt(TestSupport.app(), "widget_gravity", -1));
        assertEquals(-1, Settings.getInt(TestSupport.app(), "height_key_42", -1));
        assertTrue(Settings.getBoolean(TestSupport.app(), "quick_panel_enabled", false));
        assertTrue(RibbonItemsTest.storedApps().isEmpty());
    }
}
