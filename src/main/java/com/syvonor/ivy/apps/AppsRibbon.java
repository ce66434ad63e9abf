/*
 * Shows saved apps as a vertical list inside the quick panel and launches them on tap. init stores
 * the panel callbacks, then creates a loader on the apps URI, sorted by priority and with an
 * observer registered on that URI; later init calls only force a reload. Each finished load passes
 * the list to AppAdapter, switches between the list and the empty view, applies panel settings
 * through updateAdapter and rebinds the rows. init must run before updateAdapter, onItemClick or
 * dismissRibbon, since they read the stored callbacks.
 */
package com.syvonor.ivy.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.AbstractItemLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.quickpanel.QuickPanelCallbacks;
import com.syvonor.ivy.quickpanel.Ribbon;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.StartActivityUtils;

import java.net.URISyntaxException;
import java.util.List;

public class AppsRibbon extends FrameLayout implements AppAdapter.RibbonAdapterCallbacks, Ribbon, Loader.OnLoadCompleteListener<List<AppItem>>, View.OnClickListener {
    /**
     * onLoadComplete checks this id and ignores results from any other loader.
     */
    private static final int APPS_LOADER = 34234;

    private RecyclerView mRecyclerView;
    private TextView mEmpty;
    private QuickPanelCallbacks mCallbacks;
    private AbstractItemLoader<AppItem> mLoader;
    private AppAdapter mAdapter;

    public AppsRibbon(Context context) {
        super(context);
    }

    public AppsRibbon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsRibbon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A tap on the ribbon outside its rows hides the panel.
        setOnClickListener(this);

        mEmpty = findViewById(R.id.empty);
        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);
        // AppAdapter uses only the default view type 0; the pool keeps up to 20 spare rows of it.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
        mRecyclerView.setHasFixedSize(true);
        // A placeholder adapter with a null list gives the RecyclerView an adapter that shows
        // nothing until onLoadComplete installs the real one.
        mRecyclerView.setAdapter(new AppAdapter(getContext(), null, this));
    }

    @Override
    public void init(@NonNull QuickPanelCallbacks callbacks) {
        mCallbacks = callbacks;
        if (callbacks.getValues().containsKey("quick_panel_app_background_color")) {
            // Recolors the list's background in place, which requires the layout to give the
            // RecyclerView a GradientDrawable background.
            GradientDrawable drawable = (GradientDrawable) mRecyclerView.getBackground();
            drawable.setColor(callbacks.getValues().getAsInteger("quick_panel_app_background_color"));
        }
        if (mLoader == null) {
            // Rows come back with the highest priority first, since the database orders by that
            // column descending.
            mLoader = new AppsLoader(getContext(), SettingsProvider.APPS_URI, null, null, null, "priority DESC");
            mLoader.registerListener(APPS_LOADER, this);
            mLoader.registerObserverForUri(SettingsProvider.APPS_URI);
            mLoader.startLoading();
        } else {
            mLoader.forceLoad();
        }
    }

    @Override
    public void updateAdapter() {
        if (mCallbacks.getValues().containsKey("quick_panel_text_enabled")) {
            if (mAdapter != null) {
                mAdapter.setTextEnabled(mCallbacks.getValues().getAsBoolean("quick_panel_text_enabled"));
            }
        } else if (mAdapter != null) {
            mAdapter.setTextEnabled(true);
        }

        if (mCallbacks.getValues().containsKey("quick_panel_app_label_color")) {
            if (mAdapter != null) {
                mAdapter.setTextColor(mCallbacks.getValues().getAsInteger("quick_panel_app_label_color"));
            }
        } else if (mAdapter != null) {
            mAdapter.setTextColor(Color.BLACK);
        }

        if (mCallbacks.getValues().containsKey("quick_panel_ribbon_icon_size")) {
            if (mAdapter != null) {
                mAdapter.setImageSizeMultiplier(mCallbacks.getValues().getAsDouble("quick_panel_ribbon_icon_size"));
            }
        }

        if (mCallbacks.getValues().containsKey("quick_panel_ribbon_label_size")) {
            if (mAdapter != null) {
                mAdapter.setTextSize(mCallbacks.getValues().getAsInteger("quick_panel_ribbon_label_size"));
            }
        }
    }

    @Override
    public void destroy() {
        if (mLoader != null) {
            mLoader.unregisterListener(this);
            mLoader.cancelLoad();
            mLoader.stopLoading();
        }
    }

    @Override
    public void onItemClick(String data) {
        mCallbacks.hidePanelView();

        // Parsing the stored string rebuilds the launch intent; the panel has already been hidden
        // whatever the result.
        try {
            Intent intent = Intent.parseUri(data, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An entry that fails to launch is deleted from Settings, so apps that can no longer
            // be started drop out of the list.
            if (!StartActivityUtils.startActivitySafely(getContext(), intent, R.string.app_not_found)) {
                Settings.removeAppByData(getContext(), data);
            } else if (TextUtils.isEmpty(intent.getPackage())) {
                AnalyticsController.sendException(new IllegalStateException("missing packageName for app launch: " + data));
            } else {
                AnalyticsController.sendAppLaunched(intent.getPackage());
            }
        } catch (URISyntaxException e) {
            // Malformed data shows a long toast and is reported, but unlike a failed launch the
            // entry is kept.
            Toast.makeText(getContext(), R.string.app_not_found, Toast.LENGTH_LONG).show();
            AnalyticsController.sendException(e);
        }
    }

    @Override
    public void dismissRibbon() {
        mCallbacks.hidePanelView();
    }

    @Override
    public void onLoadComplete(@NonNull Loader<List<AppItem>> loader, List<AppItem> data) {
        if (loader.getId() == APPS_LOADER) {
            if (mAdapter == null) {
                mAdapter = new AppAdapter(getContext(), data, this);
            } else {
                mAdapter.setData(data);
            }

            mEmpty.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            mRecyclerView.setVisibility(mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

            // Setting the adapter on every load replaces the placeholder. updateAdapter must come
            // before notifyDataSetChanged, because the adapter's setters only take effect when
            // rows are rebound.
            mRecyclerView.setAdapter(mAdapter);
            updateAdapter();

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onClick(View view) {
        // Null until init runs, so a tap before then does nothing.
        if (mCallbacks != null) {
            mCallbacks.hidePanelView();
        }
    }
}
