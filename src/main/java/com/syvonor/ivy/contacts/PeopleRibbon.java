package com.syvonor.ivy.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.quickpanel.QuickPanelCallbacks;
import com.syvonor.ivy.quickpanel.Ribbon;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.StartActivityUtils;

import java.util.List;

/**
 * Quick-panel ribbon listing saved people from SettingsProvider.PEOPLE_URI, highest priority
 * first. Tapping a person opens that contact.
 */
public class PeopleRibbon extends FrameLayout implements PeopleAdapter.PeopleAdapterCallbacks, Ribbon, Loader.OnLoadCompleteListener<List<PeopleItem>>, View.OnClickListener {
    private static final int PEOPLE_LOADER = 12323;
    private PeopleAdapter mAdapter;
    private QuickPanelCallbacks mCallbacks;
    private TextView mEmpty;
    private PeopleLoader mLoader;
    private RecyclerView mRecyclerView;

    public PeopleRibbon(Context context) {
        super(context);
    }

    public PeopleRibbon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeopleRibbon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
        this.mEmpty = (TextView) findViewById(R.id.empty);
        this.mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        // The adapter uses a single view type, 0. The pool keeps up to 20 of its rows for reuse.
        this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
        // Placeholder adapter with no data. mAdapter stays null until the first load replaces it.
        this.mRecyclerView.setAdapter(new PeopleAdapter(getContext(), null, this));
    }

    @Override
    public void init(@NonNull QuickPanelCallbacks panelCallbacks) {
        this.mCallbacks = panelCallbacks;
        // This cast requires the recycler's background to be a GradientDrawable.
        if (this.mCallbacks.getValues().containsKey("quick_panel_app_background_color")) {
            ((GradientDrawable) this.mRecyclerView.getBackground()).setColor(
                    this.mCallbacks.getValues().getAsInteger("quick_panel_app_background_color"));
        }
        // The first call creates and starts the loader. Later calls only force a reload.
        if (this.mLoader == null) {
            this.mLoader = new PeopleLoader(getContext(), SettingsProvider.PEOPLE_URI, null, null, null,
                    "priority DESC");
            // onLoadComplete ignores results carrying any id other than PEOPLE_LOADER.
            this.mLoader.registerListener(PEOPLE_LOADER, this);
            this.mLoader.registerObserverForUri(SettingsProvider.PEOPLE_URI);
            this.mLoader.startLoading();
            return;
        }
        this.mLoader.forceLoad();
    }

    @Override
    public void updateAdapter() {
        // With no stored value, labels are shown and colored opaque black (MEASURED_STATE_MASK,
        // 0xFF000000).
        if (this.mCallbacks.getValues().containsKey("quick_panel_text_enabled")) {
            if (this.mAdapter != null) {
                this.mAdapter.setTextEnabled(this.mCallbacks.getValues().getAsBoolean("quick_panel_text_enabled").booleanValue());
            }
        } else if (this.mAdapter != null) {
            this.mAdapter.setTextEnabled(true);
        }
        if (this.mCallbacks.getValues().containsKey("quick_panel_app_label_color")) {
            if (this.mAdapter != null) {
                this.mAdapter.setTextColor(this.mCallbacks.getValues().getAsInteger("quick_panel_app_label_color").intValue());
            }
        } else if (this.mAdapter != null) {
            this.mAdapter.setTextColor(ViewCompat.MEASURED_STATE_MASK);
        }
        // Icon and label sizes only reach rows created after this call.
        if (this.mCallbacks.getValues().containsKey("quick_panel_ribbon_icon_size") &&
                this.mAdapter != null) {
            this.mAdapter.setImageSizeMultiplier(this.mCallbacks.getValues().getAsDouble("quick_panel_ribbon_icon_size").doubleValue());
        }
        if (this.mCallbacks.getValues().containsKey("quick_panel_ribbon_label_size") && this.mAdapter != null) {
            this.mAdapter.setTextSize(this.mCallbacks.getValues().getAsInteger("quick_panel_ribbon_label_size").intValue());
        }
    }

    @Override
    public void destroy() {
        if (this.mLoader != null) {
            // The listener is removed first, so no later result reaches this view.
            this.mLoader.unregisterListener(this);
            this.mLoader.cancelLoad();
            this.mLoader.stopLoading();
        }
    }

    @Override
    public void onItemClick(@NonNull PeopleItem item) {
        this.mCallbacks.hidePanelView();
        AnalyticsController.sendPeopleLaunched();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(item.getLookupUri());
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed because this view's context need not be an
        // activity.
        intent.addFlags(268435456);
        // A contact that can no longer be opened is removed from the saved people by its id.
        if (!StartActivityUtils.startActivitySafely(getContext(), intent, R.string.contact_not_found)) {
            Settings.removePeople(getContext(), item.getId());
        }
    }

    @Override
    public void dismissRibbon() {
        this.mCallbacks.hidePanelView();
    }

    @Override
    public void onLoadComplete(Loader<List<PeopleItem>> loader, List<PeopleItem> data) {
        if (loader.getId() == PEOPLE_LOADER) {
            if (this.mAdapter == null) {
                this.mAdapter = new PeopleAdapter(getContext(), data, this);
            } else {
                this.mAdapter.setData(data);
            }
            // The empty text and the list are never visible together. Null data counts as empty.
            this.mEmpty.setVisibility(this.mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            this.mRecyclerView.setVisibility(this.mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            this.mRecyclerView.setAdapter(this.mAdapter);
            // Settings go to the adapter first, then every row is rebound so visibility and color
            // take effect.
            updateAdapter();
            this.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks can arrive before init has set the callbacks.
        if (this.mCallbacks != null) {
            this.mCallbacks.hidePanelView();
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
