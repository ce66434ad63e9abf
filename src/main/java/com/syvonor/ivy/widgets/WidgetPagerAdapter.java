/*
 * Serves one page per WidgetItem to a ViewPager, building each page from the item's widget view
 * through a shared AppWidgetHost and AppWidgetManager. Page heights are persisted per widget id in
 * Settings. The first read of a height derives it from the provider's minResizeHeight or the
 * adapter's minimum, then stores it through setSavedHeight. onShow and onHide start and stop the
 * host's listening; the constructor already calls onShow.
 */
package com.syvonor.ivy.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;

import java.util.ArrayList;
import java.util.List;

public class WidgetPagerAdapter extends PagerAdapter {
    /**
     * The adapter keeps its own list and copies the caller's items into it, so later changes to
     * the caller's list do not change the pages.
     */
    private final List<WidgetItem> mItems = new ArrayList<>();
    private AppWidgetManager mAppWidgetManager;
    public AppWidgetHost mAppWidgetHost;
    private Context mContext;
    /**
     * Fallback height used when a provider reports no usable minResizeHeight, and the floor
     * applied when useMinHeight is set.
     */
    private int mMinHeight;

    public WidgetPagerAdapter(@NonNull Context context, int minHeight, @NonNull List<WidgetItem> items) {
        mContext = context;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mAppWidgetHost = new AppWidgetHost(mContext, WidgetPanelController.HOST_ID);
        // Listening starts as soon as the host exists, before any page is built.
        onShow();
        mMinHeight = minHeight;
        mItems.addAll(items);
    }

    public WidgetPagerAdapter newAdapter() {
        // The new adapter copies the current items and creates its own host with the same HOST_ID,
        // which starts listening in its constructor.
        return new WidgetPagerAdapter(mContext, mMinHeight, mItems);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their view, because instantiateItem returns the view itself as the
        // page object.
        return view == (object);
    }

    /**
     * Example: with no saved height (-1) and a provider minResizeHeight of 0, height becomes
     * mMinHeight, say 120. setSavedHeight then floors it, stores it and returns 120. A saved value
     * skips all of this.
     */
    public int getHeight(int position, boolean useMinHeight) {
        int height = getSavedHeight(position);
        if (height == -1) {
            if (mItems.get(position) != null && mItems.get(position).getProviderInfo(mAppWidgetManager) != null) {
                height = mItems.get(position).getProviderInfo(mAppWidgetManager).minResizeHeight;
            }
            if (height < 1) {
                height = mMinHeight;
            }
            height = setSavedHeight(position, height, useMinHeight);
        }
        return height;
    }

    private int getSavedHeight(int position) {
        // Keyed by widget id, so a height stays with the widget when page positions change; -1
        // means nothing is stored yet.
        return Settings.getInt(mContext, "height_key_" + mItems.get(position).getWidgetId(), -1);
    }

    /**
     * Applies a floor before saving: mMinHeight when useMinHeight is set, otherwise the provider's
     * minResizeHeight. Example: height 50, useMinHeight true, mMinHeight 120 stores and returns 120. An
     * out-of-range position saves nothing and returns the height unchanged.
     */
    public int setSavedHeight(int position, int height, boolean useMinHeight) {
        if (position < mItems.size()) {
            int adjHeight = 0;
            if (useMinHeight) {
                adjHeight = mMinHeight;
            } else if (mItems.get(position) != null && mItems.get(position).getProviderInfo(mAppWidgetManager) != null) {
                adjHeight = mItems.get(position).getProviderInfo(mAppWidgetManager).minResizeHeight;
            }
            height = Math.max(height, adjHeight);
            Settings.setInt(mContext, "height_key_" + mItems.get(position).getWidgetId(), height);
        }
        return height;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = mItems.get(position)
                .getWidgetView(mContext, mAppWidgetHost, mAppWidgetManager);
        // A widget that yields no view gets a placeholder page with a failure label and a "not
        // available" icon instead of an empty page.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.widget_provider_item, container, false);
            TextView failedToLoad = view.findViewById(R.id.widget_label);
            failedToLoad.setText(R.string.failed_to_load_widget);
            ImageView naIcon = view.findViewById(R.id.widget_preview_icon);
            naIcon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.widget_na,
                    mContext.getTheme()));
        }
        // Index 0 places the page first among the container's children; the pager positions pages
        // itself.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void onShow() {
        if (mAppWidgetHost != null) {
            mAppWidgetHost.startListening();
        }
    }

    public void onHide() {
        if (mAppWidgetHost != null) {
            mAppWidgetHost.stopListening();
        }
    }
}
