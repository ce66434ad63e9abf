/*
 * Holds the package name and display label of one drawer entry, built from either a launcher
 * activity's info or an application's info. The label is resolved through the package manager
 * once, in the constructor.
 */
package com.syvonor.ivy.drawer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

public class DrawerItem {
    private final String mPackageName;
    private String mLabel;

    public DrawerItem(@NonNull Context context, @NonNull ActivityInfo info) {
        mPackageName = info.packageName;
        // Loading the label queries the package manager, which is why DrawerLoader creates items
        // on its background thread.
        mLabel = String.valueOf(info.loadLabel(context.getPackageManager()));
    }

    public DrawerItem(@NonNull Context context, @NonNull ApplicationInfo info) {
        mPackageName = info.packageName;
        mLabel = String.valueOf(info.loadLabel(context.getPackageManager()));
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getLabel() {
        return mLabel;
    }
}
