/*
 * Lets the user browse, add, reorder and delete hosted app widgets, with each widget shown as a
 * preview-image page of a ViewPager. inflateWidgets turns the rows from Settings.getWidgets into
 * WidgetItem objects. refreshParams reloads that list and rebinds WidgetPagerAdapter after each
 * stored change, so after every edit mWidgets mirrors what Settings returns. mCurrentPage is
 * shared by the page listener, the menu buttons and the result handlers, and updateSummary reads
 * it to fill the title, counter and hint texts. Adding runs from requestNewWidget through
 * onActivityResult and configureWidget to saveWidget, starting from an id allocated from
 * mAppWidgetHost.
 */
package com.syvonor.ivy.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonor.fab.FloatingActionMenu;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;

import java.util.ArrayList;

public class WidgetItems extends Fragment {

	/**
	 * onActivityResult uses these two request codes to tell a picker result from a
	 * configure-activity result.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 9;
	private static final int REQUEST_CREATE_APPWIDGET = 5;
	/**
	 * refreshParams replaces this list with a new one, so a reference held across a refresh points
	 * at the old list.
	 */
	private ArrayList<WidgetItem> mWidgets = new ArrayList<WidgetItem>();
	private ViewPager mViewPager;
	private WidgetPagerAdapter mAdapter;
	private AppWidgetHost mAppWidgetHost;
	private AppWidgetManager mAppWidgetManager;
	private FloatingActionMenu mFAB;
	private View mPrefView;
	private TextView mSummary;
	private TextView mTitle;
	private Context mContext;
	private TextView mInstructions;
	/**
	 * The add button sets this one past the last widget, so updateSummary shows the add hint while
	 * the picker is open.
	 */
	protected int mCurrentPage;

