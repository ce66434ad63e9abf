/*
 * Builds the ongoing notification tied to IvyService. getPersistentNotification first registers
 * the "Ivy" channel on Android O and later. It then builds a notification on that channel. Tapping
 * the notification opens IvyActivity. Its two actions start IvyService with either the "shutdown"
 * or the "stop_notification" extra set to true.
 */
package com.syvonor.ivy.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.syvonor.ivy.IvyActivity;
import com.syvonor.ivy.IvyService;
import com.syvonor.ivy.R;

public class NotificationUtils {

    public static final int NOTIFICATION_ID = 1;

    public static Notification getPersistentNotification(@NonNull Context context) {
        // On Android O and later a notification needs its channel to exist first. Creating a
        // channel with the same id again does not add a second one, so this runs on every call.
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Ivy");

        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(context.getString(R.string.notification_summary));
        builder.setContentIntent(getIvyActivityIntent(context));
        builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.disable_ivy), getDisableIvyIntent
                (context)));
        builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.disable_notification),
                getDisableNotificationIntent(context)));

        builder.setSmallIcon(android.R.color.transparent);
        builder.setOngoing(true);
        // VISIBILITY_SECRET keeps the notification off a secure lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        return builder.build();
    }

    private static void createNotificationChannel(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN makes the notification silent and keeps its icon out of the status
            // bar.
            NotificationChannel channel = new NotificationChannel("Ivy", "Service", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Description");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static PendingIntent getDisableIvyIntent(@NonNull Context context) {
        Intent intent = new Intent(context, IvyService.class);
        intent.putExtra("shutdown", true);
        // Extras do not count when PendingIntents are compared. The two service intents therefore
        // need different request codes, 1234 and 5678, to stay separate. FLAG_CANCEL_CURRENT
        // replaces an earlier PendingIntent that has the same code.
        return PendingIntent.getService(context, 1234,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getDisableNotificationIntent(@NonNull Context context) {
        Intent intent = new Intent(context, IvyService.class);
        intent.putExtra("stop_notification", true);
        return PendingIntent.getService(context, 5678,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getIvyActivityIntent(@NonNull Context context) {
        Intent intent = new Intent(context, IvyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed because the intent may be fired from outside any activity.
        return PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
