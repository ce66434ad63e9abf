/*
 * Checks off the main thread whether the people ribbon setting is on while READ_CONTACTS is not
 * granted. When that is the case, it turns the setting off and returns true. Given true, onResult
 * posts a notification whose action opens IvyActivity with the PEOPLE action and an auto_enable
 * extra.
 */
package com.syvonor.ivy.contacts;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.syvonor.ivy.IvyActivity;
import com.syvonor.ivy.R;
import com.syvonor.ivy.async.Task;
import com.syvonor.ivy.db.Settings;

public class PeoplePermissionTask extends Task<Boolean> {
    @NonNull
    private final Context mContext;

    public PeoplePermissionTask(@NonNull Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground() {
        // Any value other than PERMISSION_GRANTED means the permission is missing.
        boolean needsEnable = Settings.getBoolean(mContext, "quick_panel_people_ribbon_enabled", false) && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
        // Clearing the setting means a later run reads false, returns false and posts no second
        // notification.
        if (needsEnable) {
            Settings.setBoolean(mContext, "quick_panel_people_ribbon_enabled", false);
        }
        return needsEnable;
    }

    @Override
    protected void onResult(@Nullable Boolean result) {
        // The null check guards the unboxing of a null result.
        if (result != null && result) {
            // The fixed id 345345 means repeated runs replace one notification.
            PendingIntent pi = PendingIntent.getActivity(mContext, 324123, new Intent(mContext, IvyActivity.class).setAction("com.stingers.ivy.PEOPLE").putExtra("auto_enable", true), PendingIntent.FLAG_ONE_SHOT);
            // Posts on notification channel id "Ivy"; an icon id of 0 gives the action no icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "Ivy").setContentTitle(mContext.getString(R.string.notification_contact_permission_title)).setContentText(mContext.getString(R.string.notification_contact_permission_summary)).setSmallIcon(R.drawable.notif_priority).addAction(0, mContext.getString(R.string.notification_contact_permission_action), pi);
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(345345, builder.build());
        }
    }
}
