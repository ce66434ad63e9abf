package com.syvonor.ivy.async;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.syvonor.ivy.R;
import com.syvonor.ivy.utils.BitmapTextController;

public class WidgetPreviewIconTask extends ImageViewTask {
    @NonNull
    private final AppWidgetProviderInfo mInfo;

    /**
     * WidgetPreviewIconTask constructor.
     *
     * @param view  The {@link ImageView} of which should receive the image result.
     * @param info  The {@link AppWidgetProviderInfo} of the widget for getting the preview drawable.
     */
    public WidgetPreviewIconTask(@NonNull ImageView view,
                                 @NonNull AppWidgetProviderInfo info) {
        super(view);

        mInfo = info;
    }

    @Override
    @NonNull
    protected String getCacheKey() {
        // The key depends only on the provider component, so every info for the same provider maps
        // to one cached bitmap, whatever its previewImage.
        return "widget_provider_" + mInfo.provider.toString();
    }

    @Override
    @Nullable
    @WorkerThread
    protected Bitmap loadBitmap(@NonNull Context c) throws Exception {
        // PackageManager.getDrawable returns null when the preview resource cannot be loaded, for
        // example when previewImage is 0. The fallback order is preview, then application icon,
        // then the bundled placeholder.
        Drawable icon = c.getPackageManager()
                .getDrawable(mInfo.provider.getPackageName(), mInfo.previewImage, null);
        if (icon == null) {
            try {
                icon = c.getPackageManager().getApplicationIcon(mInfo.provider.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                // The overload that takes a theme exists only from API 21. Older releases use the
                // one without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = c.getResources().getDrawable(R.drawable.widget_na, c.getTheme());
                } else {
                    icon = c.getResources().getDrawable(R.drawable.widget_na);
                }
            }
        }

        return BitmapTextController.drawableToBitmap(icon);
    }

    /**
     * Checks if the given {@link ImageView} is working with {@link WidgetPreviewIconTask} to load
     * the given widget's preview icon.
     *
     * @param imageView             The image view is being checked.
     * @param info                  The {@link AppWidgetProviderInfo} of the widget contains the preview drawable.
     * @return True for no such task is working, or working with other widget icon, false otherwise.
     */

    private static boolean hasWrongTask(@NonNull ImageView imageView,
                                        @NonNull AppWidgetProviderInfo info) {
        Task task = getTask(imageView);
        // Returns true when the view has no task, a task of another type, or a task for a
        // different provider.
        if (task != null && task instanceof WidgetPreviewIconTask) {
            // Compare whether the widget provider is the same one.
            if (!info.provider.equals(((WidgetPreviewIconTask) task).mInfo.provider)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Starts a {@link WidgetPreviewIconTask} to load the preview icon of a widget
     * and notify the image view.
     *
     * @param imageView     The {@link ImageView} should receive the preview icon.
     * @param info          The {@link AppWidgetProviderInfo} of the widget.
     */
    @UiThread
    public static void setImage(@NonNull ImageView imageView,
                                @NonNull AppWidgetProviderInfo info) {
        // A task already loading the same provider into this view is left running, so rebinding a
        // view to the same widget does not start a second load.
        if (hasWrongTask(imageView, info)) {
            // Create a new task.
            Exec.run(new WidgetPreviewIconTask(imageView, info));
        }
    }
}
