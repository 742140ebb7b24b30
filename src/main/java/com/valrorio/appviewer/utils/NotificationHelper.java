/*
 * Posts an ongoing location-sharing notification and starts the location sharing service. The
 * notification carries a stop action from the shared LocationSharing instance and opens
 * MainActivity when tapped. It is posted under a fixed id, so a repeat call replaces it. The
 * service is started whether or not a notification manager was available.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.meridian.locationsharing.LocationSharing;

public class NotificationHelper {

    public static void showLocationSharingNotification(Resources resources, Activity activity, int iconStop, String channelId,
                                                       String title, String message, String buttonText) {
        String pkgName = activity.getPackageName();
        // getIdentifier returns 0 when no drawable has the name. The lookups therefore fall
        // through in order: ic_notification, then locationsharing_notification, then the launcher
        // icon.
        int iconId = resources.getIdentifier("ic_notification","drawable",pkgName);
        if (iconId == 0) {
            iconId = resources.getIdentifier("locationsharing_notification", "drawable",pkgName);
        }
        if (iconId == 0) {
            iconId = R.mipmap.ic_launcher; // fallback
        }

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity.getApplicationContext(), channelId);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(message);
        // Ongoing and not auto-cancelled, so neither swiping nor tapping dismisses it.
        Notification notification = notificationBuilder.setContentTitle(title)
                .setContentText(message)
                .addAction(iconStop, buttonText,
                        LocationSharing.shared().getStopPendingIntent(activity.getApplicationContext()))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(activity.getApplicationContext(), 1234321,
                        new Intent(activity.getApplicationContext(), MainActivity.class), 0))
                .setStyle(bigStyle)
                .setSmallIcon(iconId)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .build();

        if(notificationManager != null) {
            // 1234321 is both the notification id and the content PendingIntent's request code.
            // Posting again with this id updates the existing notification.
            notificationManager.notify(1234321, notification);
        }
        activity.startService(LocationSharingService.createIntent(activity.getApplicationContext(), MeridianApplication.getCurrentEditorKey()));
    }
}
