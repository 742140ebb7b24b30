/*
 * Posts local notifications whose tap opens NotificationActivity. showNotification uses the
 * caller's intent only as a carrier: its extras and data URI are copied onto a fresh launch
 * intent. buildNotification wraps that intent in a PendingIntent and attaches it to a notification
 * with an icon, title and text. The notification id is used both for NotificationManager.notify
 * and as the PendingIntent request code, so posting again with the same id replaces the earlier
 * notification.
 */
package com.valrorio.appviewer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.NotificationActivity;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import java.util.Set;

public class NotificationHelper {
    private static Notification buildNotification(Context context, int notificationId, Bundle extras, Uri data, String title, String message) {

        // getIdentifier returns 0 when no drawable has that name, so the icon falls back from
        // ic_notification to campaigns_notification and finally to the launcher icon.
        int icNotification = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());

        if (icNotification == 0) {
            icNotification = context.getResources().getIdentifier("campaigns_notification", "drawable", context.getPackageName());
        }

        if (icNotification == 0) {
            icNotification = R.mipmap.ic_launcher;
        }

        long customWhen = System.currentTimeMillis();

        Intent launchIntent = new Intent(context, NotificationActivity.class);

        if (data != null) {
            launchIntent.setData(data);
        }

        // Marks the launch as coming from a notification. The copied extras are added afterwards,
        // so a caller's extra named notification would overwrite this flag.
        launchIntent.setAction("meridian.app.NOTIFICATION");
        launchIntent.putExtra("notification", true);

        if (extras != null) {
            copyBundleExtras(extras, launchIntent);
        }

        // CLEAR_TOP with SINGLE_TOP hands the tap to an existing NotificationActivity at the top
        // of its task instead of stacking a new one, and clears any activities above it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Create pending intent which will be started when notification is touched; the
        // notification id as its request code keeps each notification's extras its own.
        PendingIntent wrappedIntent = PendingIntent.getActivity(context, notificationId, launchIntent, 0);

        // The second builder argument is the channel id, read here from the
        // friends_location_sharing_title string. The message fills the expanded text, the
        // collapsed text and the subtext.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.friends_location_sharing_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(icNotification)
                .setContentText(message)
                .setContentIntent(wrappedIntent)
                .setWhen(customWhen)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSubText(message);

        // An empty or null title falls back to the app name, so the notification always has a
        // heading.
        if (!StringUtils.isNullOrEmpty(title)) {
            notificationBuilder.setContentTitle(title);
        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        }
        // The organization name appears as the content info when the current app has one.
        if (MeridianApplication.getCurrentApp() !=null && MeridianApplication.getCurrentApp().getOrganization() != null) {
            notificationBuilder.setContentInfo(MeridianApplication.getCurrentApp().getOrganization().getName());
        }
        return notificationBuilder.build();
    }

    public static void showNotification(Context context, Intent intent, int notificationId, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no notification manager nothing is posted and no analytics event is logged.
        if (notificationManager != null) {

            Notification notification = buildNotification(context, notificationId, intent != null ? intent.getExtras() : null, intent != null ? intent.getData() : null, title, message);

            notificationManager.notify(notificationId, notification);

            // Log that we received a local notification
            MeridianAnalytics.event("Application", "Local Notification", "Received");
        }
    }

    /**
     * Each value is read with getString, so only String extras carry over; values of other types
     * arrive as null under the same key.
     */
    private static void copyBundleExtras(Bundle source, Intent destination) {

        Set<String> keys = source.keySet();

        for (String key : keys) {

            String value = source.getString(key);

            destination.putExtra(key, value);
        }
    }
}
