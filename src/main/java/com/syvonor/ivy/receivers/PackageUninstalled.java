/*
 * Deletes a package's stored data when the system reports its removal, except during an update. If
 * that package was the quick panel icon pack, the selection is reset and the icon cache is
 * cleared.
 */
package com.syvonor.ivy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvonor.ivy.async.ImageViewTask;
import com.syvonor.ivy.db.Settings;

/**
 * Receiver that listens for all packages that are uninstalled and cleans up the database
 */
public class PackageUninstalled extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_REPLACING set to true means an update is reinstalling the package, so its data is
        // kept; a missing extra counts as a real uninstall.
        if (!intent.getExtras().containsKey(Intent.EXTRA_REPLACING) || 
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            Settings.deletePackageData(context.getApplicationContext(), packageName);
            
            String selectedIconPack = Settings.getString(context, "quick_panel_icon_pack_package_name", 
                    null);
            if (TextUtils.equals(packageName, selectedIconPack)) {
                Settings.setString(context, "quick_panel_icon_pack_package_name", null);
                ImageViewTask.clearCache();
            }
        }
    }
}
