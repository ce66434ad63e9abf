/*
 * Starts activities, with or without a result, and turns any exception into a false return instead
 * of a crash. On failure each method logs the exception. It shows errorMessage as a long toast
 * when that value is above zero. It then reports the exception through AnalyticsController. A true
 * return means only that the start call returned without throwing.
 */
package com.syvonor.ivy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class StartActivityUtils {

    private static final String TAG = "StartActivityUtils";

    public static boolean startActivitySafely(@NonNull Context context, @NonNull Intent intent, int errorMessage) {
        try {
            // The flag is added to the caller's own Intent, so it stays set after this call.
            // NEW_TASK lets a non-activity context start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception while startActivitySafely", e);
            // An errorMessage of 0 or less skips the toast, so 0 means "no message".
            if (errorMessage > 0) Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            AnalyticsController.sendException(e);
        }
        return false;
    }

    public static boolean startActivityForResultSafely(@NonNull Activity activity, @NonNull Intent intent,
                                                       int requestCode, int errorMessage) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception while startActivityForResultSafely", e);
            if (errorMessage > 0) Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            AnalyticsController.sendException(e);
        }
        return false;
    }

    public static boolean startActivityForResultSafely(@NonNull Fragment fragment, @NonNull Intent intent,
                                                       int requestCode, int errorMessage) {
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception while startActivityForResultSafely", e);
            if (errorMessage > 0) Toast.makeText(fragment.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            AnalyticsController.sendException(e);
        }
        return false;
    }
}
