package com.syvonor.ivy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvonor.ivy.IvyService;
import com.syvonor.ivy.db.Settings;

/**
 * Starts the Ivy service after the boot completes
 */
public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Starting on boot is on by default and only skipped when the "on_boot" setting is false.
        if (Settings.getBoolean(context, "on_boot", true)) {
            try {
                // An IllegalStateException from starting the service is caught so the receiver
                // still returns normally.
                IvyService.startIvyService(context);
            } catch (IllegalStateException e) {
                // the service could not be started, ignore it
            }
        }
    }
}
