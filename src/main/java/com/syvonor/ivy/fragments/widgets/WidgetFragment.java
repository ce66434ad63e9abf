/*
 * Builds the widgets screen as two tabs, one listing the placed widgets and one for their
 * settings, plus an on/off switch in the toolbar. onCreateView creates a FragmentTabHost whose two
 * tabs both receive the same "id" argument, restored from saved state when present. The chosen tab
 * is kept in a static field, so onResume can reselect it even in a new instance of this fragment.
 * The toolbar switch shows the stored "widget_enabled" value; a click writes it back, turns the
 * launcher shortcut component and the dynamic shortcut on or off, and starts IvyService. Activity
 * results and back presses go to the child fragment shown in R.id.main.
 */
package com.syvonor.ivy.fragments.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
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
import com.syvonor.ivy.IvyService;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.fragments.FragmentCallbacks;
import com.syvonor.ivy.shortcuts.WidgetShortcut;
import com.syvonor.ivy.utils.BitmapTextController;

import java.util.Arrays;

public class WidgetFragment extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener, FragmentCallbacks {

	public static final String LAUNCH_ACTION = "com.stingers.ivy.WIDGETS";
	/**
	 * Static, so the tab survives this fragment being recreated: onTabChanged writes it and
	 * onResume applies it again.
	 */
	private static String sLastTab = null;
	private FragmentTabHost mTabHost;
	private IvyActivityCallbacks mCallbacks;
	/**
	 * Reaches the tabs only through the arguments built in onCreateView, so setId has an effect
	 * only before the view is created.
	 */
	private long mId;
	protected Context mContext;
	protected SwitchCompat mSwitch;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving mId lets onCreateView rebuild both tabs with the same id after the fragment is
		// recreated.
		outState.putLong("id", mId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTabHost = new FragmentTabHost(getActivity());
		// R.id.main is the container the tab fragments are placed in; onActivityResult and
		// onBackPressed look up the current child there.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.main);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("id")) {
				mId = savedInstanceState.getLong("id");
			}
		}

		// Both tabs get this one Bundle, so each sees the same "id".
		Bundle args = new Bundle();
		args.putLong("id", mId);

		mTabHost.addTab(mTabHost.newTabSpec("items").setIndicator(getTabIndicator(R.string.items)), WidgetItems.class, args);
		mTabHost.addTab(mTabHost.newTabSpec("settings").setIndicator(getTabIndicator(R.string.settings)), WidgetSettings.class, args);

		mTabHost.setOnTabChangedListener(this);

		return mTabHost;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCallbacks != null) {
			mCallbacks.setTitle(R.string.widgets);
		}
		// Stays null until a tab has been changed, and then the first tab added ("items") stays
		// shown.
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
		mTabHost = null;
	}

	@Override
	public void onTabChanged(String tabId) {
		sLastTab = tabId;
	}

	public void setId(long id) {
		mId = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		getActivity().invalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu into the toolbar
		inflater.inflate(R.menu.menu_switch, menu);

		// Get the menu item
		MenuItem item = menu.findItem(R.id.menu_switch);

		// Access the views
		View view = item.getActionView();
		// The switch lives in the menu item's action view, so it exists only after the menu is
		// created; setState and onClick both need it.
		mSwitch = view.findViewById(R.id.switchForActionBar);

		// Set the state of the view
		setState();

		mSwitch.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_switch) {
			// The item itself is consumed here; the on/off change is handled by the switch's click
			// listener.
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		// When onClick runs the switch has already toggled, so isChecked gives the state the user
		// just chose.
		boolean state = mSwitch.isChecked();
		mSwitch.setChecked(state);
		setChecked(state);
		IvyService.startIvyService(mContext);
	}

	private void setState() {
		final boolean state = Settings.getBoolean(mContext, "widget_enabled", false);
		// Posted, so the checked state and text are applied from the switch's message queue after
		// onCreateOptionsMenu has returned.
		mSwitch.post(() -> {
			mSwitch.setChecked(state);
			mSwitch.setText(state ? R.string.enabled : R.string.disabled);
		});
	}

	/**
	 * Responsible for getting widgets panel choice
	 * from user
	 *
	 * @param state determines if widgets is enabled
	 */
	private void setChecked(boolean state) {
		mSwitch.setText(state ? R.string.enabled : R.string.disabled);
		// setState reads the same key with a default of false, so a key that was never written
		// shows as disabled.
		Settings.setBoolean(mContext, "widget_enabled", state);

		// Disable/enable the Widgets shortcut in the launcher
		BitmapTextController.setComponentState(mContext, WidgetShortcut.class, state);

		// Set/remove the dynamic shortcut
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			// Dynamic shortcuts exist only from API 25 (N_MR1), so older devices get only the
			// component change above.
			ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
			if (state) {
				Intent launchIntent = new Intent(mContext, WidgetShortcut.class);
				launchIntent.setAction(Intent.ACTION_MAIN);
				// The id "WidgetShortcut" must match the one passed to removeDynamicShortcuts
				// below, or disabling would leave the shortcut in place.
				ShortcutInfo shortcut = new ShortcutInfo.Builder(mContext, "WidgetShortcut")
						.setShortLabel(mContext.getString(R.string.widgets))
						.setLongLabel(mContext.getString(R.string.open_widgets_panel))
						.setIcon(Icon.createWithResource(mContext, R.drawable.ic_shortcut_widget))
						.setIntent(launchIntent)
						.setRank(1)
						.build();
				shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));

			} else {
				shortcutManager.removeDynamicShortcuts(Arrays.asList("WidgetShortcut"));
			}
		}
	}

	protected View getTabIndicator(int title) {
		// Inflated with no parent for use as a tab indicator; the layout must contain
		// R.id.textView.
		View view = LayoutInflater.from(mContext).inflate(R.layout.tab_layout, null);
		TextView tv = view.findViewById(R.id.textView);
		tv.setText(title);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the child currently in R.id.main gets the result, and super then receives it as
		// well.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.main);

		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		Fragment f = getChildFragmentManager().findFragmentById(R.id.main);
		// Returns false when the current child does not implement FragmentCallbacks. Otherwise the
		// child decides; WidgetItems, for example, hides its open bottom sheet and returns true.
		return f instanceof FragmentCallbacks && ((FragmentCallbacks) f).onBackPressed();
	}
}
