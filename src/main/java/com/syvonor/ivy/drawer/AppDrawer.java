/*
 * Panel view listing launchable apps in a five-column grid, with a search field that filters the
 * list by label. init stores the panel callbacks, starts or reloads a DrawerLoader, registers a
 * receiver that reloads on package install, removal or change, and applies colors and a label
 * toggle from the callback values. Each load fills mData with the full list. The adapter holds its
 * own copy, either all of mData or the current search matches. A tap launches the app. A long
 * press offers app info, adding it under the ribbon prefix, or uninstalling. destroy detaches the
 * loader and the receiver.
 */
package com.syvonor.ivy.drawer;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.PackageIconTask;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.quickpanel.QuickPanelCallbacks;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.BitmapTextController;
import com.syvonor.ivy.utils.StartActivityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class AppDrawer extends ConstraintLayout implements View.OnClickListener, Loader.OnLoadCompleteListener<List<DrawerItem>>, View.OnLongClickListener {
    /**
     * Full, unfiltered result of the last load. Search copies matches out of it, and onClose and
     * onLoadComplete hand all of it back to the adapter.
     */
    private final List<DrawerItem> mData = new ArrayList<>();
    /**
     * Assigned in init; the click handlers call hidePanelView on it, so init must run before the
     * user can tap items.
     */
    private QuickPanelCallbacks mCallbacks;
    private RecyclerView mRecycler;
    private DrawerLoader mLoader;
    private TextView mEmpty;
    private Button mFindMore;
    private View mBottomLine;
    private DrawerAdapter mAdapter;
    private EditText mSearch;
    private ImageButton mSearchIcon;
    private AppReceiver mAppReceiver;
    /**
     * Hint color restored when the search field loses focus while empty; init replaces it with the
     * configured text color.
     */
    private int mHintColor = Color.DKGRAY;

    public AppDrawer(Context context) {
        super(context);
    }

    public AppDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRecycler = findViewById(R.id.recycler_view);
        final GridLayoutManager lm = new GridLayoutManager(getContext(), 5);
        mRecycler.setLayoutManager(lm);
        // The adapter never overrides getItemViewType, so every row is view type 0, and the pool
        // may keep up to 50 spare holders for it.
        mRecycler.getRecycledViewPool().setMaxRecycledViews(0, 50);
        mRecycler.setAdapter(mAdapter = new DrawerAdapter());
        mBottomLine = findViewById(R.id.line_bottom);
        mFindMore = findViewById(R.id.find_apps);
        mFindMore.setOnClickListener(v -> {
            mCallbacks.hidePanelView();
            final Intent i = new Intent(Intent.ACTION_VIEW);
            // Encoding the typed text keeps spaces or "&" from breaking the query string; for
            // example, "a&b" is sent as "a%26b".
            i.setData(Uri.parse("market://search?q=" + Uri.encode(mSearch.getText().toString()) + "&c=apps"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            StartActivityUtils.startActivitySafely(getContext(), i, R.string.app_not_found);
        });
        mEmpty = findViewById(R.id.empty);
        mSearchIcon = findViewById(R.id.search_icon);
        mSearch = findViewById(R.id.search);
        // On focus, the icon and hint are hidden. On losing focus they return only if the field is
        // empty, so typed text is never overlaid by the hint.
        mSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mSearchIcon.setVisibility(View.GONE);
                mSearch.setHintTextColor(Color.TRANSPARENT);
            } else if (mSearch.getText().length() == 0) {
                mSearchIcon.setVisibility(View.VISIBLE);
                mSearch.setHintTextColor(mHintColor);
            }
        });
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The find-more button and its divider show only while there is search text.
                if (TextUtils.isEmpty(s)) {
                    mBottomLine.setVisibility(View.GONE);
                    mFindMore.setVisibility(View.GONE);
                } else {
                    mBottomLine.setVisibility(View.VISIBLE);
                    mFindMore.setVisibility(View.VISIBLE);
                }
                final List<DrawerItem> search = new ArrayList<>();
                for (DrawerItem item : mData) {
                    // Case-insensitive substring match on the label: "cal" matches "Calendar". An
                    // empty query matches every item because contains("") is true, so clearing the
                    // field shows the whole list. The filter runs on the UI thread over all of
                    // mData on each edit.
                    if (item.getLabel().toLowerCase().contains(s.toString().toLowerCase())) {
                        search.add(item);
                    }
                }
                mAdapter.setData(search);
            }
        });
        mSearchIcon.setVisibility(View.VISIBLE);
        mSearchIcon.requestFocus();
    }

    public void init(@NonNull QuickPanelCallbacks callbacks) {
        mCallbacks = callbacks;
        // The first call creates the loader and registers this view as its listener. Later calls
        // only force a reload and reuse that registration.
        if (mLoader == null) {
            mLoader = new DrawerLoader(getContext());
            mLoader.registerListener(345134, this);
            mLoader.startLoading();
        } else {
            mLoader.forceLoad();
        }
        // Registered only once. The "package" data scheme is needed because package broadcasts
        // carry a package URI as their data, and without it the filter would not match them.
        if (mAppReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            getContext().registerReceiver(mAppReceiver = new AppReceiver(), filter);
        }
        final ContentValues values = mCallbacks.getValues();
        // Each setting is optional and is applied only when its key is present.
        if (values != null) {
            if (values.containsKey("quick_panel_app_drawer_background_color")) {
                setBackgroundColor(values.getAsInteger("quick_panel_app_drawer_background_color"));
            }
            if (values.containsKey("quick_panel_app_drawer_text_enabled")) {
                mAdapter.setTextEnabled(values.getAsBoolean("quick_panel_app_drawer_text_enabled"));
            }
            if (values.containsKey("quick_panel_app_drawer_text_color")) {
                final int color = values.getAsInteger("quick_panel_app_drawer_text_color");
                mSearch.setTextColor(color);
                // The text color also becomes the hint color and is saved in mHintColor, so the
                // focus listener restores the same color later.
                mSearch.setHintTextColor(mHintColor = color);
                mSearchIcon.setColorFilter(color);
                mAdapter.setTextColor(color);
            }
        }
    }

    public void onClose() {
        mSearch.setText(null);
        mAdapter.setData(mData);
        mRecycler.scrollToPosition(0);
        // Clearing focus after emptying the text lets the focus listener bring back the search
        // icon and hint.
        mSearch.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // The tag holds the package name set in onBindViewHolder.
        final String pkg = (String) v.getTag();
        final Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
        // If the package has no launchable activity, nothing starts, but the panel is still
        // hidden.
        if (launch != null) {
            StartActivityUtils.startActivitySafely(getContext(), launch, R.string.app_not_found);
        }
        mCallbacks.hidePanelView();
    }

    @Override
    public boolean onLongClick(View v) {
        final String pkg = (String) v.getTag();
        final PopupMenu menu = new PopupMenu(getContext(), v);
        menu.getMenuInflater().inflate(R.menu.menu_drawer_item, menu.getMenu());
        menu.setOnMenuItemClickListener(item -> {
            final int itemId = item.getItemId();
            if (itemId == R.id.app_info) {
                launchAppSettings(pkg);

            } else if (itemId == R.id.add) {
                // The launch intent is serialized with toUri(0) and passed to Settings.addApps
                // with the "ribbon_" key prefix. The panel stays open for this choice.
                final Intent launchIntent = BitmapTextController.getLaunchIntent(getContext(), pkg);
                final String launchString = launchIntent.toUri(0);
                Settings.addApps(getContext(), "ribbon_", launchString, pkg);

            } else if (itemId == R.id.uninstall) {
                // An empty package name shows the not-found toast instead of an uninstall request.
                // The panel is hidden in either case.
                if (!TextUtils.isEmpty(pkg)) {
                    final Uri uri = Uri.parse("package:" + pkg);
                    final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    StartActivityUtils.startActivitySafely(getContext(), intent, R.string.app_not_found);
                } else {
                    Toast.makeText(getContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
                }
                mCallbacks.hidePanelView();
            }
            return true;
        });
        menu.show();
        return true;
    }

    private void launchAppSettings(String pkg) {
        try {
            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StartActivityUtils.startActivitySafely(getContext(), intent, R.string.app_not_found);
            mCallbacks.hidePanelView();
        } catch (Exception e) {
            AnalyticsController.sendException(e);
        }
    }

    @Override
    public void onLoadComplete(Loader<List<DrawerItem>> loader, List<DrawerItem> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        // Swaps the grid for the empty message when the load found no apps.
        if (mData.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
            mRecycler.setVisibility(View.GONE);
        } else {
            mEmpty.setVisibility(View.GONE);
            mRecycler.setVisibility(View.VISIBLE);
        }
        // Hands the adapter the full list, so any active search filter is replaced until the next
        // edit of the search text.
        mAdapter.setData(mData);
        mAdapter.notifyDataSetChanged();
    }

    public void destroy() {
        if (mLoader != null) {
            // The listener is unregistered first, so a load that finishes during teardown is not
            // delivered to this view.
            mLoader.unregisterListener(this);
            mLoader.cancelLoad();
            mLoader.stopLoading();
        }
        getContext().unregisterReceiver(mAppReceiver);
    }

    public boolean onBackPressed() {
        // Returns true while the search field holds text. It does not clear the text itself.
        return !TextUtils.isEmpty(mSearch.getText());
    }

    private class AppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mLoader != null) {
                    // Any package broadcast reloads the full app list. If the loader's executor
                    // rejects the task, the exception is reported.
                    mLoader.forceLoad();
                }
            } catch (RejectedExecutionException e) {
                AnalyticsController.sendException(e);
            }
        }
    }

    /**
     * Registers with IconPackManager while attached to the RecyclerView and unregisters on detach.
     * onChanged rebinds every row, so icons refresh when the icon pack changes.
     */
    private class DrawerAdapter extends RecyclerView.Adapter<DrawerViewHolder> implements IconPackManager.IconPackListener {
        private final List<DrawerItem> adapterData = new ArrayList<>();
        private int mTextColor = Color.BLACK;
        private boolean mTextEnabled = true;

        /**
         * Copies into its own list, so clearing mData in onLoadComplete does not change the rows
         * shown until setData is called again.
         */
        public void setData(List<DrawerItem> data) {
            adapterData.clear();
            if (data != null) {
                adapterData.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            IconPackManager.getInstance().unregisterListener(this);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            IconPackManager.getInstance().registerListener(this);
        }

        @Override
        public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inf = LayoutInflater.from(parent.getContext());
            final View root = inf.inflate(R.layout.drawer_item, parent, false);
            return new DrawerViewHolder(root);
        }

        @Override
        public void onBindViewHolder(DrawerViewHolder holder, int position) {
            final DrawerItem item = adapterData.get(position);
            // The icon is looked up by package name through PackageIconTask rather than being
            // stored on the item.
            PackageIconTask.setImage(holder.mIcon, item.getPackageName());
            holder.itemView.setTag(item.getPackageName());
            holder.mTitle.setText(item.getLabel());
            holder.mTitle.setTextColor(mTextColor);
            // The color and label-toggle setters do not notify; their values appear when rows are
            // next bound, for example after the next setData.
            holder.mTitle.setVisibility(mTextEnabled ? VISIBLE : GONE);
        }

        @Override
        public int getItemCount() {
            return adapterData.size();
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        public void setTextColor(int textColor) {
            mTextColor = textColor;
        }

        public void setTextEnabled(boolean textEnabled) {
            mTextEnabled = textEnabled;
        }
    }

    private class DrawerViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        ImageView mIcon;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.label);
            mIcon = itemView.findViewById(R.id.icon);
            // Click and long click both go to the drawer, which reads the package name from the
            // view's tag.
            itemView.setOnClickListener(AppDrawer.this);
            itemView.setOnLongClickListener(AppDrawer.this);
        }
    }
}
