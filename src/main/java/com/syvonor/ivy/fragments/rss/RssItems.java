/*
 * Lists stored RSS feeds by title in a RecyclerView, filled by an RssLoader over
 * SettingsProvider.RSS_URI, and shows a text instead when there are none. The loader's result list
 * is the data source the adapter reads, and a left or right swipe removes a feed from both
 * Settings and that list. The floating button opens RssDialogHelper's category dialog. Rows are
 * separated by a drawable divider drawn over the list.
 */
package com.syvonor.ivy.fragments.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.fab.FloatingActionButton;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.rss.RssDialogHelper;
import com.syvonor.ivy.rss.RssItem;
import com.syvonor.ivy.rss.RssLoader;

import java.util.ArrayList;
import java.util.List;

public class RssItems extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<RssItem>> {
    public static final int LOADER_ID = 1263546;

    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    private FloatingActionButton mFAB;
    private TextView mEmpty;
    /**
     * Starts empty so the adapter reports zero items until the first load; onLoadFinished replaces
     * it with the loader's list.
     */
    private List<RssItem> mItems = new ArrayList<>();
    private Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getLoaderManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        final View view = inflater.inflate(R.layout.item_fragment, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter = new ItemAdapter());
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        addTouchHelper();

        mFAB = view.findViewById(R.id.fab);
        mFAB.setOnClickListener(this);

        mEmpty = view.findViewById(R.id.empty);
        mEmpty.setText(R.string.no_rss_feeds);

        // Started after the recycler view, adapter and empty text exist, since onLoadFinished
        // touches all three.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return view;
    }

    public void addTouchHelper() {
        // Drag flags are 0 so rows cannot be moved; swiping left or right deletes.
        final ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                final int position = viewHolder.getAdapterPosition();
                // The URL is read before the row is removed because it identifies the feed to
                // Settings.
                final String url = mItems.get(position).getUrl();
                Settings.removeRssFeed(mContext, url);
                // Removing from the local list as well updates the screen at once, without waiting
                // for the loader.
                mItems.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        };
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public class RssViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        public RssViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.text);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RssViewHolder> {

        @Override
        public RssViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = View.inflate(getActivity(), R.layout.list_item_rss, null);
            return new RssViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RssViewHolder holder, int position) {
            final String title = mItems.get(position).getTitle();
            holder.mTitle.setText(title);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) { return 0; }
    }

    @Override
    public void onClick(View v) {
        if (v == mFAB) { RssDialogHelper.selectCategoryDialog(this, null); }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    @NonNull
    @Override
    public Loader<List<RssItem>> onCreateLoader(int id, Bundle args) {
        // Queries RSS_URI with no projection, selection or arguments, ordered by rss_name
        // ascending.
        final RssLoader loader = new RssLoader(
                mContext, SettingsProvider.RSS_URI, null, null, null, "rss_name ASC"
        );
        // Also watches RSS_URI, the same URI the loader queries.
        loader.registerObserverForUri(SettingsProvider.RSS_URI);
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RssItem>> loader, List<RssItem> data) {
        // The loaded list becomes the adapter's source; later swipes remove entries from this same
        // list.
        mItems = data;
        // An empty result hides the list and shows the no_rss_feeds text; otherwise the reverse.
        if (mItems.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RssItem>> loader) { }

    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The divider spans the list's width inside its left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Only the currently attached children are visited, giving one divider below each
            // visible row, the last included.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Each divider starts just below its child's bottom margin, e.g. child bottom 120
                // px, margin 4 px and a 2 px drawable give bounds from 124 to 126.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
