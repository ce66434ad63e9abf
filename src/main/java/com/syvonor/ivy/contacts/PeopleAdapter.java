/*
 * Shows saved people as a list of rows, each with a contact photo and an optional name label, and
 * reports a tapped row to the host through PeopleAdapterCallbacks. onBindViewHolder starts
 * ContactNameTask and ContactThumbnailTask for each row's lookup URI and tags the row with its
 * position, which onClick later uses to find the item. The text and color settings take effect at
 * the next bind, but icon size and label size are read only when a PeopleViewHolder is created, so
 * they must be set before holders exist.
 */
package com.syvonor.ivy.contacts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.ContactNameTask;
import com.syvonor.ivy.async.ContactThumbnailTask;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PeopleViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private PeopleAdapterCallbacks mCallbacks;
    private Context mContext;
    /**
     * May be null after setData(null); getItemCount then reports zero, so no row is bound.
     */
    private List<PeopleItem> mItems = new ArrayList<>();
    /**
     * Zero or less keeps the stock icon size; larger values scale it.
     */
    private double mImageSizeMultiplier;
    private final float mStockImageSize;
    private int mTextColor;
    private boolean mTextEnabled;
    private int mTextSize;

    public PeopleAdapter(@NonNull Context context, List<PeopleItem> list, @NonNull PeopleAdapterCallbacks callbacks) {
        mContext = context;
        mStockImageSize = context.getResources().getDimension(R.dimen.icon_default);
        mCallbacks = callbacks;
        setData(list);
    }

    @Override
    public int getItemCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(PeopleViewHolder holder, int position) {
        // A null item still gets a visible or hidden label and a click tag, but no name or photo
        // is loaded.
        PeopleItem item = mItems.get(position);
        if (item != null) {
            Uri uri = item.getLookupUri();
            if (mTextEnabled) {
                // When labels are disabled, no name lookup is started and the label is hidden just
                // below.
                ContactNameTask.setText(holder.mTitle, uri);
            }
            ContactThumbnailTask.setImage(holder.mIcon, uri);
        }
        holder.mTitle.setVisibility(mTextEnabled ? View.VISIBLE : View.GONE);
        holder.mTitle.setTextColor(mTextColor);
        // onClick reads this tag back as an int and indexes mItems with it, so every bound row
        // must carry it.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.people_item, parent, false);
        return new PeopleViewHolder(v);
    }

    public void setData(List<PeopleItem> items) {
        mItems = items;
        // Rebinds every row, which also refreshes the position tags that onClick relies on.
        notifyDataSetChanged();
    }

    /**
     * Like setTextColor, this does not rebind anything; the caller must notify the adapter for
     * bound rows to change.
     */
    public void setTextEnabled(boolean enable) {
        mTextEnabled = enable;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setImageSizeMultiplier(double size) {
        mImageSizeMultiplier = size;
    }

    public void setTextSize(int size) {
        mTextSize = size;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position from the last bind, so the tapped row maps to the item at that
        // index in mItems.
        int position = (int) v.getTag();
        mCallbacks.onItemClick(mItems.get(position));
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    public interface PeopleAdapterCallbacks {
        void dismissRibbon();
        void onItemClick(@NonNull PeopleItem item);
    }

    /**
     * Not static, so the constructor can read the adapter's current size settings.
     */
    public class PeopleViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final ImageView mIcon;

        public PeopleViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.label);
            mIcon = v.findViewById(R.id.icon);
            if (mImageSizeMultiplier > 0) {
                ViewGroup.LayoutParams params = mIcon.getLayoutParams();
                // For example, a stock size of 48 px with a multiplier of 1.5 gives 72 px on each
                // side; the cast truncates any fraction.
                params.height = (int) (mStockImageSize * mImageSizeMultiplier);
                params.width = (int) (mStockImageSize * mImageSizeMultiplier);
            }
            if (mTextSize > 0) {
                mTitle.setTextSize(mTextSize);
            }
        }
    }
}
