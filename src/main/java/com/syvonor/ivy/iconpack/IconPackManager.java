/*
 * Process-wide holder of the active icon pack, shared by icon loading code. init must run once
 * with the Application before getInstance is used. Construction schedules an IconPackTask on Exec
 * and re-schedules one whenever the stored icon pack package setting changes. Icon lookups and
 * pack swaps synchronize on this instance, so a lookup never sees the pack replaced mid-call.
 * Listeners registered here are told of changes through notifyChanged on the UI thread.
 */
package com.syvonor.ivy.iconpack;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.syvonor.ivy.async.Exec;
import com.syvonor.ivy.async.ImageViewTask;
import com.syvonor.ivy.db.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class IconPackManager {
    private static IconPackManager sInstance;
    private final HashSet<IconPackListener> mListeners = new HashSet<>();
    @Nullable
    private IconPack mIconPack;

    private IconPackManager(@NonNull final Context context) {
        Exec.run(new IconPackTask(context));
        // The observer's Handler on the main looper delivers setting changes on the UI thread; the
        // actual reload is handed back to Exec.
        context.getContentResolver().registerContentObserver(Settings.getUriFor("quick_panel_icon_pack_package_name"), false, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Exec.run(new IconPackTask(context));
            }
        });
    }

    public static void init(@NonNull Application application) {
        // A second init throws rather than registering a second observer and replacing the
        // instance.
        if (sInstance != null) {
            throw new IllegalStateException("IconPackManager already initialized");
        } else {
            // The application context is kept so the observer and tasks never hold an activity.
            sInstance = new IconPackManager(application.getApplicationContext());
        }
    }

    public static IconPackManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("IconPackManager.init must be called");
        }
        return sInstance;
    }

    @WorkerThread
    public Bitmap getBitmapForPackage(@NonNull String packageName, @NonNull Bitmap defaultIcon) {
        // Shares the lock with setIconPack, so a lookup finishes against the pack it started with.
        synchronized (this) {
            // Without a pack the caller's default icon is returned unchanged.
            Bitmap result = defaultIcon;
            if (mIconPack != null) {
                result = mIconPack.getIconForPackage(packageName, defaultIcon);
            }
            return result;
        }
    }

    public boolean hasIconPack() {
        // Reads the field without the lock, so the answer can change right after it returns.
        return mIconPack != null;
    }

    public void registerListener(@NonNull IconPackListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(@NonNull IconPackListener listener) {
        mListeners.remove(listener);
    }

    @UiThread
    void notifyChanged() {
        // Listeners live in a HashSet, so each is notified once, in no defined order.
        for (IconPackListener listener : mListeners) {
            listener.onChanged();
        }
    }

    @WorkerThread
    void setIconPack(@Nullable IconPack iconPack) {
        synchronized (this) {
            // The cache is cleared inside the lock, before the swap, so no lookup can run between
            // the clear and the new pack becoming active.
            ImageViewTask.clearCache();
            mIconPack = iconPack;
        }
    }

    public interface IconPackListener {
        void onChanged();
    }

    /**
     * Returns package name to label for every package with an activity handling the theme intent;
     * several activities in one package collapse into one entry.
     */
    public static HashMap<String, String> getAvailableIconPacks(@NonNull Context context) {
        HashMap<String, String> iconPackList = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolvedList = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"), PackageManager.GET_META_DATA);
        for (ResolveInfo info : resolvedList) {
            try {
                // A package removed between the query and this lookup throws NameNotFoundException
                // and is simply left out.
                ApplicationInfo iconPackInfo = packageManager.getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA);
                iconPackList.put(info.activityInfo.packageName, context.getPackageManager().getApplicationLabel(iconPackInfo).toString());
            } catch (PackageManager.NameNotFoundException e) {
                // skip
            }
        }
        return iconPackList;
    }
}
