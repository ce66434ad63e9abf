/*
 * Shortcut activity that only broadcasts the widget-toggle action through the base class's default
 * handling.
 */
package com.syvonor.ivy.shortcuts;

import android.content.Intent;

public class WidgetShortcut extends BaseShortcutActivity {

    public static final String SHORTCUT_ID = "WidgetShortcut";

    @Override
    protected Intent getShortcutIntent() {
        return new Intent("com.syvonor.ivy.ACTION_TOGGLE_WIDGETS");
    }
}
