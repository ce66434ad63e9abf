/*
 * Loads the icon of an installed package, by package name, on a worker thread into an ImageView.
 * The application's own icon is turned into a bitmap and passed to
 * IconPackManager.getBitmapForPackage. Whatever that call returns is shown and cached in the
 * shared ImageViewTask cache under the package name. setImage skips the start when the view is
 * already loading the same package.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.utils.BitmapTextController;

public class PackageIconTask
        extends ImageViewTask {

    @NonNull
    private final String mPackageName;


    public PackageIconTask(@NonNull ImageView imageView, @NonNull String packageName) {

        super(imageView);

        mPackageName = packageName;
    }


    @Override
    @NonNull
    protected String getCacheKey() {

        return mPackageName;
    }


    @Override
    @Nullable
    @WorkerThread
    protected Bitmap loadBitmap(@NonNull Context context)
            throws Exception {

        Bitmap icon;

        PackageManager packageManager = context.getPackageManager();
        // This throws for a package that is not installed, and ImageViewTask.doInBackground
        // reports it and leaves the view without an image.
        PackageInfo packageInfo = packageManager.getPackageInfo(mPackageName, 0);
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        Drawable drawable = applicationInfo.loadIcon(packageManager);
        icon = BitmapTextController.drawableToBitmap(drawable);

        IconPackManager iconPackManager = IconPackManager.getInstance();
        // The icon pack manager is consulted on every load here, with the default icon passed as
        // its fallback argument.
        return iconPackManager.getBitmapForPackage(mPackageName, icon);

    }


    /**
     * True unless the view's current task is a PackageIconTask for the same package name.
     */
    private static boolean hasWrongTask(@NonNull ImageView imageView, String packageName) {

        Task task = getTask(imageView);

        if (task != null && task instanceof PackageIconTask) {

            return !TextUtils.equals(packageName, ((PackageIconTask) task).mPackageName);

        } else {

            return true;
        }
    }


    /**
     * Load icon for a package, ignoring existing task at the same (first) view if the package is
     * the same.
     */
    @UiThread
    public static void setImage(@NonNull ImageView imageView, @NonNull String packageName) {

        if (hasWrongTask(imageView, packageName)) {

            Exec.run(new PackageIconTask(imageView, packageName));
        }
    }
}
