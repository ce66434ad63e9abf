package com.syvonor.ivy.utils

import android.os.Build
import android.view.WindowManager

import kotlin.jvm.JvmStatic

/**
 * Comparing above N_MR1 (25) means API 26 and later count as O.
 */
object VersionUtils {

    /**
     * Checks if the SDK version is Android O (API 26) or above.
     *
     * @return true if the SDK version is above API 25, false otherwise
     */

    @JvmStatic
    val isAndroidOorAbove: Boolean
    get() = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1

    /**
     * Returns the window type to be used for overlay windows.
     *
     * @return 2038 on Android O or above, 2003 otherwise
     */

    @JvmStatic
    val windowTypeForVersion: Int
        get() = if (isAndroidOorAbove) {
            // TYPE_APPLICATION_OVERLAY exists only from API 26, so this branch must stay behind
            // the version check; older releases get TYPE_SYSTEM_ALERT.
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT

}
