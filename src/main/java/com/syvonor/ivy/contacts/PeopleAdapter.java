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

/**
 * Shows each PeopleItem's contact photo, plus its name when text is enabled. Clicks reach the
 * callbacks through the position stored in each row's tag.
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PeopleViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private PeopleAdapterCallbacks mCallbacks;
    private Context mContext;
    private List<PeopleItem> mItems = new ArrayList<>();
    private double mImageSizeMultiplier;
    private final float mStockImageSize;
    private int mTextColor;
    private boolean mTextEnabled;
    private int mTextSize;

    public PeopleAdapter(@NonNull Context context, List<PeopleItem> list, @NonNull PeopleAdapterCallbacks callbacks) {
        this.mContext = context;
        this.mStockImageSize = context.getResources().getDimension(R.dimen.icon_default);
        this.mCallbacks = callbacks;
        setData(list);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // A null list is allowed and counts as empty. The ribbon passes null before its first
        // load.
        List<PeopleItem> list = this.mItems;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(PeopleViewHolder holder, int position) {
        PeopleItem item = this.mItems.get(position);
        if (item != null) {
            Uri uri = item.getLookupUri();
            if (this.mTextEnabled) {
                ContactNameTask.setText(holder.mTitle, uri);
            }
            ContactThumbnailTask.setImage(holder.mIcon, uri);
        }
        // Visibility and color are set on every bind, even for a null item, because recycled rows
        // keep state from earlier positions.
        holder.mTitle.setVisibility(this.mTextEnabled ? View.VISIBLE : View.GONE);
        holder.mTitle.setTextColor(this.mTextColor);
        // onClick casts this tag back to an Integer and indexes mItems with it, so every bound row
        // must carry it.
        holder.itemView.setTag(Integer.valueOf(position));
        holder.itemView.setOnClickListener(this);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.mContext).inflate(R.layout.people_item, parent, false);
        return new PeopleViewHolder(v);
    }

    public void setData(List<PeopleItem> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }

    public void setTextEnabled(boolean enable) {
        this.mTextEnabled = enable;
    }

    public void setTextColor(int color) {
        this.mTextColor = color;
    }

    public void setImageSizeMultiplier(double size) {
        this.mImageSizeMultiplier = size;
    }

    public void setTextSize(int size) {
        this.mTextSize = size;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int position = ((Integer) v.getTag()).intValue();
        this.mCallbacks.onItemClick(this.mItems.get(position));
    }

    @Override // android.view.View.OnLongClickListener
    public boolean onLongClick(View v) {
        return true;
    }

    public interface PeopleAdapterCallbacks {
        void dismissRibbon();
        void onItemClick(@NonNull PeopleItem item);
    }

    public class PeopleViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final ImageView mIcon;

        public PeopleViewHolder(View v) {
            super(v);
            this.mTitle = (TextView) v.findViewById(R.id.label);
            this.mIcon = (ImageView) v.findViewById(R.id.icon);
            // Size settings are read only here, when a holder is created, so existing rows keep
            // their size. A 48 px stock icon with multiplier 1.25 becomes 60 x 60. The cast
            // truncates, so 50 x 1.25 = 62.5 gives 62. Zero, negative or NaN keep the layout size.
            if (PeopleAdapter.this.mImageSizeMultiplier > 0.0d) {
                ViewGroup.LayoutParams params = this.mIcon.getLayoutParams();
                double d = PeopleAdapter.this.mStockImageSize;
                Double.isNaN(d);
                params.height = (int) (d * PeopleAdapter.this.mImageSizeMultiplier);
                ViewGroup.LayoutParams params2 = this.mIcon.getLayoutParams();
                double d2 = PeopleAdapter.this.mStockImageSize;
                Double.isNaN(d2);
                params2.width = (int) (d2 * PeopleAdapter.this.mImageSizeMultiplier);
            }
            // TextView.setTextSize(float) takes sp. A value of 0 or less keeps the layout's size.
            if (PeopleAdapter.this.mTextSize > 0) {
                this.mTitle.setTextSize(PeopleAdapter.this.mTextSize);
            }
        }
    }
}
