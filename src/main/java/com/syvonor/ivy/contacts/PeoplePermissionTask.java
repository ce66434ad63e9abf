package com.syvonor.ivy.contacts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.syvonor.ivy.IvyActivity;
import com.syvonor.ivy.R;
import com.syvonor.ivy.async.Task;
import com.syvonor.ivy.db.Settings;

/**
 * Turns the people ribbon off when it is enabled but READ_CONTACTS is not granted. It then posts a
 * notification offering to turn it back on.
 */
public class PeoplePermissionTask extends Task<Boolean> {
    @NonNull
    private final Context mContext;

    public PeoplePermissionTask(@NonNull Context context) {
        this.mContext = context;
    }

    @Override // com.syvonor.ivy.async.Task
    protected Boolean doInBackground() {
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        boolean needsEnable = Settings.getBoolean(this.mContext, "quick_panel_people_ribbon_enabled", false) && ActivityCompat.checkSelfPermission(this.mContext, "android.permission.READ_CONTACTS") != 0;
        if (needsEnable) {
            Settings.setBoolean(this.mContext, "quick_panel_people_ribbon_enabled", false);
        }
        return Boolean.valueOf(needsEnable);
    }

    @Override // com.syvonor.ivy.async.Task
    protected void onResult(@Nullable Boolean result) {
        // A null result posts nothing.
        if (result != null && result.booleanValue()) {
            // 1073741824 is FLAG_UPDATE_CURRENT, so the extras stay current. The fixed id 345345
            // means repeated runs replace one notification.
            PendingIntent pi = PendingIntent.getActivity(this.mContext, 324123, new Intent(this.mContext, IvyActivity.class).setAction("com.stingers.ivy.PEOPLE").putExtra("auto_enable", true), 1073741824);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext, "Ivy").setContentTitle(this.mContext.getString(R.string.notification_contact_permission_title)).setContentText(this.mContext.getString(R.string.notification_contact_permission_summary)).setSmallIcon(R.drawable.notif_priority).addAction(0, this.mContext.getString(R.string.notification_contact_permission_action), pi);
            ((NotificationManager) this.mContext.getSystemService("notification")).notify(345345, builder.build());
        }
    }
}
