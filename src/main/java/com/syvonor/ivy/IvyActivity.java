/*
 * The app's settings screen: it applies the stored night mode, fills in default settings on the
 * first launch, and shows MainSettings in the container. Each other screen is chosen by its title
 * string through switchFragmentByTitle, which screens call back through IvyActivityCallbacks and
 * which launch intents with a widgets or people action also reach. Back first asks the current
 * screen, then returns to a fresh main menu, and only leaves the activity from the main menu.
 * Widget configure results are passed on to the widgets screen while it is showing.
 */
package com.syvonor.ivy;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.AppDrawerSettings;
import com.syvonor.ivy.fragments.AppSettings;
import com.syvonor.ivy.fragments.FragmentCallbacks;
import com.syvonor.ivy.fragments.HandleSettings;
import com.syvonor.ivy.fragments.MainSettings;
import com.syvonor.ivy.fragments.PanelSettings;
import com.syvonor.ivy.fragments.RibbonSettings;
import com.syvonor.ivy.fragments.app.AppsFragment;
import com.syvonor.ivy.fragments.clock.ClockSettings;
import com.syvonor.ivy.fragments.help.HelpFragment;
import com.syvonor.ivy.fragments.people.PeopleItems;
import com.syvonor.ivy.fragments.rss.RssFragment;
import com.syvonor.ivy.fragments.widgets.WidgetFragment;
import com.syvonor.ivy.fragments.widgets.WidgetItems;

/**
 * The settings activity: shows the main menu and opens each screen in its place.
 */
public class IvyActivity extends AppCompatActivity implements IvyActivityCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the first layout is already drawn in the stored mode; with
        // nothing stored, the mode follows the system.
        getDelegate().setLocalNightMode(Settings.getInt(this, Settings.NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ivy_activity);

        // WELCOME is false only until the first launch has written the defaults, so later launches
        // keep whatever the user has changed.
        if (!Settings.getBoolean(this, Settings.WELCOME, false)) {
            Settings.setAppDefaults(this);
            Settings.setBoolean(this, Settings.WELCOME, true);
        }

        // After a recreation the fragment manager restores the shown screen itself; adding
        // MainSettings again would replace it, and the launch intent would be handled a second
        // time.
        if (savedInstanceState == null) {
            // commitNow puts the main menu in place at once, so a screen that openScreenFor queues
            // next replaces it rather than racing with it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainSettings())
                    .commitNow();
            openScreenFor(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent for any later reader.
        setIntent(intent);
        openScreenFor(intent);
    }

    private void openScreenFor(Intent intent) {
        // A null or unknown action matches neither constant, so the main menu stays.
        String action = intent.getAction();
        if (WidgetFragment.LAUNCH_ACTION.equals(action)) {
            switchFragmentByTitle(R.string.widgets);
        } else if (PeopleItems.ACTION_LAUNCH.equals(action)) {
            switchFragmentByTitle(R.string.people_ribbon);
        }
    }

    /**
     * The screen for a title that FragmentHelper.getFragmentResForId gives, or null.
     */
    private static Fragment getFragmentForTitle(int titleId) {
        if (titleId == R.string.settings) {
            return new AppSettings();
        } else if (titleId == R.string.quick_panel) {
            return new PanelSettings();
        } else if (titleId == R.string.handle) {
            return new HandleSettings();
        } else if (titleId == R.string.ribbon_settings) {
            return new RibbonSettings();
        } else if (titleId == R.string.clock_settings) {
            return new ClockSettings();
        } else if (titleId == R.string.app_drawer_settings) {
            return new AppDrawerSettings();
        } else if (titleId == R.string.apps_ribbon) {
            return new AppsFragment();
        } else if (titleId == R.string.people_ribbon) {
            return new PeopleItems();
        } else if (titleId == R.string.rss) {
            return new RssFragment();
        } else if (titleId == R.string.widgets) {
            return new WidgetFragment();
        } else if (titleId == R.string.help_title) {
            return new HelpFragment();
        }
        // Titles not listed here are ignored by switchFragmentByTitle.
        return null;
    }

    @Override
    public void switchFragmentByTitle(int titleId) {
        Fragment fragment = getFragmentForTitle(titleId);
        // An unknown title leaves both the screen and the title unchanged.
        if (fragment == null) {
            return;
        }
        showScreen(fragment);
        setTitle(titleId);
    }

    private void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // The screen gets the first chance at back; returning true means it handled the press
        // itself.
        if (current instanceof FragmentCallbacks && ((FragmentCallbacks) current).onBackPressed()) {
            return;
        }
        // Any other screen goes back to the main menu instead of finishing the activity.
        if (!(current instanceof MainSettings)) {
            // The main menu comes back as a new MainSettings, which loads its summaries as stored now.
            showScreen(new MainSettings());
            return;
        }
        super.onBackPressed();
    }

    /**
     * AppWidgetHost starts a widget's configure screen for this activity, so its result comes
     * here and goes on to the widgets screen, which hands it to its WidgetItems tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // A result that arrives while another screen is showing is dropped.
        if (requestCode == WidgetItems.REQUEST_CREATE_APPWIDGET && current instanceof WidgetFragment) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }
}