	/**
	 * The pages are the WidgetItem image views themselves. The adapter reads mWidgets directly, so
	 * notifyDataSetChanged is needed after the list changes.
	 */
	public class WidgetPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return (mWidgets == null) ? 0 : mWidgets.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View v = null;
			// A position past the end of the list yields a null page instead of an
			// IndexOutOfBoundsException.
			if (position <= mWidgets.size() - 1) {
				v = mWidgets.get(position).getView();

				// A view can have only one parent, and addView throws if the child is still
				// attached, so the view is first detached from any previous container.
				if (v.getParent() != null) {
					ViewGroup vparent = (ViewGroup) v.getParent();
					vparent.removeView(v);
				}
				collection.addView(v);
			}
			return v;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so keys normally match by identity; a
			// WidgetItem key is matched through its view.
			if (object instanceof WidgetItem) {
				return ((WidgetItem) object).getView().equals(view);
			}
			return view == object;
		}
	}

	/**
	 * Needs mContext and mAppWidgetManager of the enclosing fragment, so it can only be built
	 * after onAttach has set them.
	 */
	public class WidgetItem {
		private ImageView mView = null;
		private String mTitle;
		private String mPackageName;
		private Drawable mPreview = null;

		private int mWidgetId;
		private int mPriority;
		private int mId;

		/**
		 * Used for a freshly saved widget: priority and row id stay -1 until refreshParams
		 * rebuilds the item from its stored row.
		 */
		public WidgetItem(int appWidgetId) {
			this(appWidgetId, -1, -1);
		}

		public WidgetItem(int appWidgetId, int priority, int id) {
			mWidgetId = appWidgetId;
			mPriority = priority;
			mId = id;

			// A widget id of -1 marks the add placeholder, which gets the add drawable and the add
			// text.
			if (mWidgetId == -1) {
				mPreview = mContext.getResources().getDrawable(R.drawable.widget_add);
				mTitle = mContext.getResources().getString(R.string.widget_summary_add);
			} else {
				AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(mWidgetId);
				// getAppWidgetInfo returns null for an id with no bound provider; such an entry
				// gets the unavailable drawable and no title.
				if (info == null) {
					mPreview = mContext.getResources().getDrawable(R.drawable.widget_na);

				} else {
					mTitle = info.label;
					mPackageName = info.provider.getPackageName();
					// PackageManager.getDrawable returns null when previewImage is 0 or cannot be
					// loaded. The app icon is then the first fallback and the unavailable drawable
					// the last.
					mPreview = mContext.getPackageManager().getDrawable(info.provider.getPackageName(), info.previewImage,
							null);
					if (mPreview == null) {
						try {
							mPreview = mContext.getPackageManager().getApplicationIcon(info.provider.getPackageName());
						} catch (PackageManager.NameNotFoundException e) {
							mPreview = mContext.getResources().getDrawable(R.drawable.widget_na);
						}
					}
				}
			}
			// Because the constructor always creates the view, getView normally returns this
			// instance and its lazy branch does not run.
			mView = new ImageView(mContext);
			mView.setImageDrawable(mPreview);
		}

		public ImageView getView() {
			if (mView == null) {
				mView = new ImageView(mContext);
				mView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mView.setImageDrawable(getWidgetPreviewDrawable());
			}
			return mView;
		}

		public Drawable getWidgetPreviewDrawable() {
			return mPreview;
		}

	}

	/**
	 * Keeps mCurrentPage and the summary in step with swipes, and closes the floating menu so its
	 * next action applies to the page now shown.
	 */
	public ViewPager.SimpleOnPageChangeListener mNewPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int page) {
			mCurrentPage = page;
			updateSummary(page);
			mFAB.close(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The scroll is posted to run 100 ms later on the pager's queue, while the summary text
	 * updates at once.
	 */
	private void moveToPage(final int page) {
		mViewPager.postDelayed(new Runnable() {
			public void run() {
				mViewPager.setCurrentItem(page, true);
			};
		}, 100);
		updateSummary(page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPrefView = inflater.inflate(R.layout.widget_settings, container, false);

		mViewPager = (ViewPager) mPrefView.findViewById(R.id.pager);
		mViewPager.addOnPageChangeListener(mNewPageListener);
		// refreshParams, called from onResume, then shows this first page.
		mCurrentPage = 0;

		mFAB = (FloatingActionMenu) mPrefView.findViewById(R.id.menu);

		mPrefView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shiftLeftWidget(mCurrentPage);
				mFAB.close(true);
			}
		});

		mPrefView.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shiftRightWidget(mCurrentPage);
				mFAB.close(true);
			}
		});

		mPrefView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeWidget(mCurrentPage);
				mFAB.close(true);
			}
		});

		mPrefView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the picker is cancelled, onActivityResult resets this from the pager; if a
				// widget is saved, saveWidget moves to the last page.
				mCurrentPage = mWidgets.size();
				requestNewWidget();
				mFAB.close(true);
			}
		});

		mTitle = (TextView) mPrefView.findViewById(R.id.title);
		mSummary = (TextView) mPrefView.findViewById(R.id.summary);
		mInstructions = (TextView) mPrefView.findViewById(R.id.instructions);

		return mPrefView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list from Settings each time the fragment comes to the foreground. This
		// includes the first time, since refreshParams does nothing before onCreateView sets the
		// pager.
		refreshParams();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept rather than the activity; WidgetItem, the Settings calls
		// and the widget host all use it.
		mContext = activity.getApplicationContext();
		mAppWidgetManager = AppWidgetManager.getInstance(mContext);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void shiftLeftWidget(int page) {
		// Needs a left neighbour: page 0 or a single widget does nothing. For example, with three
		// widgets on page 2, the item moves to index 1 and the pager then goes to page 1.
		if (page > 0 && mWidgets.size() > 1 && page < mWidgets.size()) {
			WidgetItem moveto = mWidgets.get(page - 1);
			WidgetItem moveme = mWidgets.remove(page);
			mWidgets.add(page - 1, moveme);

			ContentValues values = new ContentValues();
			// Settings.moveWidget receives the moved item's row id and widget id together with its
			// neighbour's priority and package name.
			values.put("_id", moveme.mId);
			values.put("data", moveme.mWidgetId);
			values.put("priority", moveto.mPriority);
			values.put("package_name", moveto.mPackageName);
			Settings.moveWidget(mContext, values);
			// refreshParams then replaces the locally reordered list with the rows Settings now
			// returns.
			refreshParams();

			mCurrentPage = page - 1;
			moveToPage(mCurrentPage);
		}
	}

	private void shiftRightWidget(int page) {
		// Needs a right neighbour: the last page or a single widget does nothing.
		if (page < mWidgets.size() - 1 && mWidgets.size() > 1) {
			WidgetItem moveto = mWidgets.get(page + 1);
			WidgetItem moveme = mWidgets.remove(page);
			mWidgets.add(page + 1, moveme);

			ContentValues values = new ContentValues();
			values.put("_id", moveme.mId);
			values.put("data", moveme.mWidgetId);
			values.put("priority", moveto.mPriority);
			values.put("package_name", moveto.mPackageName);
			Settings.moveWidget(mContext, values);
			refreshParams();

			mCurrentPage = page + 1;
			moveToPage(mCurrentPage);
		}
	}

	private void removeWidget(int page) {
		// Deletes the row, steps the page back unless it is already 0, and reloads the list. It
		// then releases the id from the host. For example, removing page 2 of 3 leaves
		// mCurrentPage at 1.
		if (page < mWidgets.size()) {
			WidgetItem removedWidget = mWidgets.remove(page);
			mAdapter.notifyDataSetChanged();
			Settings.removeWidget(mContext, removedWidget.mWidgetId);
			if (mCurrentPage != 0) {
				mCurrentPage--;
			}
			refreshParams();
			mViewPager.setCurrentItem(mCurrentPage, true);

			if (mAppWidgetHost == null) {
				// Created on first use with the same host id as in requestNewWidget, so ids
				// allocated there can be deleted here.
				mAppWidgetHost = new AppWidgetHost(mContext, 0x840);
			}
			mAppWidgetHost.deleteAppWidgetId(removedWidget.mWidgetId);
		}
	}

	/**
	 * Builds one WidgetItem per row in cursor order; a null cursor or an empty result gives an
	 * empty list.
	 */
	private ArrayList<WidgetItem> inflateWidgets() {
		ArrayList<WidgetItem> widgets = new ArrayList<WidgetItem>();

		Cursor cursor = Settings.getWidgets(mContext);
		// Check cursor
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					widgets.add(new WidgetItem(cursor.getInt(cursor.getColumnIndex("data")), cursor.getInt(cursor
							.getColumnIndex("priority")), cursor.getInt(cursor.getColumnIndex("_id"))));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return widgets;
	}

	/**
	 * This does nothing until onCreateView has set the pager. Setting the adapter again makes the
	 * pager rebuild its pages from the new views, and it is moved back to the current page.
	 */
	private void refreshParams() {
		if (mViewPager != null) {
			mWidgets = inflateWidgets();
			if (mAdapter == null) {
				mAdapter = new WidgetPagerAdapter();
				mViewPager.setAdapter(mAdapter);
			} else {
				mViewPager.setAdapter(mAdapter);
			}
			mAdapter.notifyDataSetChanged();
			// ViewPager clamps an index past the end to the last page, while updateSummary still
			// shows the add hint for that index.
			mViewPager.setCurrentItem(mCurrentPage, false);
			updateSummary(mCurrentPage);
		}
	}

	private void requestNewWidget() {
		if (mAppWidgetHost == null) {
			mAppWidgetHost = new AppWidgetHost(mContext, 0x840);
		}
		// The id is allocated before the picker opens because ACTION_APPWIDGET_PICK binds the
		// chosen provider to the id passed in EXTRA_APPWIDGET_ID.
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		mAppWidgetManager = AppWidgetManager.getInstance(getActivity());
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		addEmptyData(pickIntent);
		try {
			startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
		} catch (ActivityNotFoundException e) {
			// Shown when no activity handles the pick action.
			Snackbar.make(getView(), R.string.no_widget_picker, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * A page inside the list gets its 1-based position and the widget's label. For example, page 0
	 * of 3 widgets passes 1 and 3 to the widget_summary format. Any page at or past the end,
	 * including the add slot, clears both texts and shows the add hint.
	 */
	private void updateSummary(int page) {
		int widgets = mWidgets.size();
		if (widgets > page) {
			mSummary.setText(String.format(mContext.getResources().getString(R.string.widget_summary), page + 1, widgets));
			mTitle.setText(mWidgets.get(page).mTitle);
			mInstructions.setText(mContext.getResources().getString(R.string.widgets_instructions));
		} else {
			mSummary.setText("");
			mTitle.setText("");
			mInstructions.setText(mContext.getResources().getString(R.string.widget_summary_add));
		}
		mPrefView.invalidate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful pick, configureWidget either opens the provider's configure activity
		// or saves at once; a successful configure goes straight to saveWidget.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PICK_APPWIDGET) {
				configureWidget(data);
			} else if (requestCode == REQUEST_CREATE_APPWIDGET) {
				saveWidget(data);
			}
		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}
		// A cancelled add leaves the add slot, so the page shown is the current one again.
		if (resultCode == Activity.RESULT_CANCELED) {
			mCurrentPage = mViewPager.getCurrentItem();
			updateSummary(mCurrentPage);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds empty custom widget info and extras lists to the picker intent.
	 * 
	 * @param pickIntent
	 */
	void addEmptyData(Intent pickIntent) {
		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		// With both lists empty, the picker offers no entries beyond the installed providers.
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
	}

	/**
	 * A provider with a configure activity delays saving until that activity returns RESULT_OK
	 * under REQUEST_CREATE_APPWIDGET.
	 */
	private void configureWidget(Intent data) {
		Bundle extras = data.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

		if (appWidgetInfo.configure != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidgetInfo.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		} else {
			saveWidget(data);
		}
	}

	/**
	 * Stores the id with the provider's package name. refreshParams then rebuilds mWidgets from
	 * the stored rows, and moveToPage targets the last of them.
	 */
	private void saveWidget(Intent data) {
		Bundle extras = data.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		if (appWidgetInfo.provider != null) {
			Settings.addWidget(mContext, appWidgetId, appWidgetInfo.provider.getPackageName());
			mWidgets.add(new WidgetItem(appWidgetId));
			mAdapter.notifyDataSetChanged();
			refreshParams();
			moveToPage(mWidgets.size() - 1);
		}
	}

}
