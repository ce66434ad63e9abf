/*
 * Static helpers built on the package manager and drawables: converting a drawable to a bitmap,
 * enabling or disabling an app component, resolving an intent or action URI to its package, and
 * naming an intent for display. getFriendlyNameForIntent chooses a naming method by intent action,
 * and both choices go through getFriendlyActivityName, which resolves the intent to an activity.
 */
package com.syvonor.ivy.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.net.URISyntaxException;

public class BitmapTextController {

    /**
     * Returns a BitmapDrawable's own bitmap when it holds one, so that result is shared, not
     * copied; otherwise it draws the drawable into a new ARGB_8888 bitmap. Null input gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // A drawable without an intrinsic size, such as a solid color that reports -1, gets a 1x1
        // bitmap, because createBitmap rejects sizes of zero or less.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw at whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void setComponentState(Context context, Class clazz, boolean enabled) {
        final int state;
        if (enabled) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        // DONT_KILL_APP keeps the app's process running while the component's state changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, clazz),
                state,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Parses a stored intent URI and resolves it; a malformed URI is reported as an exception and
     * yields null.
     */
    public static String getPackageNameForAction(@NonNull Context context, @NonNull String uriString) {
        try {
            return getPackageNameForIntent(context, Intent.parseUri(uriString, 0));
        } catch (URISyntaxException e) {
            AnalyticsController.sendException(new Exception("uri: " + uriString, e));
            return null;
        }
    }

    public static String getPackageNameForIntent(Context context, Intent intent) {
        // Null when no installed activity can handle the intent.
        ActivityInfo activityInfo = intent.resolveActivityInfo(context.getPackageManager(), 0);
        return activityInfo == null ? null : activityInfo.packageName;
    }

    /**
     * Prefers the activity label; omitUri true leaves the fallback to the caller, and false falls
     * back to the raw intent URI.
     */
    public static String getFriendlyActivityName(Context context, Intent intent, boolean omitUri) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo activityInfo = intent.resolveActivityInfo(pm, 0);
        String friendlyName = null;

        if (activityInfo != null) {
            try {
                friendlyName = activityInfo.loadLabel(pm).toString();
            } catch (SecurityException e) {
                // label not accessible, fall back to the activity class name
                friendlyName = activityInfo.name;
            }
        }

        if (friendlyName == null && !omitUri) {
            // Incomplete intent, show the raw URI
            friendlyName = intent.toUri(0);
        }

        return friendlyName;
    }

    /**
     * Preference order: the EXTRA_SHORTCUT_NAME extra, then the resolved activity label or class
     * name, then the raw URI, so an unresolvable intent still gets a name.
     */
    public static String getFriendlyShortcutName(Context context, Intent intent) {
        String activityName = getFriendlyActivityName(context, intent, true);
        String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

        if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (!TextUtils.isEmpty(activityName)) {
            return activityName;
        } else {
            return intent.toUri(0);
        }
    }

    public static String getFriendlyNameForIntent(Context context, Intent intent) {
        if (intent == null) {
            return null;
        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            return getFriendlyActivityName(context, intent, false);
        } else {
            return getFriendlyShortcutName(context, intent);
        }
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * An unknown package makes getPackageInfo throw NameNotFoundException, which counts as not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            isInstalled = (packageInfo != null);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

}
