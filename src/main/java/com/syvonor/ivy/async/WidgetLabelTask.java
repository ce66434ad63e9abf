/*
 * Loads the label of an app widget provider on a worker thread into a TextView and caches it in
 * the TextViewTask map. The key is the provider component's string with a "widget_label_" prefix.
 * setText skips the start when the view is already loading a provider with an equal component.
 */
package com.syvonor.ivy.async;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

public class WidgetLabelTask
        extends TextViewTask {

    @NonNull
    private final AppWidgetProviderInfo mInfo;


    public WidgetLabelTask(@NonNull TextView textView, @NonNull AppWidgetProviderInfo info) {

        super(textView);

        mInfo = info;
    }


    @Override
    @NonNull
    protected String getCacheKey() {

        if (mInfo != null && mInfo.provider != null) {

            // The prefix keeps these keys apart from other label tasks sharing the same map, such
            // as those keyed by intent strings or contact URIs.
            return "widget_label_" + mInfo.provider.toString();

        } else {

            return "";
        }
    }


    @Override
    @Nullable
    protected String loadLabel(@NonNull Context context)
            throws Exception {

        PackageManager packageManager = context.getPackageManager();

        // From API 21 the label comes from loadLabel through the package manager, while older
        // releases read the label field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return String.valueOf(mInfo.loadLabel(packageManager));
        } else {
            return mInfo.label;
        }
    }


    private static boolean hasWrongTask(@NonNull TextView textView,
                                        AppWidgetProviderInfo info) {

        Task task = getTask(textView);

        if (task != null && task instanceof WidgetLabelTask) {

            // Providers are compared by component, so two info objects for the same widget class
            // count as the same request.
            return !info.provider.equals(((WidgetLabelTask) task).mInfo.provider);

        } else {

            return true;
        }
    }


    /**
     * Load label for a widget provider, ignoring existing task at the same (first) view if the
     * provider is the same.
     */
    @UiThread
    public static void setText(@NonNull TextView textView, AppWidgetProviderInfo info) {

        if (hasWrongTask(textView, info)) {

            Exec.run(new WidgetLabelTask(textView, info));
        }
    }


}
