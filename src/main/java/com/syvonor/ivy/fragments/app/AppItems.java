/*
 * Shows the stored ribbon entries as a list that can be reordered by dragging and trimmed by
 * swiping, and adds entries chosen through a shortcut or application picker. A loader queries
 * SettingsProvider.APPS_URI sorted by priority, highest first. Its result replaces mItems and is
 * copied into the adapter. Each swipe, drop or pick writes through Settings and then restarts the
 * loader, so the list is reread from storage. onCreateView must run before any gesture or picker
 * callback, because it creates the picker, adapter and touch helper that those callbacks use.
 */
package com.syvonor.ivy.fragments.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.fab.FloatingActionMenu;
import com.syvonor.ivy.R;
import com.syvonor.ivy.apps.AppItem;
import com.syvonor.ivy.apps.AppsLoader;
import com.syvonor.ivy.async.AppIconTask;
import com.syvonor.ivy.async.IntentLabelTask;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.fragments.DragDropSwipeHelper;
import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.utils.ShortcutPickerHelper;
import com.syvonor.ivy.views.DragGripView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppItems extends Fragment implements View.OnClickListener, ShortcutPickerHelper.OnPickListener,
        LoaderManager.LoaderCallbacks<List<AppItem>> {

    /**
     * Every initLoader and restartLoader call in this fragment uses this id, so each restart
     * replaces the one loader instead of adding a second.
     */
    public static final int LOADER_ID = 634512;
    /**
     * This is the fragment's own list, separate from the adapter's copy. The adapter's moveItem
     * swaps entries only in its copy, so during a drag this list still holds the pre-drag order
     * that onDrop's positions refer to.
     */
    private List<AppItem> mItems = new ArrayList<>();
    private Context mContext;
    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    private TextView mEmpty;
    private ShortcutPickerHelper mPicker;
    private FloatingActionMenu mFAB;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getLoaderManager();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPicker = new ShortcutPickerHelper(this, this);
        mContext = getActivity();
        View view = inflater.inflate(R.layout.app_items_fragment, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        RecyclerView.RecycledViewPool viewPool = mRecyclerView.getRecycledViewPool();
        // The adapter never overrides getItemViewType, so every row has view type 0, and the pool
        // keeps up to 20 of them for reuse.
        viewPool.setMaxRecycledViews(0, 20);
        // The adapter must exist before addTouchHelper, because the drag helper is built around
        // mAdapter.
        mRecyclerView.setAdapter(mAdapter = new ItemAdapter());
        addTouchHelper();
        mFAB = view.findViewById(R.id.menu);
        // Collects the data string of every current entry and hands the list to the application
        // picker along with the request.
        view.findViewById(R.id.app).setOnClickListener(v -> {
            mFAB.close(true);
            ArrayList<String> list = new ArrayList<>();
            for (AppItem item : mItems) {
                list.add(item.getData());
            }
            mPicker.pickApplications(list);
        });
        view.findViewById(R.id.shortcut).setOnClickListener(v -> {
            mFAB.close(true);
            mPicker.pickShortcut(false);
        });
        mEmpty = view.findViewById(R.id.empty);
        mEmpty.setText(R.string.empty_ribbon_list);
        // initLoader reuses a loader already registered under this id, or else calls
        // onCreateLoader; its results arrive in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return view;
    }

    public void addTouchHelper() {
        mItemTouchHelper = new ItemTouchHelper(new DragDropSwipeHelper(mAdapter) {
            @Override
            public void onSwipe (final int position) {
                // The row is deleted from storage by its id and ribbon key. It is then removed
                // locally so it disappears at once, and the restart rereads the stored list
                // afterwards.
                AppItem item = mItems.get(position);
                String id = item.getId();
                String ribbon = item.getKey();
                Settings.removeApp(mContext, id, ribbon);
                mItems.remove(position);
                mAdapter.updateItems(mItems);
                getLoaderManager().restartLoader(LOADER_ID, null, AppItems.this);
            }

            @Override
            public void onDrop (final int startPosition, final int endPosition) {
                // A drop back on the starting row changes nothing, so no write or reload is done.
                if (startPosition == endPosition) {
                    return;
                }
                AppItem app = mItems.get(startPosition);
                String id = app.getId();
                String data = app.getData();
                String ribbon = app.getKey();
                String pkg = app.getPackageName();
                // The moved entry takes the priority value of the entry currently at the target
                // index. For example, dragging index 3 to index 1 gives it the priority of the row
                // that was at 1. moveApp receives the full row, not just the new priority.
                String priority = mItems.get(endPosition).getPriority();
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("data", data);
                values.put("ribbon", ribbon);
                values.put("priority", priority);
                values.put("package_name", pkg);
                Settings.moveApp(mContext, values);
                // Removing first shifts the later indices, so the insert lands at the final slot:
                // moving 0 to 2 in [A,B,C] gives [B,C,A].
                mItems.add(endPosition, mItems.remove(startPosition));
                mAdapter.updateItems(mItems);
                getLoaderManager().restartLoader(LOADER_ID, null, AppItems.this);
            }
        });
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onClick (View v) {
        if (v == mFAB) {
            ArrayList<String> list = new ArrayList<>();
            for (AppItem item : mItems) {
                list.add(item.getData());
            }
            ShortcutPickerHelper.selectActionDialog(mContext, mPicker, true, list);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        // Only successful results with one of the three picker request codes go to the picker.
        // Cancelled results and any other codes fall through to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // Request codes handled by the shortcut picker
            if (requestCode == ShortcutPickerHelper.REQUEST_PICK_SHORTCUT ||
                    requestCode == ShortcutPickerHelper.REQUEST_CREATE_SHORTCUT ||
                    requestCode == ShortcutPickerHelper.REQUEST_PICK_APPLICATION) {
                mPicker.onActivityResult(requestCode, resultCode, intent);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void shortcutPicked (String uri, String friendlyName) {
        // A single picked shortcut is stored with the "ribbon_" key. The loader restart then
        // reloads the list so the new row appears.
        Settings.addApps(mContext, "ribbon_", uri, friendlyName);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void handleResults (ArrayList<String> uris, ArrayList<String> friendlyNames) {
        // The batch from the application picker is stored under the same "ribbon_" key, and the
        // list is reloaded.
        Settings.addApps(mContext, "ribbon_", uris, friendlyNames, null);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<AppItem>> onCreateLoader (int id, Bundle args) {
        // No projection or selection is passed, so every stored row is loaded, ordered by priority
        // descending to match the order the drop handler assumes.
        AppsLoader loader = new AppsLoader(mContext, SettingsProvider.APPS_URI, null, null,
                null, "priority DESC");
        loader.registerObserverForUri(SettingsProvider.APPS_URI);
        return loader;
    }

    @Override
    public void onLoadFinished (Loader<List<AppItem>> loader, List<AppItem> data) {
        // The loader's list is taken as is, while updateItems gives the adapter its own copy. The
        // empty view and the list swap visibility depending on whether any rows came back.
        mItems = data;
        if (mItems.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
        }
        mAdapter.updateItems(mItems);
    }

    @Override
    public void onLoaderReset (Loader<List<AppItem>> loader) {

    }

    /**
     * Pressing the grip starts a drag through the fragment's shared ItemTouchHelper. The listener
     * returns false so the touch still reaches the grip's other handlers.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final ImageView mIcon;
        final DragGripView mGrip;

        public AppViewHolder (View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.text);
            mIcon = itemView.findViewById(R.id.image);
            mGrip = itemView.findViewById(R.id.drag_handle);
            mGrip.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mItemTouchHelper.startDrag(AppViewHolder.this);
                }
                return false;
            });
        }
    }

    /**
     * Holds its own copy of the rows and re-renders every row whenever the icon pack manager
     * reports a change.
     */
    private class ItemAdapter extends RecyclerView.Adapter<AppViewHolder> implements DragDropSwipeHelper.DragAdapter,
            IconPackManager.IconPackListener {

        private List<AppItem> items = new ArrayList<>();

        public ItemAdapter () {
        }

        @Override
        public AppViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            @SuppressLint("InflateParams")
            View v = View.inflate(getActivity(), R.layout.list_item_ribbon, null);
            return new AppViewHolder(v);
        }

        /**
         * Clearing and then copying means later edits to mItems do not reach the displayed rows
         * until the next updateItems call.
         */
        public void updateItems(List<AppItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void moveItem (int fromPosition, int toPosition) {
            // Only the adapter's copy is swapped here. The persisted order and mItems change
            // later, in onDrop.
            Collections.swap(items, fromPosition, toPosition);
            mAdapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onBindViewHolder (AppViewHolder holder, int position) {
            // Both the title and the icon are derived from the entry's data string by the label
            // and icon tasks.
            String data = items.get(position).getData();
            IntentLabelTask.setText(holder.mTitle, data);
            AppIconTask.setImage(holder.mIcon, data);
        }

        @Override
        public long getItemId (int position) {
            // The stored id must be a numeric string; a non-numeric id makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(items.get(position).getId());
        }

        @Override
        public int getItemCount () {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView (RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Listening is tied to the attach and detach events, so icon pack changes trigger
            // onChanged only while the list is on screen.
            IconPackManager.getInstance().registerListener(this);
        }

        @Override
        public void onDetachedFromRecyclerView (RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            IconPackManager.getInstance().unregisterListener(this);
        }

        @Override
        public void onChanged () {
            notifyDataSetChanged();
        }
    }
}
