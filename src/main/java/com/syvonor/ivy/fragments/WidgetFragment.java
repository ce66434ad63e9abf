/*
 * Screen for widgets with two tabs, items and settings, hosted in a `FragmentTabHost` through the
 * child fragment manager. Each tab gets the widget id `mId` in a bundle under "id". `setId` must
 * therefore run before `onCreateView`, or the id must come back from saved state. An action bar
 * switch shows and toggles the `Settings.WIDGETS[0]` flag, enables or disables the
 * `WidgetShortcut` component to match, and starts `IvyService`. The last chosen tab is kept in a
 * static field and reselected on resume.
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

public class WidgetFragment extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    /**
     * Static, so the remembered tab is shared by every instance and outlives recreation of this
     * fragment.
     */
    private static String sLastTab;
    private FragmentTabHost mTabHost;
    private IvyActivityCallbacks mCallbacks;
    private long mId;

    protected Context mContext;
    protected SwitchCompat mSwitch;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the id lets a recreated fragment hand the same id to its tabs.
        outState.putLong("id", mId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // Tab contents go into the `R.id.main` container and are managed as child fragments of
        // this one.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.main);

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("id")) {
                mId = savedInstanceState.getLong("id");
            }
        }

        // The same bundle is passed to both tabs, so each receives the identical id.
        Bundle bundle = new Bundle();
        bundle.putLong("id", mId);

        mTabHost.addTab(mTabHost.newTabSpec("items").setIndicator(
                        getTabIndicator(R.string.items)),
                WidgetItems.class, bundle);
        mTabHost.addTab(mTabHost.newTabSpec("settings").setIndicator(
                        getTabIndicator(R.string.settings)),
                WidgetSettings.class, bundle);
        mTabHost.setOnTabChangedListener(this);
        return mTabHost;
    }

    @Override
    public void onResume() {
        super.onResume();
        // `mCallbacks` stays null when the host activity does not implement
        // `IvyActivityCallbacks`, and the title is then left alone.
        if(mCallbacks != null) {
            mCallbacks.setTitle(R.string.widgets);
        }
        if (sLastTab != null) {
            mTabHost.setCurrentTabByTag(sLastTab);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        // Both attach overloads store the host as callbacks when it implements the interface, so
        // `mCallbacks` is set whichever one the framework calls.
        super.onAttach(context);
        if(context instanceof IvyActivityCallbacks) {
            mCallbacks = (IvyActivityCallbacks) context;
        }
    }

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
        // The tab host is released with the view; it is only usable between `onCreateView` and
        // `onDestroyView`.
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
        // Registers this fragment for the options menu, so `onCreateOptionsMenu` adds the switch.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_switch, menu);
        mSwitch = (SwitchCompat) menu.findItem(R.id.menu_switch).getActionView().findViewById(R.id.switchForActionBar);
        // The switch shows the stored state before its click listener is attached.
        setState();
        mSwitch.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id == R.id.menu_switch) {
            // The menu item itself is consumed here; toggling is handled by the switch's own click
            // listener.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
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
        // By the time the click arrives the switch has already toggled, so its current checked
        // state is the new value to store.
        final boolean newState = mSwitch.isChecked();
        mSwitch.setChecked(newState);
        setChecked(newState);

        Intent sendIntent = new Intent(mContext, IvyService.class);
        // The service is started with a plain intent after every toggle, whether it was turned on
        // or off.
        mContext.startService(sendIntent);
    }

    private void setState() {
        final boolean state = Settings.getBoolean(mContext, Settings.WIDGETS[0], false);
        // Posted to the switch's message queue, so the checked state and text are applied after
        // this call returns rather than inline.
        mSwitch.post(new Runnable() {
            @Override
            public void run() {
                mSwitch.setChecked(state);
                mSwitch.setText((state ? R.string.enabled : R.string.disabled));
            }
        });
    }

    private void setChecked(boolean newState) {
        mSwitch.setText((newState ? R.string.enabled : R.string.disabled));
        Settings.setBoolean(mContext, Settings.WIDGETS[0], newState);
        // Enables or disables the `WidgetShortcut` component so it follows the stored flag.
        ShortcutPickerHelper.setComponentState(mContext, WidgetShortcut.class, newState);
    }

    protected View getTabIndicator(int title) {
        View view = LayoutInflater.from(mContext).inflate(
                IvyApplication.getDarkMode() ? R.layout.tab_layout_dark : R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

}
