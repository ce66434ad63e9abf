/*
 * Hosts the app ribbon screen as two tabs, the item list and the ribbon settings, in a
 * FragmentTabHost built on the child fragment manager. It also adds an action-bar switch that
 * reads and writes the "quick_panel_apps_ribbon_enabled" setting. mId is saved across state
 * restores and passed to both tabs as the "id" argument. The selected tab tag is kept in a static
 * field and reapplied on resume.
 */
package com.syvonor.ivy.fragments.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;

public class AppsFragment extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    /**
     * This field is static, so the last chosen tab is shared by every instance in the process and
     * survives the fragment being recreated.
     */
    private static String sLastTab;
    private IvyActivityCallbacks mCallbacks;
    private FragmentTabHost mTabHost;
    private long mId;
    protected Context mContext;
    protected SwitchCompat mSwitch;

    /**
     * Both tabs receive the same argument bundle, which carries "id".
     */
    public void addTabs (FragmentTabHost tabHost, Bundle args) {
        tabHost.addTab(tabHost.newTabSpec("items").setIndicator(getTabIndicator(R.string.items)),
                AppItems.class, args);
        tabHost.addTab(tabHost.newTabSpec("ribbon").setIndicator(getTabIndicator(R.string.settings)),
                AppRibbonSettings.class, args);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        outState.putLong("id", mId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // setup must come before addTabs, since tabs can only be added once the host knows its
        // fragment manager and its R.id.main content container.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.main);
        // The saved id is used only when present; otherwise mId keeps whatever setId stored, or 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            mId = savedInstanceState.getLong("id");
        }
        Bundle args = new Bundle();
        args.putLong("id", mId);
        addTabs(mTabHost, args);
        mTabHost.setOnTabChangedListener(this);
        return mTabHost;
    }

    @Override
    public void onResume () {
        super.onResume();
        if (mCallbacks != null) {
            mCallbacks.setTitle(R.string.apps_ribbon);
        }
        // Reapplies the tab last chosen in any instance; before any tab change has happened, the
        // host's default tab stays.
        if (sLastTab != null) {
            mTabHost.setCurrentTabByTag(sLastTab);
        }
    }

    /**
     * Either onAttach overload may be called, so both capture the host as callbacks when it
     * implements IvyActivityCallbacks. A host without it leaves mCallbacks null, and onResume then
     * skips setting the title.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) activity;
        }
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // The tab host is dropped with the view and rebuilt in the next onCreateView.
        mTabHost = null;
    }

    @Override
    public void onTabChanged (String tabId) {
        sLastTab = tabId;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // setHasOptionsMenu makes the fragment's onCreateOptionsMenu run, which is where the
        // switch gets wired up.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    protected View getTabIndicator(int titleRes) {
        // Inflated with a null root, so the layout's own root becomes the tab indicator view.
        View v = LayoutInflater.from(mContext).inflate(R.layout.tab_layout, null);
        TextView tv = v.findViewById(R.id.textView);
        tv.setText(titleRes);
        return v;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_switch, menu);
        MenuItem item = menu.findItem(R.id.menu_switch);
        View view = item.getActionView();
        mSwitch = view.findViewById(R.id.switchForActionBar);
        // The saved state is applied before the click listener is attached, so setting it does not
        // register as a user toggle.
        setState();
        mSwitch.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.menu_switch) {
            // Selecting the switch's menu item is consumed here; the state change itself is
            // handled by the switch's click listener.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setState() {
        // With nothing stored, the ribbon counts as enabled. post defers the update to the
        // switch's message queue, after the action view is attached.
        final boolean enabled = Settings.getBoolean(mContext, "quick_panel_apps_ribbon_enabled", true);
        mSwitch.post(() -> {
            mSwitch.setChecked(enabled);
            mSwitch.setText(enabled ? R.string.enabled : R.string.disabled);
        });
    }

    private void setChecked(boolean checked) {
        mSwitch.setText(checked ? R.string.enabled : R.string.disabled);
        Settings.setBoolean(mContext, "quick_panel_apps_ribbon_enabled", checked);
    }

    @Override
    public void onClick (View v) {
        if (v == mSwitch) {
            // When the click arrives, the switch has already toggled, so isChecked holds the new
            // state; that state is saved and the label updated.
            boolean checked = mSwitch.isChecked();
            mSwitch.setChecked(checked);
            setChecked(checked);
        }
    }
}
