/*
 * Shows the loaded widget providers as a vertical list with an empty-state text when there are
 * none. Each row holds the app's label and icon plus a nested horizontal list whose adapter,
 * WidgetProvider.WidgetProviderAdapter, receives that row's provider on bind and the shared
 * WidgetSelectedCallback when the row is created. Callers must let the layout inflate before
 * setData, and set the callback before rows are first created.
 */
package com.syvonor.ivy.fragments.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.PackageIconTask;

import java.util.ArrayList;
import java.util.List;

public class WidgetProviderView extends ConstraintLayout implements View.OnClickListener {
    /**
     * Owned copy of the caller's list; setData replaces its contents instead of keeping the
     * caller's reference.
     */
    private final List<WidgetProvider> mData = new ArrayList<>();
    private RecyclerView mRecycler;
    private WidgetProviderViewAdapter mAdapter;
    private WidgetSelectedCallback mWidgetSelectedCallback;
    private TextView mEmpty;

    public WidgetProviderView(Context context) {
        super(context);
    }

    public WidgetProviderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetProviderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain recycler_view and empty, otherwise these lookups return
        // null and setData fails.
        mRecycler = findViewById(R.id.recycler_view);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new WidgetProviderViewAdapter();
        mRecycler.setAdapter(mAdapter);
        mEmpty = findViewById(R.id.empty);
    }

    /**
     * A null list is treated like an empty one: the empty text is shown and the list hidden, then
     * the adapter is refreshed either way.
     */
    public void setData(List<WidgetProvider> widgetProviderList) {
        mData.clear();
        if (widgetProviderList != null) {
            mData.addAll(widgetProviderList);
        }
        if (mData.isEmpty()) {
            mEmpty.setVisibility(VISIBLE);
            mRecycler.setVisibility(GONE);
        } else {
            mEmpty.setVisibility(GONE);
            mRecycler.setVisibility(VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The callback is read only when a row's view holder is created, so rows built before this
     * call keep whatever callback was set at that time.
     */
    public void setWidgetSelectedCallback(WidgetSelectedCallback widgetSelectedCallback) {
        mWidgetSelectedCallback = widgetSelectedCallback;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Outer adapter over mData; each position is one app that offers widgets.
     */
    private class WidgetProviderViewAdapter extends RecyclerView.Adapter<WidgetProviderViewHolder> {
        @NonNull
        @Override
        public WidgetProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_widget_provider, parent, false);
            return new WidgetProviderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetProviderViewHolder holder, int position) {
            // Views are recycled, so the nested adapter is re-pointed at this position's provider
            // on every bind rather than fixed at creation.
            WidgetProvider value = mData.get(position);
            holder.mTitle.setText(value.getPackageLabel());
            // Icon loading is delegated to PackageIconTask by package name, so this method never
            // decodes images itself.
            PackageIconTask.setImage(holder.mImage, value.getPackageName());
            ((WidgetProvider.WidgetProviderAdapter) holder.mRecycler.getAdapter()).setWidgetProvider(value);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class WidgetProviderViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        ImageView mImage;
        RecyclerView mRecycler;

        public WidgetProviderViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.app_name);
            mImage = itemView.findViewById(R.id.app_icon);
            mRecycler = itemView.findViewById(R.id.widget_provider_recycler);
            // Each row gets its own horizontal nested list and adapter; the adapter is created
            // once per holder and reused across binds.
            mRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mRecycler.setAdapter(new WidgetProvider.WidgetProviderAdapter(mWidgetSelectedCallback));
        }
    }
}
