/*
 * Builds a two-tab screen for one RSS feed id, with an items tab (RssItems) and a settings tab
 * (RssSettings), and puts an on/off switch for the quick_panel_rss_enabled setting in the action
 * bar. onCreate captures the activity as mContext, which the tab indicators and Settings calls use
 * later. The id comes from setId or from saved state and is handed to both tabs as an argument.
 * Each tab change is written to a static field and reapplied in onResume, which also sets the
 * title when the host implements IvyActivityCallbacks.
 */
package com.syvonor.ivy.fragments.rss;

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

public class RssFragment extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    private FragmentTabHost mTabHost;
    private long mId;

    /**
     * Static, so the last selected tab tag is shared by every instance and outlives a single
     * fragment; it stays null until the user first changes tab.
     */
    private static String sLastTab = null;

    private IvyActivityCallbacks mCallbacks;

    protected Context mContext;
    protected SwitchCompat mSwitch;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the feed id across recreation; onCreateView reads it back before building the tab
        // arguments.
        outState.putLong("id", mId);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("UseRequireInsteadOfGet")
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        // The tab host is built in code and becomes the whole fragment view; tab fragments go into
        // the container R.id.main through the child fragment manager.
        mTabHost = new FragmentTabHost(getActivity());
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.main);

        // A saved id overrides one given through setId, so the feed shown survives recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            mId = savedInstanceState.getLong("id");
        }

        // Both tabs share this bundle, so each receives the feed id under "id".
        final Bundle params = new Bundle();
        params.putLong("id", mId);

        mTabHost.addTab(mTabHost.newTabSpec("items")
                .setIndicator(getTabIndicator(R.string.items)), RssItems.class, params);
        mTabHost.addTab(mTabHost.newTabSpec("settings")
                .setIndicator(getTabIndicator(R.string.settings)), RssSettings.class, params);
        mTabHost.setOnTabChangedListener(this);

        return mTabHost;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallbacks != null) {
            mCallbacks.setTitle(R.string.rss_feed);
        }
        // Reapplies the tab chosen earlier, even one chosen in another instance, since sLastTab is
        // static.
        if (sLastTab != null) {
            mTabHost.setCurrentTabByTag(sLastTab);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference once the view is gone; onResume only runs while a view exists.
        mTabHost = null;
    }

    public void onTabChanged(String tabId) {
        sLastTab = tabId;
    }

    public void setId(final long id) {
        mId = id;
    }

    @SuppressLint("UseRequireInsteadOfGet")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @SuppressLint("UseRequireInsteadOfGet")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_switch, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_switch);

        // The switch lives in the menu item's action view, so it exists only after the menu is
        // inflated; setState and onClick both depend on that.
        mSwitch = menuItem.getActionView().findViewById(R.id.switchForActionBar);
        setState();
        mSwitch.setOnClickListener(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_switch) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        // By the time the click arrives the switch has already toggled, so its current state is
        // the value to store.
        final boolean checked = mSwitch.isChecked();
        mSwitch.setChecked(checked);
        setChecked(checked);
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private void setState() {
        boolean enabled = Settings.getBoolean(mContext, "quick_panel_rss_enabled", false);

        // Posted so the checked state and label are applied from the switch's message queue rather
        // than during menu creation.
        mSwitch.post(() -> {
            mSwitch.setChecked(enabled);
            mSwitch.setText(enabled ? R.string.enabled : R.string.disabled);
        });
    }

    private void setChecked(boolean checked) {
        // Uses the same key setState reads, so the next menu inflation shows the stored choice.
        mSwitch.setText(checked ? R.string.enabled : R.string.disabled);
        Settings.setBoolean(mContext, "quick_panel_rss_enabled", checked);
    }

    @SuppressLint("InflateParams")
    protected View getTabIndicator(final int title) {
        final View view = LayoutInflater.from(mContext).inflate(
                R.layout.tab_layout, null);
        final TextView tv = view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }
}
