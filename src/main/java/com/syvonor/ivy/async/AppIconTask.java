/*
 * Loads the icon for a launcher entry, given as an intent URI string, on a worker thread and shows
 * it in an ImageView. setImage starts a task through Exec only when the view is not already
 * loading the same intent, and Exec tries the shared bitmap cache, keyed by the intent string,
 * before using the pool. A shortcut intent prefers a bitmap file named in the intent and badges it
 * with the target app's icon. Any other intent, or a shortcut without a readable file, gets the
 * activity icon, swapped for the icon pack's version when a pack is active.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.BitmapTextController;
import com.syvonor.ivy.utils.FileUtils;
import com.syvonor.ivy.utils.LogUtils;

public class AppIconTask
        extends ImageViewTask {

    private static final String TAG = "AppIconTask";

    @NonNull
    private final String mIntentString;


    public AppIconTask(@NonNull ImageView imageView, @NonNull String intentString) {

        super(imageView);

        mIntentString = intentString;
    }


    @Override
    @NonNull
    protected String getCacheKey() {

        return mIntentString;
    }


    @Override
    @Nullable
    @WorkerThread
    protected Bitmap loadBitmap(@NonNull Context context)
            throws Exception {

        // A string that does not parse throws here, and ImageViewTask.doInBackground reports it
        // and yields a null bitmap.
        Intent intent = Intent.parseUri(mIntentString, 0);

        PackageManager packageManager = context.getPackageManager();

        IconPackManager iconPackManager = IconPackManager.getInstance();

        Bitmap launcherIcon = null;

        // The shortcut case is any action other than MAIN, or MAIN with the extra_shortcut flag
        // set, so a plain launcher entry skips the file lookup.
        if (!Intent.ACTION_MAIN.equals(intent.getAction()) || intent.getBooleanExtra("extra_shortcut", false)) {

            launcherIcon =
                    FileUtils.getBitmapFromFile(intent.getStringExtra(Intent.EXTRA_SHORTCUT_ICON));

        }

        // Null here means either not a shortcut or no bitmap from the file, and the app icon is
        // then used alone.
        if (launcherIcon == null) {

            launcherIcon = getAppsIcon(iconPackManager, packageManager, intent);

        } else {

            // Draw a small app icon over the bottom-right corner of the shortcut icon
            launcherIcon = launcherIcon.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap appsIcon = getAppsIcon(iconPackManager, packageManager, intent);
            appsIcon = Bitmap.createScaledBitmap(appsIcon, 60, 60, false).copy(Bitmap.Config.ARGB_8888, true);
            // Canvas needs a mutable bitmap, which is why the shortcut icon was copied with the
            // mutable flag just above.
            Canvas canvas = new Canvas(launcherIcon);
            // The badge is 60 by 60 pixels whatever the icon size, and its offsets align it to the
            // bottom-right corner: a 192x192 shortcut icon gets the badge drawn from (132, 132).
            canvas.drawBitmap(appsIcon, launcherIcon.getWidth() - appsIcon.getWidth(), launcherIcon.getHeight() - appsIcon.getHeight(), new Paint());
        }

        return launcherIcon;

    }

    /**
     * The activity's own icon is also the result when no icon pack is active or the pack lookup
     * fails; when nothing matches the intent, getActivityIcon throws out of loadBitmap.
     */
    private Bitmap getAppsIcon(IconPackManager iconPackManager, PackageManager packageManager, Intent intent) throws Exception {
        Bitmap appsIcon = BitmapTextController.drawableToBitmap(packageManager.getActivityIcon(intent));

        if (iconPackManager.hasIconPack()) {
            /* check for icon in icon pack */

            try {
                ActivityInfo activityInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

                        .activityInfo;

                return iconPackManager.getBitmapForPackage(activityInfo.packageName, appsIcon);
            } catch (Exception e) {
                // A failure is logged and reported with the intent string, and the default icon is
                // returned instead of failing the whole load.
                LogUtils.w(TAG, "intentString: " + mIntentString, e);
                AnalyticsController.sendException(new Exception("intentString: " + mIntentString, e));
            }
        }
        return appsIcon;
    }


    /**
     * True unless the view's current task is an AppIconTask for the same intent string.
     */
    private static boolean hasWrongTask(@NonNull ImageView imageView, String intentString) {

        Task task = getTask(imageView);

        if (task != null && task instanceof AppIconTask) {

            return !TextUtils.equals(intentString, ((AppIconTask) task).mIntentString);

        } else {

            return true;
        }
    }


    /**
     * Load icon based on intent, ignoring existing task at the same (first) view if the intent is
     * the same.
     */
    @UiThread
    public static void setImage(@NonNull ImageView imageView, @NonNull String intentString) {

        if (hasWrongTask(imageView, intentString)) {

            Exec.run(new AppIconTask(imageView, intentString));
        }
    }
}
