/*
 * Editable list of ribbon shortcuts read from the settings content provider. A CursorLoader reads
 * the apps URI ordered by priority, and each result is wrapped in CursorWithDelete and shown in a
 * drag-sort list whose rows show the shortcut's summary and icon. Dropping a dragged row calls
 * Settings.moveApp and swaps in a fresh cursor from Settings.getApps; swiping a row away removes
 * the app through Settings and deletes the row from the wrapped cursor; the floating action button
 * opens a shortcut picker that excludes the data of every listed row, and picks are added under
 * "ribbon_". Touches go to the drag controller first and reach the swipe listener only when no
 * drag is in progress.
 */
package com.syvonor.ivy.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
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
import com.syvonor.ivy.utils.Constants;
import com.syvonor.ivy.utils.ShortcutPickerHelper;

import java.util.ArrayList;

public class RibbonItem extends Fragment implements View.OnClickListener, ShortcutPickerHelper.OnPickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;

    private FloatingActionButton mFAB;
    private DragSortListView mListView;
    private ItemAdapter mAdapter;

    private DragSortController mDragSortController;
    private ShortcutPickerHelper mPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This fragment is passed twice; it also implements OnPickListener, which receives the
        // picked shortcuts.
        mPicker = new ShortcutPickerHelper(this, this);
        mContext = getActivity();

        View main = inflater.inflate(R.layout.item_fragment, null);

        mListView = (DragSortListView) main.findViewById(R.id.list_view);
        mFAB = (FloatingActionButton) main.findViewById(R.id.fab);
        mFAB.setOnClickListener(this);

        TextView empty = (TextView) main.findViewById(R.id.empty);
        empty.setText(R.string.empty_ribbon_list);
        mListView.setEmptyView(empty);

        // mAdapter is created only in onLoadFinished, so the drop, swipe and button handlers
        // depend on a load having finished.
        getLoaderManager().initLoader(6574, null, this);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int fromPosition, int toPosition) {
                // A drop onto the same row does nothing. The moved row keeps its own _id, data and
                // ribbon key but takes the priority and package name read from the target row, and
                // moveApp receives that mix; for example, dragging row 0 onto row 2 sends row 0's
                // _id with row 2's priority.
                if (fromPosition != toPosition) {
                    Cursor c = mAdapter.getCursor();
                    c.moveToPosition(fromPosition);
                    final String id = c.getString(c.getColumnIndex("_id"));
                    final String data = c.getString(c.getColumnIndex("data"));
                    final String ribbon = c.getString(c.getColumnIndex("ribbon"));
                    c.moveToPosition(toPosition);
                    final String priority = c.getString(c.getColumnIndex("priority"));
                    final String packageName = c.getString(c.getColumnIndex("package_name"));

                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    values.put("data", data);
                    values.put("ribbon", ribbon);
                    values.put("priority", priority);
                    values.put("package_name", packageName);

                    Settings.moveApp(mContext, values);

                    // The adapter takes a fresh "ribbon_" cursor right away rather than waiting
                    // for the loader; changeCursor closes the old cursor.
                    mAdapter.changeCursor(Settings.getApps(mContext, "ribbon_"));
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        final SwipeDismissListViewTouchListener swipeOnTouchListener = new SwipeDismissListViewTouchListener(
                mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Positions at or past the adapter count are not data rows and cannot be swiped.
                return position < mAdapter.getCount();
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so deleting one row does not shift the positions
                // still to be handled.
                for (int position : reverseSortedPositions) {
                    Cursor c = mAdapter.getCursor();
                    c.moveToPosition(position);
                    final String id = c.getString(c.getColumnIndex("_id"));
                    final String key = c.getString(c.getColumnIndex("ribbon"));

                    // Storage is updated by _id and ribbon key, then the same position is deleted
                    // from the CursorWithDelete and the adapter notified.
                    Settings.removeApp(mContext, id, key);

                    CursorWithDelete cursor = (CursorWithDelete) mAdapter.getCursor();
                    cursor.deleteItem(position);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mDragSortController = new ConfigurationDragSortController();

        mListView.setFloatViewManager(mDragSortController);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // && binds tighter than ||, so this is controller || (!dragging && swipe): the
                // swipe listener runs only when the controller did not consume the event and no
                // drag is active.
                return mDragSortController.onTouch(v, event) || !mDragSortController.isDragging() &&
                        swipeOnTouchListener.onTouch(v, event);
            }
        });
        mListView.setOnScrollListener(swipeOnTouchListener.makeScrollListener());
        mListView.setItemsCanFocus(true);
        mListView.setDragEnabled(true);
        mListView.setFloatAlpha(0.8f);
    }

    @Override
    public void onClick(View view) {
        if (view == mFAB) {
            ArrayList<String> excludeApps = new ArrayList<>();
            // Every listed row's data value is collected so the picker can exclude entries already
            // on the ribbon.
            final int count = mAdapter.getCount();
            final int column = mAdapter.getCursor().getColumnIndex("data");
            for(int i = 0; i < count; i ++){
                // getItem moves the adapter's cursor to row i and returns it, so the column index
                // found once serves every row.
                excludeApps.add(((Cursor)mAdapter.getItem(i)).getString(column));
            }
            ShortcutPickerHelper.selectActionDialog(mContext, mPicker, this, true, excludeApps);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results with request code 100, 101 or 102 go to the picker helper;
        // everything else gets default handling.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 100
                || requestCode == 101
                || requestCode == 102)) {
            mPicker.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void shortcutPicked(final String uri, final String packageName, final String friendlyName,
                               final Bitmap bitmap, final boolean isApplication) {
        // All three pick callbacks add to the ribbon through Settings under the "ribbon_" key, for
        // one shortcut or for parallel lists.
        Settings.addApps(mContext, "ribbon_", uri, packageName);
    }

    @Override
    public void handleResult(String result, String packageName) {
        Settings.addApps(mContext, "ribbon_", result, packageName);
    }

    @Override
    public void handleResults(ArrayList<String> results, ArrayList<String> packageNames) {
        Settings.addApps(mContext, "ribbon_", results, packageNames);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column; rows come highest priority first, which is the
        // order drag positions refer to.
        return new CursorLoader(mContext, SettingsProvider.APPS_URI, null,
                null, null, "priority DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A new adapter is built on each load, and setAdapter resets the scroll, so the first
        // visible position is saved here and restored after.
        int firstVisiblePos = mListView.getFirstVisiblePosition();
        // Wrapping in CursorWithDelete lets a swipe remove a row from the displayed data.
        mAdapter = new ItemAdapter(mContext, new CursorWithDelete(data));
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(firstVisiblePos);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // no op
    }

    private class ConfigurationDragSortController extends DragSortController {

        public ConfigurationDragSortController() {
            // Dragging starts from the row's drag_handle view.
            super(mListView, R.id.drag_handle, 1, 0);
            setBackgroundColor(0x363636);
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            //  no op
        }

        @Override
        public View onCreateFloatView(int position) {
            // The floating view is a new row view built by the adapter for that position, so it
            // matches the dragged row.
            View v = mAdapter.getView(position, null, mListView);
            return v;
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            //no op
        }
    }

    private class ItemAdapter extends CursorAdapter {

        public ItemAdapter(final Context context, final Cursor cursor) {
            // With FLAG_REGISTER_CONTENT_OBSERVER the adapter watches its cursor for content
            // changes.
            super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
            final View v = View.inflate(context, R.layout.list_item_ribbon, null);
            return v;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            String data = cursor.getString(cursor.getColumnIndex("data"));
            final TextView text = (TextView) view.findViewById(R.id.text);
            // Summary text and icon are both derived from the row's data string.
            Constants.setTextViewProperSummary(data, text);
            final ImageView image = (ImageView) view.findViewById(R.id.image);
            Constants.setImageViewIcon(data, image);
        }
    }
}
