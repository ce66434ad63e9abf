package com.syvonor.ivy.fragments.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.syvonor.fab.FloatingActionMenu;
import com.syvonor.ivy.R;
import com.syvonor.ivy.async.WidgetLabelTask;
import com.syvonor.ivy.async.WidgetPreviewIconTask;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.fragments.FragmentCallbacks;
import com.syvonor.ivy.utils.StartActivityUtils;
import com.syvonor.ivy.widgets.WidgetItem;
import com.syvonor.ivy.widgets.WidgetLoader;
import com.syvonor.ivy.widgets.WidgetPanelController;

import java.util.ArrayList;
import java.util.List;

public class WidgetItems extends Fragment implements FragmentCallbacks, WidgetSelectedCallback,
		LoaderManager.LoaderCallbacks<List<WidgetItem>> {

	public static final int REQUEST_CREATE_APPWIDGET = 5;
	private static final int REQUEST_PICK_APPWIDGET = 9;
	private static final int REQUEST_BIND_APPWIDGET = 13;
	private static final int WIDGET_LOADER = 3457302;
	private static final int WIDGET_PROVIDER_LOADER = 5464531;
	private ViewPager mViewPager;
	protected int mCurrentPage;
	private List<WidgetItem> mWidgets = new ArrayList<>();
	private WidgetPagerAdapter mAdapter;
	private View mPrefView;
	private TextView mTitle, mSummary, mInstructions;
	private FloatingActionMenu mFAB;
	private AppWidgetHost mAppWidgetHost;
	private AppWidgetManager mAppWidgetManager;
	private WidgetProviderView mWidgetProviderView;
	private BottomSheetBehavior mWidgetsBottomSheet;

	public ViewPager.SimpleOnPageChangeListener mNewPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Set the current page
			mCurrentPage = position;
			// Update the summary
			updateSummary(position);
			// Close the FAB if open
			mFAB.close(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void moveToPage(final int page) {
		// Runs 100 ms later rather than inside the current call, for example after setAdapter in
		// onLoadFinished.
		mViewPager.postDelayed(() -> mViewPager.setCurrentItem(page, true), 100);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Store a reference to the view we inflated
		mPrefView = inflater.inflate(R.layout.widget_settings, container, false);

		mViewPager = mPrefView.findViewById(R.id.pager);
		mViewPager.addOnPageChangeListener(mNewPageListener);

		mAdapter = new WidgetPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		// Come back to first widget when re-entering this UI
		mCurrentPage = 0;
		mFAB = mPrefView.findViewById(R.id.menu);

		// Set the listener for the left button
		mPrefView.findViewById(R.id.left).setOnClickListener(view -> {
			// Perform the shift left
			shiftLeftWidget();
			// Close the FAB
			mFAB.close(true);
		});
		// Set the listener for the right button
		mPrefView.findViewById(R.id.right).setOnClickListener(view -> {
			// Perform the shift right
			shiftRightWidget();
			// Close the FAB
			mFAB.close(true);
		});
		// Set the listener for the delete button
		mPrefView.findViewById(R.id.delete).setOnClickListener(view -> {
			// Delete the widget
			removeWidget();
			// Close the FAB
			mFAB.close(true);
		});
		// Set the listener for the add button
		mPrefView.findViewById(R.id.add).setOnClickListener(view -> {
			// Bring up widgets
			mWidgetsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
			// Close the FAB
			mFAB.close(true);
		});

		// Get references to the text views
		mTitle = mPrefView.findViewById(R.id.title);
		mSummary = mPrefView.findViewById(R.id.summary);
		mInstructions = mPrefView.findViewById(R.id.instructions);

		mAppWidgetManager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
		// Every widget id here is allocated and deleted through this host. A host with a different
		// host id would not own them.
		mAppWidgetHost = new AppWidgetHost(getActivity().getApplicationContext(), WidgetPanelController.HOST_ID);

		mWidgetProviderView = mPrefView.findViewById(R.id.widget_provider_view);
		mWidgetProviderView.setWidgetSelectedCallback(this);

		mWidgetsBottomSheet = BottomSheetBehavior.from(mWidgetProviderView);
		mWidgetsBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

		getLoaderManager().initLoader(WIDGET_PROVIDER_LOADER, null, new LoaderManager.LoaderCallbacks<List<WidgetProvider>>() {
			@Override
			public Loader<List<WidgetProvider>> onCreateLoader(int id, Bundle args) {
				return new WidgetProviderLoader(getActivity());
			}

			@Override
			public void onLoadFinished(Loader<List<WidgetProvider>> loader, List<WidgetProvider> data) {
				// The provider list is loaded once. Destroying the loader stops it from delivering
				// again later.
				getLoaderManager().destroyLoader(loader.getId());
				mWidgetProviderView.setData(data);
			}

			@Override
			public void onLoaderReset(Loader<List<WidgetProvider>> loader) {
			}
		});
		// Init the loader
		getLoaderManager().initLoader(WIDGET_LOADER, null, this);

		return mPrefView;
	}

	/**
	 * Shifts the current widget one page to the left
	 */
	private void shiftLeftWidget() {
		// Do some checks to make sure we can shift the widget
		if (mCurrentPage <= 0) return;
		// Page 0 cannot move left. A page equal to the size is the empty "add" state with no
		// widget.
		if (mWidgets.size() <= 1) return;
		if (mCurrentPage >= mWidgets.size()) return;

		// Store the widget that we were replacing
		WidgetItem replace = mWidgets.get(mCurrentPage - 1);
		// Remove the current page's widget
		WidgetItem widget = mWidgets.remove(mCurrentPage);

		// Add the widget to the left of the current page
		mWidgets.add(mCurrentPage - 1, widget);

		// Update the settings
		ContentValues values = new ContentValues();
		// Settings.moveWidget gets the moved row's _id and data plus the neighbour's priority and
		// names. Rows load by "priority DESC", so taking the neighbour's priority is what decides
		// the widget's new position.
		values.put("_id", widget.getId());
		values.put("data", widget.getData());
		values.put("priority", replace.getPriority());
		values.put("package_name", replace.getPackageName());
		values.put("component_name", replace.getComponentName());
		Settings.moveWidget(getActivity(), values);

		// Kick off new loading
		getLoaderManager().restartLoader(WIDGET_LOADER, null, this);

		// Move the page index down so the user can keep shifting if desired
		mCurrentPage--;
		// Move to the new page
		moveToPage(mCurrentPage);
	}

	/**
	 * Shifts the current widget one page to the right
	 */
	private void shiftRightWidget() {
		// Do some checks to make sure we can shift the widget
		if (mCurrentPage >= mWidgets.size() - 1) return;
		if (mWidgets.size() <= 1) return;

		// Store the widget that we were replacing
		WidgetItem replace = mWidgets.get(mCurrentPage + 1);
		// Remove the current page's widget
		WidgetItem widget = mWidgets.remove(mCurrentPage);

		// Add the widget to the right of the current page
		mWidgets.add(mCurrentPage + 1, widget);

		// Update the settings
		ContentValues values = new ContentValues();
		values.put("_id", widget.getId());
		values.put("data", widget.getData());
		values.put("priority", replace.getPriority());
		values.put("package_name", replace.getPackageName());
		values.put("component_name", replace.getComponentName());
		Settings.moveWidget(getActivity(), values);

		// Kick off new loading
		getLoaderManager().restartLoader(WIDGET_LOADER, null, this);

		// Move the page index up so the user can keep shifting if desired
		mCurrentPage++;
		// Move to the new page
		moveToPage(mCurrentPage);
	}

	/**
	 * Removes the widget
	 */
	private void removeWidget() {
		// Remove the widget from the page (if on page)
		if (mCurrentPage < mWidgets.size()) {
			// Remove the widget
			WidgetItem widget = mWidgets.remove(mCurrentPage);
			// The adapter is notified before the page changes, so its count matches the list.
			mAdapter.notifyDataSetChanged();
			// Remove the widget from the database
			Settings.removeWidget(getActivity(), widget.getWidgetId());

			// Move the page down (unless we are at 0)
			if (mCurrentPage != 0) {
				mCurrentPage--;
			}

			// No restart here: the loader follows WIDGETS_URI and loads again once the delete has
			// landed, where a restart now could read the old rows, take them for an added widget
			// and move to the last page.

			// Set the correct page
			mViewPager.setCurrentItem(mCurrentPage, true);

			// Update the widget host
			mAppWidgetHost.deleteAppWidgetId(widget.getWidgetId());
		}
	}

	/**
	 * Updates the summary text
	 *
	 * @param page the page to update it to
	 */
	private void updateSummary(int page) {
		int size = mWidgets.size();
		// page == size is the empty slot. With no widgets (size 0, page 0) it shows the add
		// instructions. For page 1 of 3 widgets, the summary gets 2 and 3.
		if (size > page) {
			// Set the summary view
			mSummary.setText(String.format(getActivity().getResources().getString(R.string.widget_summary), page + 1, size));
			WidgetLabelTask.setText(mTitle, mWidgets.get(page).getProviderInfo(mAppWidgetManager));
			mInstructions.setText(getActivity().getResources().getString(R.string.widgets_instructions));
		} else {
			mSummary.setText("");
			mTitle.setText("");
			mInstructions.setText(getActivity().getResources().getString(R.string.widget_summary_add));
		}

		mPrefView.invalidate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PICK_APPWIDGET) {
				configureWidget(data);
			} else if (requestCode == REQUEST_CREATE_APPWIDGET) {
				saveWidget(data);
			} else if (requestCode == REQUEST_BIND_APPWIDGET) {
				configureWidget(data);
			}
			// Skips the error toast. Any other result, including a cancel without data, shows it.
			return;
		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			// A cancelled bind or configure step frees the id it allocated. -1 means the intent
			// carried no id.
			int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}
		Toast.makeText(getActivity(), R.string.error_configuring_widget, Toast.LENGTH_LONG).show();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void configureWidget(Intent data) {
		Bundle extras = data.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		configureWidget(appWidgetId, appWidget);
	}

	private void configureWidget(int appWidgetId, AppWidgetProviderInfo appWidget) {
		if (appWidget.configure != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mAppWidgetHost.startAppWidgetConfigureActivityForResult(getActivity(), appWidgetId, 0, REQUEST_CREATE_APPWIDGET, null);
			} else {
				Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
				intent.setComponent(appWidget.configure);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				StartActivityUtils.startActivityForResultSafely(this, intent, REQUEST_CREATE_APPWIDGET,
						R.string.error_configuring_widget);
			}
		} else {
			// With no configure activity, the widget is stored right away.
			saveWidget(appWidgetId);
		}
	}

	private void saveWidget(Intent data) {
		Bundle extras = data.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		saveWidget(appWidgetId);
	}

	private void saveWidget(int appWidgetId) {
		AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		// Info is null for an id that is not bound, such as the -1 default. That path shows an
		// error instead of storing a row.
		if (appWidget != null && appWidget.provider != null) {
			// Store the widget
			Settings.addWidget(getActivity(), appWidgetId, appWidget.provider);

			// Kick off new loading
			getLoaderManager().restartLoader(WIDGET_LOADER, null, this);
		} else {
			Toast.makeText(getActivity(), R.string.error_saving_widget, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Responsible for the back key press. Hides the bottom sheet if it is showing
	 */
	@Override
	public boolean onBackPressed() {
		// Back is consumed only while the sheet is visible. Otherwise it falls through to the
		// caller.
		if (mWidgetsBottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED
				|| mWidgetsBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mWidgetsBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
			return true;
		}
		return false;
	}

	public class WidgetPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mWidgets.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Returns null for a position past the end of the list.
			if (position > mWidgets.size() - 1) return null;

			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (mWidgets.get(position).getProviderInfo(mAppWidgetManager) != null) {
				WidgetPreviewIconTask.setImage(view, mWidgets.get(position).getProviderInfo(mAppWidgetManager));
			} else {
				view.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(),
						R.drawable.widget_na, getActivity().getTheme()));
			}
			// Make sure the view is in no parent
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onWidgetSelected(AppWidgetProviderInfo info) {
		// Hide the panel
		mWidgetsBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
		// Allocate an id and bind the widget, asking for permission if needed
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		// Binds directly when allowed. Otherwise the system bind screen opens, and its result
		// returns as REQUEST_BIND_APPWIDGET and continues in configureWidget(Intent).
		if (mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.provider)) {
			configureWidget(appWidgetId, info);
		} else {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
			StartActivityUtils.startActivityForResultSafely(this, intent, REQUEST_BIND_APPWIDGET,
					R.string.error_configuring_widget);
		}
	}

	@Override
	public Loader<List<WidgetItem>> onCreateLoader(int id, Bundle args) {
		WidgetLoader loader = new WidgetLoader(getActivity(), SettingsProvider.WIDGETS_URI,
				null, null, null, "priority DESC");
		// The writes run on Settings' own thread, so the list follows them as the other screens do.
		loader.registerObserverForUri(SettingsProvider.WIDGETS_URI);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<WidgetItem>> loader, List<WidgetItem> data) {
		// Safety check
		if (getActivity() == null) {
			return;
		}

		// A longer list means a widget was added, so the last page is shown, e.g. 3 items gives
		// page 2. The first load of a fresh screen keeps the first page.
		if (!mWidgets.isEmpty() && mWidgets.size() < data.size()) {
			mCurrentPage = data.size() - 1;
		}

		// Set our data in the adapter
		mWidgets.clear();
		mWidgets.addAll(data);

		// Setting the adapter again forces every page to be rebuilt. PagerAdapter's default
		// getItemPosition reports pages as unchanged, so notifyDataSetChanged alone would keep
		// stale images.
		mViewPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// The texts follow each load, as moving to the page already shown selects no page.
		updateSummary(mCurrentPage);

		moveToPage(mCurrentPage);
	}

	@Override
	public void onLoaderReset(Loader<List<WidgetItem>> loader) {

	}
}
