/*
 * Background loader that builds the drawer's list of launchable apps. It first queries activities
 * for the MAIN action with the LAUNCHER category. If that query throws, it falls back to scanning
 * installed packages. The result is sorted by label, ignoring case, and every start forces a fresh
 * load.
 */
package com.syvonor.ivy.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.syvonor.ivy.utils.BitmapTextController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DrawerLoader extends AsyncTaskLoader<List<DrawerItem>> {
    public DrawerLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    public List<DrawerItem> loadInBackground() {
        final List<DrawerItem> items = new ArrayList<>();
        try {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // One entry comes back per launcher activity, so a package with two launcher
            // activities yields two items with the same package name.
            final List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
            if (pkgAppsList != null) {
                for (ResolveInfo info : pkgAppsList) {
                    // Entries without activity info or with an empty package name are skipped.
                    if (info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
                        final DrawerItem item = new DrawerItem(getContext(), info.activityInfo);
                        items.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Fallback when the query throws: scan installed packages and keep those that have a
            // launch intent. Items added before the exception are dropped, so none is listed twice.
            items.clear();
            try {
                final List<PackageInfo> packages = getContext().getPackageManager().getInstalledPackages(0);
                for (PackageInfo info : packages) {
                    // A package is kept only if a launch intent can be built for it.
                    final Intent launch = BitmapTextController.getLaunchIntent(getContext(), info.packageName);
                    if (launch != null) {
                        final DrawerItem item = new DrawerItem(getContext(), info.applicationInfo);
                        items.add(item);
                    }
                }
            } catch (Exception ignored) {}
        }
        Collections.sort(items, new DrawerComparator());
        return items;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    private class DrawerComparator implements Comparator<DrawerItem> {
        @Override
        public int compare(DrawerItem lhs, DrawerItem rhs) {
            // Nulls sort last: compare(null, x) returns 1, which places null after x.
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else {
                // Case-insensitive order, so "apple" comes before "Banana".
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        }
    }
}
