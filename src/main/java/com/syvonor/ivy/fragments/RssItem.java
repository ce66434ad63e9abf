/*
 * Shows the stored RSS feeds, newest name first (sorted by `rss_name` descending), in a list whose
 * rows can be dragged and swiped away, with a button that opens the category dialog for adding
 * feeds. `onCreateView` builds the views and starts the loader. `onViewCreated` wires the touch
 * handling. Each loader result replaces the adapter with a fresh `ItemAdapter` over a
 * `CursorWithDelete`. A swipe removes the feed from `Settings` and also drops the row from the
 * local cursor, so it disappears before any reload. `mAdapter` exists only after the first load;
 * the swipe and drag callbacks read it.
 */
package com.syvonor.ivy.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.dashclock.ui.SwipeDismissListViewTouchListener;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.syvonor.fab.FloatingActionButton;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.CursorWithDelete;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.rss.RssDialogHelper;

public class RssItem extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;
    private DragSortListView mListView;
    private ItemAdapter mAdapter;
    private FloatingActionButton mFAB;
    private DragSortController mDragSortController;

    public RssItem() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View v = inflater.inflate(R.layout.item_fragment, null);
        mListView = (DragSortListView) v.findViewById(R.id.list_view);
        mFAB = (FloatingActionButton) v.findViewById(R.id.fab);

        mFAB.setOnClickListener(this);

        TextView empty = (TextView) v.findViewById(R.id.empty);
        empty.setText(R.string.no_rss_feeds);
        mListView.setEmptyView(empty);

        getLoaderManager().initLoader(6574, null, this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeDismissListViewTouchListener swipeOnTouchListener = new SwipeDismissListViewTouchListener(
                mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    public boolean canDismiss(int position) {
                        // Positions at or past the adapter's row count are refused, so only real
                        // cursor rows can be swiped.
                        return position < mAdapter.getCount();
                    }

                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive highest first, so deleting one row cannot shift the
                        // lower positions still waiting in the loop.
                        for (int position : reverseSortedPositions) {
                            Cursor c = mAdapter.getCursor();
                            c.moveToPosition(position);
                            // The feed's `rss_data` is read before `deleteItem`, while the cursor
                            // position still points at the swiped row.
                            String data = c.getString(c.getColumnIndex("rss_data"));
                            Settings.removeRssFeed(mContext, data);
                            CursorWithDelete cursor = (CursorWithDelete) mAdapter.getCursor();
                            // Removes the row from the wrapped cursor at once, so the list updates
                            // without waiting for the loader to deliver new data.
                            cursor.deleteItem(position);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
        mDragSortController = new ConfigurationDragSortController();
        mListView.setFloatViewManager(mDragSortController);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The drag controller sees every touch first; the swipe listener only gets the
                // event when the controller did not consume it and no drag is running, so one
                // gesture never drags and swipes at once.
                return mDragSortController.onTouch(view, motionEvent) ||
                        (!mDragSortController.isDragging() && swipeOnTouchListener.onTouch(view,
                                motionEvent));
            }
        });
        // The swipe helper also needs scroll events, which it receives through its own scroll
        // listener.
        mListView.setOnScrollListener(swipeOnTouchListener.makeScrollListener());
        mListView.setItemsCanFocus(true);
        mListView.setDragEnabled(true);
        mListView.setFloatAlpha(0.8f);
    }

    @Override
    public void onClick(View view) {
        if (view == mFAB) {
            RssDialogHelper.selectCategoryDialog(getActivity());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(mContext, SettingsProvider.RSS_URI, null, null, null, "rss_name DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Installing a new adapter would send the list back to the top, so the first visible row
        // is noted here and restored after the swap.
        int firstVisible = mListView.getFirstVisiblePosition();
        mAdapter = new ItemAdapter(mContext, new CursorWithDelete(cursor));
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(firstVisible);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    private class ConfigurationDragSortController extends DragSortController {

        public ConfigurationDragSortController() {
            super(mListView, R.id.drag_handle, 1, 0);
            setBackgroundColor(0x363636);
        }

        @Override
        public View onCreateFloatView(int position) {
            // The row floated under the finger during a drag is a freshly inflated view for that
            // position, built with no recycled view.
            View v = mAdapter.getView(position, null, mListView);
            return v;
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            //do nothing
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            //do nothing
        }

    }

    private class ItemAdapter extends CursorAdapter {

        public ItemAdapter(Context context, Cursor c) {
            // With this flag the adapter registers a content observer on the cursor it is given.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return View.inflate(context, R.layout.list_item_rss, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex("rss_name"));
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(name);
            // Only the name is bound; the row's image view is hidden for every feed.
            view.findViewById(R.id.image).setVisibility(View.GONE);
        }
    }
}
