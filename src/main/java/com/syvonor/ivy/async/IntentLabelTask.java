/*
 * Resolves a display label for an intent URI string on a worker thread and shows it in a TextView.
 * The label is the resolved activity's label, which a non-empty EXTRA_SHORTCUT_NAME overrides for
 * shortcuts. As a last resort the intent string itself is shown after the miss is reported. Labels
 * are cached under the intent string, and setText starts a task only when the view is not already
 * loading that intent.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.syvonor.ivy.utils.AnalyticsController;

public class IntentLabelTask
        extends TextViewTask {

    @NonNull
    private final String mIntentString;


    public IntentLabelTask(@NonNull TextView textView, @NonNull String intentString) {

        super(textView);

        mIntentString = intentString;
    }


    @Override
    @NonNull
    protected String getCacheKey() {

        return mIntentString;
    }


    @Override
    @Nullable
    protected String loadLabel(@NonNull Context context)
            throws Exception {

        PackageManager packageManager = context.getPackageManager();

        // A string that fails to parse throws, and TextViewTask.doInBackground reports it and
        // gives the view null text.
        Intent intent = Intent.parseUri(mIntentString, 0);

        // Get the label of the activity the intent resolves to, empty when none does (an
        // uninstalled app)

        ActivityInfo info = intent.resolveActivityInfo(packageManager, 0);

        CharSequence launcherName = info == null ? "" : info.loadLabel(packageManager);
        String name = launcherName.toString();

        // Same shortcut test as in AppIconTask: any non-MAIN action, or the extra_shortcut flag.
        // For example, a VIEW intent carrying EXTRA_SHORTCUT_NAME "Inbox" shows "Inbox" even when
        // its activity has a label.
        if (!Intent.ACTION_MAIN.equals(intent.getAction()) || intent.getBooleanExtra("extra_shortcut", false)) {

            String intentName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

            if (!TextUtils.isEmpty(intentName)) {

                name = intentName;
            }
        }

        if (TextUtils.isEmpty(name)) {

            // Should not happen

            AnalyticsController.sendException(new IllegalStateException("Failed to find label " + "for: " + mIntentString));

            // Falling back to the raw intent string keeps the returned label non-empty, so this
            // value is cached too.
            name = mIntentString;
        }

        return name;
    }


    private static boolean hasWrongTask(@NonNull TextView textView, String intentString) {

        Task task = getTask(textView);

        if (task != null && task instanceof IntentLabelTask) {

            return !TextUtils.equals(intentString, ((IntentLabelTask) task).mIntentString);

        } else {

            return true;
        }
    }


    /**
     * Load label based on intent, ignoring existing task at the same (first) view if the intent is
     * the same.
     */
    @UiThread
    public static void setText(@NonNull TextView textView, String intentString) {

        if (hasWrongTask(textView, intentString)) {

            Exec.run(new IntentLabelTask(textView, intentString));
        }
    }


}
