/*
 * Shows a list of stored strings as ribbon icons with optional labels, and reports taps back by
 * string. setCursorData copies the "data" column of each cursor row into RibbonItem entries,
 * closes the cursor, starts AsyncCacheLoader on them and redraws. onBindViewHolder fills each
 * row's icon and label from that string through Constants and tags the row view with its position.
 * onClick and onLongClick use that position to find the string they hand to
 * RibbonAdapterCallbacks.
 */
package com.syvonor.ivy.ribbons;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.utils.AsyncCacheLoader;
import com.syvonor.ivy.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class RibbonAdapter extends RecyclerView.Adapter<RibbonAdapter.RibbonViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private List<RibbonItem> mItems = new ArrayList<RibbonItem>();
    private Context mContext;
    private RibbonAdapterCallbacks mCallbacks;
    private int mTextColor;
    private boolean mTextEnabled;

    public static class RibbonViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row views are looked up once per inflated layout, so binding does not search the view
         * tree again.
         */
        final TextView mTitle;
        final ImageView mIcon;

        public RibbonViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.ribbon_label);
            mIcon = (ImageView) view.findViewById(R.id.ribbon_icon);
        }
    }

    public static class RibbonItem {
        public RibbonItem(String s) {
            mStringIntent = s;
        }

        public String mStringIntent;
    }

    public static interface RibbonAdapterCallbacks {
        public abstract void onItemClick(String intent);

        public abstract void onItemLongClick(String intent);
    }

    public RibbonAdapter(@NonNull Context context,
                         Cursor c,
                         @NonNull RibbonAdapterCallbacks cb) {

        mContext = context;
        mCallbacks = cb;
        setCursorData(c);

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    @Override
    public void onBindViewHolder(RibbonViewHolder holder, int position) {
        final RibbonItem current = mItems.get(position);
        // Label text is only set when text is enabled; the visibility and colour below apply to
        // every row.
        if (current != null) {
            Constants.setImageViewIcon(current.mStringIntent, holder.mIcon);
            if (mTextEnabled) {
                Constants.setTextViewProperSummary(current.mStringIntent, holder.mTitle);
            }
        }
        holder.mTitle.setVisibility(mTextEnabled ? View.VISIBLE : View.GONE);
        holder.mTitle.setTextColor(mTextColor);

        // The tag is the row's index in mItems at bind time, and the adapter itself is the
        // listener, so one handler serves all rows.
        holder.itemView.setTag(position);

        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    @Override
    public RibbonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ribbon_item, parent, false);
        RibbonViewHolder viewHolder = new RibbonViewHolder(view);

        return viewHolder;
    }

    public void setCursorData(Cursor cursor) {
        // A null cursor leaves the list empty; an exception while reading keeps the rows read so
        // far, and the cursor is closed either way.
        mItems.clear();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        mItems.add(new RibbonItem(cursor.getString(cursor.getColumnIndex("data"))));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {

            } finally {
                cursor.close();
            }
        }
        // Runs after the list is filled, on a copy, so a later call can refill mItems meanwhile.
        new AsyncCacheLoader(mContext).execute(new ArrayList<>(mItems));
        notifyDataSetChanged();
    }

    /**
     * Neither setter notifies the adapter, so a change shows on the next bind, for example after
     * setCursorData.
     */
    public void setTextEnabled(boolean enabled) {
        mTextEnabled = enabled;

    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    @Override
    public void onClick(View v) {
        // The tag reads back as the position stored in onBindViewHolder, and the callback gets
        // that row's string.
        int pos = (int) v.getTag();
        mCallbacks.onItemClick(mItems.get(pos).mStringIntent);
    }

    @Override
    public boolean onLongClick(View v) {
        int pos = (int) v.getTag();
        mCallbacks.onItemLongClick(mItems.get(pos).mStringIntent);
        // Returning true marks the long press as handled, so no click follows it.
        return true;
    }
}
