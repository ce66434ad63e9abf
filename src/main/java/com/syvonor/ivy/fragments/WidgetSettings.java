/*
 * Binds the widget preferences from R.xml.widget_settings to values kept by Settings. A loader
 * reads the rows keyed with widget_ into ContentValues, and onLoadFinished puts the stored values,
 * or defaults, into the four preferences. Each preference gets this fragment as its change
 * listener only after its initial value is set. onPreferenceChange then stores each edit under its
 * Settings.WIDGETS key, saving the style choice as a position in style_values.
 */
package com.syvonor.ivy.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.pavelsikun.seekbarpreference.SeekBarPreference;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.preference.ColorPickerPreference;
import com.syvonor.preference.PreferenceFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

public class WidgetSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String ANIMATION_DURATION = "animation_duration";
	private static final String BACKGROUND_COLOR = "background_color";
	private static final String BACKGROUND_STYLE = "background_style";
	private static final String MIN_HEIGHT = "override_min_height";

	private SeekBarPreference mAnimationDuration;
	private ColorPickerPreference mBackgroundColor;
	private ListPreference mBackgroundStyle;
	private SwitchPreference mMinHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.widget_settings);

		mAnimationDuration = (SeekBarPreference) findPreference(ANIMATION_DURATION);
		mBackgroundColor = (ColorPickerPreference) findPreference(BACKGROUND_COLOR);
		mBackgroundStyle = (ListPreference) findPreference(BACKGROUND_STYLE);
		mMinHeight = (SwitchPreference) findPreference(MIN_HEIGHT);

		// loader.getId() in onLoadFinished returns this id, which is used to destroy the loader
		// again.
		getLoaderManager().initLoader(3745, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDivider(null);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if (preference == mAnimationDuration) {
			Settings.setInt(getActivity(), Settings.WIDGETS[1], (Integer) value);
			return true;
		} else if (preference == mMinHeight) {
			Settings.setBoolean(getActivity(), Settings.WIDGETS[5], (Boolean) value);
			return true;
		} else if (preference == mBackgroundColor) {
			Settings.setInt(getActivity(), Settings.WIDGETS[2], (Integer) value);
			return true;
		} else if (preference == mBackgroundStyle) {
			// The stored int is the chosen value's position in style_values, not the value itself.
			// For example, picking the third value stores 2, and the summary shows the
			// style_entries string at the same position.
			String style = (String) value;
			int index = Arrays
					.asList(getActivity().getResources().getStringArray(R.array.style_values))
					.indexOf(style);
			Settings.setInt(getActivity(), Settings.WIDGETS[3], index);
			mBackgroundStyle.setValueIndex(index);
			mBackgroundStyle.setSummary(getActivity().getResources().getStringArray(R.array.style_entries)[index]);
			return true;
		}
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Returning false leaves click handling to the preference itself.
		return false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the support Fragment's private child manager field by reflection after detach; if
		// no field has that name, detach ends in a RuntimeException.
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
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The widget_ argument is the key text given to LikeKeyCursorLoader for choosing which
		// settings rows to read.
		return new LikeKeyCursorLoader(getActivity(), "widget_");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Keys missing from the loaded rows fall back to 50, black, the style value "1" and off.
		ContentValues values = Settings.cursorToContentValues(data);

		if (values.containsKey(Settings.WIDGETS[1])) {
			mAnimationDuration.setCurrentValue(values.getAsInteger(Settings.WIDGETS[1]));
		} else {
			mAnimationDuration.setCurrentValue(50);
		}
		mAnimationDuration.setOnPreferenceChangeListener(this);

		if (values.containsKey(Settings.WIDGETS[2])) {
			mBackgroundColor.setValue(values.getAsInteger(Settings.WIDGETS[2]));
		} else {
			mBackgroundColor.setValue(Color.BLACK);
		}
		mBackgroundColor.setOnPreferenceChangeListener(this);

		
		// The stored int is turned into a string and looked up in style_values to pick the entry
		// to select; with nothing stored, "1" is looked up.
		int style = 1;
		if (values.containsKey(Settings.WIDGETS[3])) {
			style = values.getAsInteger(Settings.WIDGETS[3]);
		}
		int index = Arrays
				.asList(getActivity().getResources().getStringArray(R.array.style_values))
				.indexOf(String.valueOf(style));
		mBackgroundStyle.setValueIndex(index);
		mBackgroundStyle.setSummary(getActivity().getResources().getStringArray(R.array.style_entries)[index]);
		mBackgroundStyle.setOnPreferenceChangeListener(this);

		if (values.containsKey(Settings.WIDGETS[5])) {
			mMinHeight.setChecked(values.getAsBoolean(Settings.WIDGETS[5]));
		} else {
			mMinHeight.setChecked(false);
		}
		mMinHeight.setOnPreferenceChangeListener(this);

		
		// Destroying the loader after its first delivery stops later settings changes from running
		// this method again and resetting the preferences.
		getLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
