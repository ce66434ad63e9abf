/*
 * RSS screen: a FragmentTabHost with an items tab (RssItem) and a settings tab (RssSettings), each
 * given a Bundle with the id that setId supplies and the saved state preserves, plus a static
 * last-tab tag restored on resume. It also puts an on/off switch in the action bar. The switch
 * starts from the stored QUICK_PANEL[12] flag (false if unset); a click saves the new state,
 * enables or disables the WidgetShortcut component through ShortcutPickerHelper and starts
 * IvyService.
 */
package com.syvonor.ivy.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.IvyApplication;
import com.syvonor.ivy.IvyService;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.shortcuts.WidgetShortcut;
import com.syvonor.ivy.utils.ShortcutPickerHelper;

import java.lang.reflect.Field;

public class RssFragment extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {
    /**
     * Static, so all instances of this class share it; it is separate from RibbonFragment's field
     * of the same name.
     */
    private static String sLastTab;
    private FragmentTabHost mTabHost;
    private IvyActivityCallbacks mCallbacks;
    private long mId;

    protected Context mContext;
    protected SwitchCompat mSwitch;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("id", mId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.main);

        // A saved id takes precedence over one set earlier by setId.
        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            mId = savedInstanceState.getLong("id");
        }

        Bundle b = new Bundle();
        b.putLong("id", mId);

        mTabHost.addTab(mTabHost.newTabSpec("items").setIndicator(getTabIndicator(R.string.items)),
                RssItem.class, b);
        mTabHost.addTab(mTabHost.newTabSpec("settings").setIndicator(getTabIndicator(R.string.settings)),
                RssSettings.class, b);

        mTabHost.setOnTabChangedListener(this);

        return mTabHost;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCallbacks != null)
            mCallbacks.setTitle(R.string.rss_feed);
        // The tab host exists from onCreateView until onDestroyView, which brackets onResume.
        if (sLastTab != null)
            mTabHost.setCurrentTabByTag(sLastTab);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mTabHost = null;
    }

    @Override
    public void onTabChanged(String s) {
        sLastTab = s;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        getActivity().invalidateOptionsMenu();
        // Without this, onCreateOptionsMenu is not called and the switch never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_switch, menu);
        // The switch is the action view of the menu_switch item, so mSwitch stays null until the
        // menu is created.
        mSwitch = (SwitchCompat) menu.findItem(R.id.menu_switch).getActionView().findViewById(R.id.switchForActionBar);
        setState();
        mSwitch.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Selecting the switch item itself is consumed with no action; taps on the switch are
        // handled in onClick.
        switch (item.getItemId()) {
            case R.id.menu_switch:
                returnValue = true;
                break;
        }
        if (!returnValue) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View view) {
        // The switch has already toggled itself before the click listener runs, so isChecked holds
        // the new state and setChecked leaves it unchanged.
        boolean newState = mSwitch.isChecked();
        mSwitch.setChecked(newState);
        setChecked(newState);
        // The service is started on every click, whether the feature was just turned on or off.
        Intent i = new Intent(mContext, IvyService.class);
        mContext.startService(i);
    }

    private void setState() {
        final boolean state = Settings.getBoolean(mContext, Settings.QUICK_PANEL[12], false);
        // The checked state and text are posted, so they are applied on a later pass of the UI
        // thread rather than during menu creation.
        mSwitch.post(new Runnable() {
            @Override
            public void run() {
                mSwitch.setChecked(state);
                mSwitch.setText(state ? R.string.enabled : R.string.disabled);
            }
        });
    }

    private void setChecked(final boolean state) {
        mSwitch.setText(state ? R.string.enabled : R.string.disabled);

        // The stored flag and the WidgetShortcut component state are set from the same value, so
        // the two stay in step.
        Settings.setBoolean(mContext, Settings.QUICK_PANEL[12], state);

        ShortcutPickerHelper.setComponentState(mContext, WidgetShortcut.class, state);
    }

    protected View getTabIndicator(int resId) {
        View view = LayoutInflater.from(mContext).inflate(
                IvyApplication.getDarkMode() ? R.layout.tab_layout_dark : R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(resId);
        return view;
    }
}
