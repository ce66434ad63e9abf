/*
 * Shows a list of help entries that FirebaseHelper fetches asynchronously, with a spinner until
 * its callback runs and a "no FAQs" message if nothing comes back. Tapping a row opens a dialog
 * with the entry's title and summary. Its positive button opens the entry's URL, or asks the host
 * activity to switch to a screen by fragment id, or just closes. The row's position travels from
 * onBindViewHolder to onClick as the view tag and indexes the shared mItems list.
 */
package com.syvonor.ivy.fragments.help;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.IvyActivityCallbacks;
import com.syvonor.ivy.R;
import com.syvonor.ivy.firebase.FirebaseHelper;
import com.syvonor.ivy.fragments.AppSettings;
import com.syvonor.ivy.utils.FragmentHelper;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends Fragment implements View.OnClickListener {

	private ItemAdapter mAdapter;
	/**
	 * Shared by the adapter and the click handler. It is cleared and refilled in place, never
	 * replaced, so both always read the same list.
	 */
	private List<HelpItem> mItems = new ArrayList<>();
	private RecyclerView mRecyclerView;
	/**
	 * Set only in onAttach when the host implements IvyActivityCallbacks; used only by the
	 * fragment-id button.
	 */
	private IvyActivityCallbacks mCallbacks;
	private ProgressBar mSpinner;
	private TextView mEmpty;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help_fragment, container, false);
		mRecyclerView = view.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		mRecyclerView.setAdapter(mAdapter = new ItemAdapter());
		mSpinner = view.findViewById(R.id.spinner);
		mEmpty = view.findViewById(R.id.empty);
		mEmpty.setText(R.string.no_faqs_found);
		// The callback hides the spinner whatever arrives. A null list and an empty list both end
		// with mItems empty and the empty message shown.
		FirebaseHelper.getHelpItems(items -> {
			mSpinner.setVisibility(View.GONE);
			mItems.clear();
			if (items != null && !items.isEmpty()) {
				mItems.addAll(items);
			}
			// Notify before toggling visibility so the list already holds the new rows when it
			// becomes visible.
			mAdapter.notifyDataSetChanged();
			if (mItems.isEmpty()) {
				mEmpty.setVisibility(View.VISIBLE);
				mRecyclerView.setVisibility(View.GONE);
			} else {
				mRecyclerView.setVisibility(View.VISIBLE);
				mEmpty.setVisibility(View.GONE);
			}
		});
		return view;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof IvyActivityCallbacks) {
			mCallbacks = (IvyActivityCallbacks) context;
		}
	}

	/**
	 * Both overloads store the same host reference, so callbacks are captured whichever attach
	 * variant the framework calls.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof IvyActivityCallbacks) {
			mCallbacks = (IvyActivityCallbacks) activity;
		}
	}

	@Override
	public void onClick(View view) {
		// The tag is the Integer boxed by setTag(position) in onBindViewHolder, so the cast
		// unboxes it back to an index into mItems.
		int position = (int) view.getTag();
		HelpItem item = mItems.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(item.getTitle());
		builder.setMessage(item.getSummary());
		// A URL takes precedence over a fragment id. An item with both a URL and fragment id 3
		// opens the URL. Only ids above zero count as a screen target.
		if (!TextUtils.isEmpty(item.getUrl())) {
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.go, (dialog, which) -> {
				Uri url = Uri.parse(item.getUrl());
				AppSettings.launchUrl(getActivity(), url);
			});
		} else if (item.getFragmentId() > 0) {
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.go, (dialog, which) -> {
				// FragmentHelper maps the stored id to the resource the host uses to pick a screen
				// by title.
				mCallbacks.switchFragmentByTitle(FragmentHelper.getFragmentResForId(item.getFragmentId()));
			});
		} else {
			builder.setPositiveButton(R.string.ok, null);
		}
		builder.show();
	}

	public class HelpViewHolder extends RecyclerView.ViewHolder {

		final TextView mTitle;

		public HelpViewHolder(View itemView) {
			super(itemView);
			mTitle = itemView.findViewById(R.id.text);
			// Every row shares the fragment as its listener, and onClick tells rows apart only by
			// their tag.
			itemView.setOnClickListener(HelpFragment.this);
		}
	}

	private class ItemAdapter extends RecyclerView.Adapter<HelpViewHolder> {
		@Override
		public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_item, parent, false);
			return new HelpViewHolder(view);
		}

		@Override
		public void onBindViewHolder(HelpViewHolder holder, int position) {
			final HelpItem item = mItems.get(position);
			holder.mTitle.setText(item.getTitle());
			// Stores the bind-time position for onClick to read back.
			holder.itemView.setTag(position);
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
