/*
 * Top-level ribbon screen: a FragmentTabHost with an items tab (RibbonItem) and a settings tab
 * (RibbonSettings), each given a Bundle that carries the id. The id comes from setId, survives
 * recreation through the saved-instance state and is read back in onCreateView before that Bundle
 * is built. The tag of the last selected tab is kept in a static field, so every instance shares
 * it, and it is restored in onResume. When the host implements IvyActivityCallbacks, the fragment
 * sets the activity title on resume.
 */
package com.syvonor.ivy.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.IvyApplication;
import com.syvonor.ivy.R;

import java.lang.reflect.Field;

public class RibbonFragment extends Fragment implements TabHost.OnTabChangeListener {
    private static String sLastTab;
    private FragmentTabHost mTabHost;
    private IvyActivityCallbacks mCallbacks;
    private long mId;

    protected Context mContext;

    /**
     * Overridable; called once per onCreateView, and both tabs receive the same bundle holding the
     * id.
     */
    public void addTabs(FragmentTabHost tabHost, Bundle bundle) {
        tabHost.addTab(tabHost.newTabSpec("items").setIndicator(getTabIndicator(R.string.items)),
                RibbonItem.class, bundle);
        tabHost.addTab(tabHost.newTabSpec("ribbon").setIndicator(getTabIndicator(R.string.ribbon_settings)),
                RibbonSettings.class, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("id", mId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // Tab fragments live in the child fragment manager and are placed in the container with id
        // R.id.main.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.main);

        // A saved id takes precedence over one set earlier by setId, so the tabs keep the same id
        // after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            mId = savedInstanceState.getLong("id");
        }

        Bundle b = new Bundle();
        b.putLong("id", mId);

        addTabs(mTabHost, b);

        mTabHost.setOnTabChangedListener(this);

        return mTabHost;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCallbacks != null)
            mCallbacks.setTitle(R.string.ribbon);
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

        // The host activity is kept as the context used to inflate the tab indicators.
        mContext = getActivity();
        getActivity().invalidateOptionsMenu();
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

    protected View getTabIndicator(int resId) {
        View view = LayoutInflater.from(mContext).inflate(
                IvyApplication.getDarkMode() ? R.layout.tab_layout_dark : R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(resId);
        return view;
    }
}
