/*
 * A quick-panel ribbon that lists saved people and opens a contact when its row is tapped.
 * onFinishInflate wires the views and installs an empty adapter; init then starts a PeopleLoader
 * sorted by priority, or forces a reload on later calls. Each load result reaches onLoadComplete,
 * which installs or refills the real adapter, chooses between the list and the empty message, and
 * applies the panel settings through updateAdapter. If a contact cannot be opened, that person is
 * removed from the stored list.
 */
package com.syvonor.ivy.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class PeopleRibbon extends FrameLayout implements PeopleAdapter.PeopleAdapterCallbacks, Ribbon, Loader.OnLoadCompleteListener<List<PeopleItem>>, View.OnClickListener {
    /**
     * The loader id checked in onLoadComplete, so results from any other loader are ignored.
     */
    private static final int PEOPLE_LOADER = 12323;
    /**
     * Stays null until the first load completes, so updateAdapter has nothing to configure before
     * then.
     */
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
        mEmpty = findViewById(R.id.empty);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        // View type 0 is the only type, since the adapter does not override getItemViewType; the
        // pool keeps up to 20 spare rows.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
        // A null list makes this adapter report zero items until real data arrives.
        mRecyclerView.setAdapter(new PeopleAdapter(getContext(), null, this));
    }

    @Override
    public void init(@NonNull QuickPanelCallbacks panelCallbacks) {
        mCallbacks = panelCallbacks;
        // The recycler view's background must be a GradientDrawable for this cast to work.
        if (mCallbacks.getValues().containsKey("quick_panel_app_background_color")) {
            ((GradientDrawable) mRecyclerView.getBackground()).setColor(
                    mCallbacks.getValues().getAsInteger("quick_panel_app_background_color"));
        }
        // The first init creates, registers and starts the loader; later calls only force a reload
        // of the same loader.
        if (mLoader == null) {
            mLoader = new PeopleLoader(getContext(), SettingsProvider.PEOPLE_URI, null, null, null,
                    "priority DESC");
            mLoader.registerListener(PEOPLE_LOADER, this);
            mLoader.registerObserverForUri(SettingsProvider.PEOPLE_URI);
            mLoader.startLoading();
            return;
        }
        mLoader.forceLoad();
    }

    /**
     * Copies panel values into the adapter without rebinding; onLoadComplete follows it with
     * notifyDataSetChanged so that bound rows pick up the changes.
     */
    @Override
    public void updateAdapter() {
        // With no stored value, labels are shown and colored opaque black.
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
        // With no stored size, the adapter keeps its earlier value, which is 0 at first and means
        // the stock size; this must run before holders are created to affect them.
        if (mCallbacks.getValues().containsKey("quick_panel_ribbon_icon_size") &&
                mAdapter != null) {
            mAdapter.setImageSizeMultiplier(mCallbacks.getValues().getAsDouble("quick_panel_ribbon_icon_size"));
        }
        if (mCallbacks.getValues().containsKey("quick_panel_ribbon_label_size") && mAdapter != null) {
            mAdapter.setTextSize(mCallbacks.getValues().getAsInteger("quick_panel_ribbon_label_size"));
        }
    }

    @Override
    public void destroy() {
        if (mLoader != null) {
            // The listener is removed first so that a load finishing during shutdown is not
            // delivered to this view.
            mLoader.unregisterListener(this);
            mLoader.cancelLoad();
            mLoader.stopLoading();
        }
    }

    @Override
    public void onItemClick(@NonNull PeopleItem item) {
        mCallbacks.hidePanelView();
        AnalyticsController.sendPeopleLaunched();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(item.getLookupUri());
        // FLAG_ACTIVITY_NEW_TASK is needed because this view's context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity can open the lookup URI, the person's entry is removed from settings by
        // its id.
        if (!StartActivityUtils.startActivitySafely(getContext(), intent, R.string.contact_not_found)) {
            Settings.removePeople(getContext(), item.getId());
        }
    }

    @Override
    public void dismissRibbon() {
        mCallbacks.hidePanelView();
    }

    @Override
    public void onLoadComplete(Loader<List<PeopleItem>> loader, List<PeopleItem> data) {
        if (loader.getId() == PEOPLE_LOADER) {
            if (mAdapter == null) {
                mAdapter = new PeopleAdapter(getContext(), data, this);
            } else {
                mAdapter.setData(data);
            }
            // For example, an empty result shows the empty message and hides the list; one or more
            // items do the reverse.
            mEmpty.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            mRecyclerView.setVisibility(mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            // Replaces the empty adapter from onFinishInflate; setting the same adapter again on
            // later loads is harmless.
            mRecyclerView.setAdapter(mAdapter);
            updateAdapter();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // mCallbacks is null until init has run, so a tap before then does nothing.
        if (mCallbacks != null) {
            mCallbacks.hidePanelView();
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
