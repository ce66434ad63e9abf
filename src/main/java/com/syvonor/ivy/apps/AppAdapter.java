/*
 * Binds a list of saved launch entries to ribbon rows, each showing an icon and an optional label.
 * Each entry's data string is used as an intent URI. Icons and labels come from AppIconTask and
 * IntentLabelTask, keyed by that string. A tap hands the string to the owner's onItemClick, and a
 * long press opens a menu to show app details, remove the entry or uninstall the app. The display
 * setters only store values, so the owner must rebind afterwards; while attached to a RecyclerView
 * the adapter also listens for icon pack changes and rebinds every row.
 */
package com.syvonor.ivy.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.AppIconTask;
import com.syvonor.ivy.async.IntentLabelTask;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.BitmapTextController;
import com.syvonor.ivy.utils.StartActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> implements View.OnClickListener,
        View.OnLongClickListener, IconPackManager.IconPackListener {

    /**
     * Implemented by the hosting ribbon: onItemClick receives the tapped entry's data string, and
     * dismissRibbon hides the panel after a menu action that leaves the ribbon.
     */
    public interface RibbonAdapterCallbacks {

        void onItemClick(String data);

        void dismissRibbon();
    }

    /**
     * May be null, since AppsRibbon first builds the adapter with a null list, and getItemCount
     * then reports 0; the position tags set in onBindViewHolder index into this list.
     */
    private List<AppItem> mItems = new ArrayList<>();
    private RibbonAdapterCallbacks mCallbacks;
    private Context mContext;
    private int mTextColor;
    /**
     * Default icon dimension in pixels from resources, the base that mImageSizeMultiplier scales.
     */
    private final float mStockImageSize;
    private double mImageSizeMultiplier;
    private int mTextSize;
    private boolean mTextEnabled;

    public AppAdapter(@NonNull Context context, List<AppItem> items, @NonNull RibbonAdapterCallbacks callbacks) {
        super();
        mContext = context;
        mStockImageSize = context.getResources().getDimension(R.dimen.icon_default);
        mCallbacks = callbacks;
        setData(items);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The icon pack listener is held only while the adapter is attached, so the shared manager
        // does not keep calling onChanged on a detached adapter.
        IconPackManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        IconPackManager.getInstance().registerListener(this);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final ImageView mIcon;

        public AppViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.ribbon_label);
            mIcon = view.findViewById(R.id.ribbon_icon);
            // Sizes are read once, when a holder is created, so a later change to the multiplier
            // or text size only reaches rows inflated after it. Example: a 48px stock size and a
            // multiplier of 1.5 give (int) 72.0 = 72px for both width and height; zero or less
            // keeps the layout's size.
            if (mImageSizeMultiplier > 0) {
                mIcon.getLayoutParams().height = (int) (mStockImageSize * mImageSizeMultiplier);
                mIcon.getLayoutParams().width = (int) (mStockImageSize * mImageSizeMultiplier);
            }
            if (mTextSize > 0) {
                // TextView.setTextSize(float) takes scaled pixels; zero or less keeps the size
                // from the layout.
                mTitle.setTextSize(mTextSize);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppItem item = mItems.get(position);
        // A null entry skips icon and label loading, but visibility, color, tag and listeners are
        // still set, so a recycled row does not keep its old state.
        if (item != null) {
            String data = item.getData();
            AppIconTask.setImage(holder.mIcon, data);
            if (mTextEnabled) {
                IntentLabelTask.setText(holder.mTitle, data);
            }
        }
        holder.mTitle.setVisibility(mTextEnabled ? View.VISIBLE : View.GONE);
        holder.mTitle.setTextColor(mTextColor);
        // onClick and onLongClick find their entry through this tag, and it is rewritten on every
        // bind so a recycled row points at its current position.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }


    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ribbon_item, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Keeps the given list reference without copying it and rebinds every row; null is accepted
     * and shows nothing.
     */
    public void setData(List<AppItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * These setters change no rows by themselves; values apply at the next bind, which is why
     * AppsRibbon calls notifyDataSetChanged after updateAdapter.
     */
    public void setTextEnabled(boolean enabled) {
        mTextEnabled = enabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setImageSizeMultiplier(double multiplier) {
        mImageSizeMultiplier = multiplier;
    }

    public void setTextSize(int size) {
        mTextSize = size;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        mCallbacks.onItemClick(mItems.get(position).getData());
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        String data = mItems.get(position).getData();
        // Menu actions: remove only deletes the entry through Settings and leaves the ribbon open,
        // while uninstall always hides it, whether or not a package was found.
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_ribbon_item, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.app_info:
                    launchAppSettings(data);
                    break;
                case R.id.remove:
                    Settings.removeAppByData(mContext, data);
                    break;
                case R.id.uninstall:
                    // The package is resolved from the data string; an empty result shows a short
                    // toast instead of opening the uninstall screen.
                    String packageName = BitmapTextController.getPackageNameForAction(mContext, data);
                    if (!TextUtils.isEmpty(packageName)) {
                        String uriString = "package:" + packageName;
                        Uri packageUri = Uri.parse(uriString);
                        Intent uninstallInt = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                        uninstallInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StartActivityUtils.startActivitySafely(mContext, uninstallInt, R.string.app_not_found);
                    } else {
                        Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_SHORT).show();
                    }
                    mCallbacks.dismissRibbon();
                    break;
            }
            // Returning true marks the menu item as handled, and the outer return consumes the
            // long press so no click follows it.
            return true;
        });
        popupMenu.show();

        return true;
    }

    /**
     * IconPackListener callback: rebinding every row runs AppIconTask.setImage again, so icons
     * follow the newly chosen pack.
     */
    @Override
    public void onChanged() {
        notifyDataSetChanged();
    }

    private void launchAppSettings(String data) {
        try {
            // The package comes from the parsed intent's explicit component. Any exception while
            // parsing or reading the component is only sent to analytics, and dismissRibbon is
            // skipped, so the ribbon stays open.
            Intent intent = Intent.parseUri(data, 0);
            ComponentName cn = intent.getComponent();
            String packageName = cn.getPackageName();
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StartActivityUtils.startActivitySafely(mContext, settingsIntent, R.string.app_not_found);
            mCallbacks.dismissRibbon();
        } catch (Exception e) {
            AnalyticsController.sendException(e);
        }

    }
}
