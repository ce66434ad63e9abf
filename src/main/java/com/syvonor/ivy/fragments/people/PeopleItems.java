/*
 * Keeps an ordered list of saved contacts in a content provider at PEOPLE_URI and shows it with
 * drag-to-reorder and swipe-to-remove. A PeopleLoader queries the provider by descending priority
 * and watches that URI. Every write (adding a picked contact, removing, moving) goes through
 * Settings and is followed by restartLoader, so onLoadFinished replaces mItems and refreshes the
 * adapter's own copy. The FAB opens the system contact picker, whose result URI is stored. An
 * action-bar switch stores whether the people ribbon is enabled, and on Android M and later it
 * asks for READ_CONTACTS before turning on.
 */
package com.syvonor.ivy.fragments.people;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.syvonor.fab.FloatingActionButton;
import com.syvonor.ivy.R;
import com.syvonor.ivy.async.ContactNameTask;
import com.syvonor.ivy.async.ContactThumbnailTask;
import com.syvonor.ivy.contacts.PeopleItem;
import com.syvonor.ivy.contacts.PeopleLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.fragments.DragDropSwipeHelper;
import com.syvonor.ivy.utils.StartActivityUtils;
import com.syvonor.ivy.views.DragGripView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleItems extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<PeopleItem>> {

	public static final String ACTION_LAUNCH = "com.stingers.ivy.PEOPLE";
	public static final String EXTRA_AUTO_ENABLE = "auto_enable";
	public static final int PERMISSION_REQUEST_CODE = 2134;
	private static final int REQUEST_CODE = 13431;
	public static final int LOADER_ID = 4535223;

	private Context mContext;
	private ItemAdapter mAdapter;
	/**
	 * Replaced wholesale by each loader result. The adapter holds a separate copy filled through
	 * updateItems.
	 */
	private List<PeopleItem> mItems = new ArrayList<>();
	private RecyclerView mRecyclerView;
	/**
	 * Exists only after onCreateOptionsMenu runs. The switch branch of onClick and setChecked
	 * depend on it.
	 */
	protected SwitchCompat mSwitch;
	private FloatingActionButton mFAB;
	private ItemTouchHelper mItemTouchHelper;
	private TextView mEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().invalidateOptionsMenu();
		setHasOptionsMenu(true);
		getActivity().getLoaderManager();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.item_fragment, container, false);
		mRecyclerView = view.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		// getItemViewType is not overridden, so view type 0 covers every row. This lets up to 20
		// of them wait for reuse.
		mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
		mAdapter = new ItemAdapter();
		mRecyclerView.setAdapter(mAdapter);
		addTouchHelper();
		mFAB = view.findViewById(R.id.fab);
		mFAB.setOnClickListener(this);
		mEmpty = view.findViewById(R.id.empty);
		mEmpty.setText(R.string.no_peeps);
		getLoaderManager().initLoader(LOADER_ID, null, this);
		return view;
	}

	public void addTouchHelper() {
		mItemTouchHelper = new ItemTouchHelper(new DragDropSwipeHelper(mAdapter) {
			@Override
			public void onSwipe(int position) {
				// The id is read before the row is removed. The local removal updates the list at
				// once, and the loader restart then reloads the stored order.
				String id = mItems.get(position).getId();
				Settings.removePeople(mContext, id);
				mItems.remove(position);
				mAdapter.updateItems(mItems);
				getLoaderManager().restartLoader(LOADER_ID, null, PeopleItems.this);
			}

			@Override
			public void onDrop(int from, int to) {
				if (from != to) {
					PeopleItem item = mItems.get(from);
					String id = item.getId();
					String data = item.getData();
					// The moved contact takes the priority of the row currently at the drop
					// target. Dragging row 4 onto row 1 stores row 1's old priority with row 4's
					// id and data.
					String priority = mItems.get(to).getPriority();
					ContentValues values = new ContentValues();
					values.put("_id", id);
					values.put("data", data);
					values.put("priority", priority);
					Settings.movePeople(mContext, values);
					// Remove-then-insert shifts the rows in between by one. Moving from 4 to 1
					// pushes old rows 1 to 3 down to 2 to 4.
					mItems.add(to, mItems.remove(from));
					mAdapter.updateItems(mItems);
					getLoaderManager().restartLoader(LOADER_ID, null, PeopleItems.this);
				}
			}
		});
		mItemTouchHelper.attachToRecyclerView(mRecyclerView);
	}

	@Override
	public void onClick(View v) {
		if (v == mFAB) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// A false return means the picker could not be started, for example when no contacts
			// app exists, so a snackbar reports it.
			if (!StartActivityUtils.startActivityForResultSafely(this, contactPickerIntent, REQUEST_CODE, -1)) {
				Snackbar.make(v, R.string.contacts_unavailable, Snackbar.LENGTH_SHORT).show();
			}
		} else if (v == mSwitch) {
			boolean checked = mSwitch.isChecked();
			// Turning the switch on without READ_CONTACTS unchecks it again and requests the
			// permission. It is enabled only from onRequestPermissionsResult. Turning it off needs
			// no permission.
			if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkCallingOrSelfPermission
					(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				mSwitch.setChecked(false);
				requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, PERMISSION_REQUEST_CODE);
			} else {
				setChecked(checked);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Uri contactUri = data.getData();
			// The picked contact's content URI is stored as a string.
			Settings.addPeople(mContext, contactUri.toString());
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// This checks the actual permission state rather than grantResults, and enables the switch
		// only when it is granted.
		if (requestCode == PERMISSION_REQUEST_CODE && getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			setChecked(true);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public Loader<List<PeopleItem>> onCreateLoader(int id, Bundle args) {
		// Sorting by descending priority means higher priorities are listed first, the order the
		// drag handler writes back.
		PeopleLoader loader = new PeopleLoader(mContext, SettingsProvider.PEOPLE_URI, null, null, null, "priority DESC");
		loader.registerObserverForUri(SettingsProvider.PEOPLE_URI);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<PeopleItem>> loader, List<PeopleItem> data) {
		// Loader results can arrive after the fragment detaches, when its views can no longer be
		// updated.
		if (getActivity() == null) {
			return;
		}
		mItems = data;
		// An empty list shows the empty text. A granted permission shows the list. Without the
		// permission both are hidden, because names and photos are read from the contacts.
		if (mItems.isEmpty()) {
			mRecyclerView.setVisibility(View.GONE);
			mEmpty.setVisibility(View.VISIBLE);
		} else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			mRecyclerView.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.GONE);
		} else {
			mRecyclerView.setVisibility(View.GONE);
			mEmpty.setVisibility(View.GONE);
		}
		mAdapter.updateItems(mItems);
	}

	@Override
	public void onLoaderReset(Loader<List<PeopleItem>> loader) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_switch, menu);
		mSwitch = menu.findItem(R.id.menu_switch).getActionView().findViewById(R.id.switchForActionBar);
		setState();
		mSwitch.setOnClickListener(this);
		if (getActivity().getIntent().getBooleanExtra(EXTRA_AUTO_ENABLE, false)) {
			// A simulated tap runs the same permission check as a user tap. The extra is used once.
			getActivity().getIntent().removeExtra(EXTRA_AUTO_ENABLE);
			mSwitch.performClick();
		}
	}

	private void setState() {
		// The stored flag defaults to false when it was never set.
		boolean checked = Settings.getBoolean(mContext, "quick_panel_people_ribbon_enabled", false);
		setChecked(checked);
	}

	private void setChecked(boolean checked) {
		mSwitch.setChecked(checked);
		mSwitch.setText(checked ? R.string.enabled : R.string.disabled);
		// The value is written back even when only restoring the saved state.
		Settings.setBoolean(mContext, "quick_panel_people_ribbon_enabled", checked);
		// reload when enabled so the list and empty view reflect the current permission state
		if (checked) {
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}

	public class PeopleViewHolder extends RecyclerView.ViewHolder {

		final TextView mTitle;
		final ImageView mIcon;
		final DragGripView mGrip;

		public PeopleViewHolder(View itemView) {
			super(itemView);
			mTitle = itemView.findViewById(R.id.text);
			mIcon = itemView.findViewById(R.id.image);
			mGrip = itemView.findViewById(R.id.drag_handle);
			// start dragging as soon as the grip is touched
			mGrip.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mItemTouchHelper.startDrag(PeopleViewHolder.this);
				}
				// Returning false leaves the touch for other listeners after the drag starts.
				return false;
			});
		}
	}

	private class ItemAdapter extends RecyclerView.Adapter<PeopleViewHolder> implements DragDropSwipeHelper.DragAdapter {

		private List<PeopleItem> items = new ArrayList<>();

		@Override
		public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = View.inflate(getActivity(), R.layout.list_item_people, null);
			return new PeopleViewHolder(view);
		}

		/**
		 * Copies the contents, so later changes to the caller's list reach the adapter only
		 * through another updateItems call.
		 */
		public void updateItems(List<PeopleItem> newData) {
			items.clear();
			items.addAll(newData);
			notifyDataSetChanged();
		}

		@Override
		public void moveItem(int fromPosition, int toPosition) {
			// Only the adapter's copy changes during a drag. The stored order changes only in
			// onDrop.
			Collections.swap(items, fromPosition, toPosition);
			mAdapter.notifyItemMoved(fromPosition, toPosition);
		}

		@Override
		public void onBindViewHolder(PeopleViewHolder holder, int position) {
			final PeopleItem item = items.get(position);
			// The lookup URI lets both tasks fill the name and thumbnail for this row.
			final Uri contactUri = item.getLookupUri();
			ContactNameTask.setText(holder.mTitle, contactUri);
			ContactThumbnailTask.setImage(holder.mIcon, contactUri);
		}


		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			// The stored id must be numeric text, or Long.parseLong throws NumberFormatException.
			return Long.parseLong(items.get(position).getId());
		}
	}
}
