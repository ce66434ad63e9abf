/*
 * Maps each settings-screen id to the string resource shown for that screen. The eleven int
 * constants, numbered 1 to 11, are the valid ids, and getFragmentResForId turns one into an
 * R.string id. Any other value gives -1, so callers must check for -1 before using the result as a
 * resource.
 */
package com.syvonor.ivy.utils;

import com.syvonor.ivy.R;

public class FragmentHelper {
    public static final int QUICK_PANEL_SETTINGS = 1;
    public static final int HANDLE_SETTINGS = 2;
    public static final int RIBBON_SETTINGS = 3;
    public static final int CLOCK_SETTINGS = 4;
    public static final int RSS_SETTINGS = 5;
    public static final int WIDGETS_SETTINGS = 6;
    public static final int IVY_SETTINGS = 7;
    public static final int APP_SETTINGS = 8;
    public static final int PEOPLE_SETTINGS = 9;
    public static final int HELP_SETTINGS = 10;
    public static final int APP_DRAWER_SETTINGS = 11;

    /**
     * Each id maps to exactly one resource. For example, 7 gives R.string.settings and 11 gives
     * R.string.app_drawer_settings.
     */
    public static int getFragmentResForId(int id) {
        switch (id) {
            case IVY_SETTINGS:
                return R.string.settings;
            case QUICK_PANEL_SETTINGS:
                return R.string.quick_panel;
            case HANDLE_SETTINGS:
                return R.string.handle;
            case RIBBON_SETTINGS:
                return R.string.ribbon_settings;
            case CLOCK_SETTINGS:
                return R.string.clock_settings;
            case RSS_SETTINGS:
                return R.string.rss;
            case WIDGETS_SETTINGS:
                return R.string.widgets;
            case APP_SETTINGS:
                return R.string.apps_ribbon;
            case PEOPLE_SETTINGS:
                return R.string.people_ribbon;
            case HELP_SETTINGS:
                return R.string.help_title;
            case APP_DRAWER_SETTINGS:
                return R.string.app_drawer_settings;
        }

        // Reached for any id not listed above, such as 0 or 12. -1 is never a valid resource id.
        return -1;
    }

}
