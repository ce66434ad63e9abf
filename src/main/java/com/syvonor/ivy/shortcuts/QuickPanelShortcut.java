/*
 * Shortcut that toggles the quick panel by broadcast once the "welcome" setting is true; until
 * then it opens IvyActivity instead and sends no broadcast.
 */
package com.syvonor.ivy.shortcuts;

import android.content.Intent;

import com.syvonor.ivy.IvyActivity;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.utils.StartActivityUtils;

public class QuickPanelShortcut extends BaseShortcutActivity {

    public static final String SHORTCUT_ID = "QuickPanelShortcut";

    @Override
    protected Intent getShortcutIntent() {
        return new Intent("com.syvonor.ACTION_TOGGLE_QUICK_PANEL");
    }

    @Override
    protected void handleShortcutAction() {
        if (Settings.getBoolean(this, "welcome", false)) {
            sendBroadcast(getShortcutIntent());
        } else {
            Intent intent = new Intent(this, IvyActivity.class);
            // Starts the main activity in a new task; the shortcut activity finishes as soon as
            // this method returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StartActivityUtils.startActivitySafely(this, intent, R.string.app_not_found);
        }
    }
}
