/*
 * Exercises a campaign from the broadcast to the screen it opens. A CAMPAIGN_TRIGGERED intent
 * carrying campaign extras reaches CampaignReceiver, which posts a notification. Tapping it starts
 * NotificationActivity from the notification's content intent, and that activity then starts
 * MainActivity and sets the current editor key. The helpers play the system's part: receive sends
 * the broadcast, drains the main looper and looks the notification up by id, and tap replays the
 * saved content intent into a freshly built activity. The current editor key is static state in
 * MeridianApplication, so each assertion reads what the latest tap left behind.
 */
package com.valrorio.appviewer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A campaign's notification, from the broadcast to the location and link it names. */
public class CampaignNotificationTest extends AppTestCase {
    /**
     * Common prefix of every extra put on the campaign intent; each key is this prefix plus a
     * suffix such as TITLE or APPID.
     */
    private static final String EXTRA = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_";

    private static Notification receive(String appId) {
        return receive("c1", appId, "{\"appurl\":\"event/e1\"}");
    }

    private static Notification receive(String campaignId, String appId, String userData) {
        Application app = RuntimeEnvironment.getApplication();
        Intent campaign = new Intent("com.valrorio.meridian.CAMPAIGN_TRIGGERED").setClass(app, CampaignReceiver.class)
                .putExtra(EXTRA + "CAMPAIGNID", campaignId)
                .putExtra(EXTRA + "TITLE", "Coffee hour")
                .putExtra(EXTRA + "MESSAGE", "Half price at the cafe")
                .putExtra(EXTRA + "USERDATA", userData)
                .putExtra(EXTRA + "APPID", appId);
        app.sendBroadcast(campaign);
        // The broadcast is delivered through the main looper; idling runs the receiver before the
        // lookup, otherwise no notification would be there yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Notifications are looked up under campaignId.hashCode(), so campaigns with different ids
        // keep separate notifications, as the second test needs.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(campaignId.hashCode());
    }

    /** Taps the notification: Android starts the activity its content intent names. */
    private static void tap(Notification notification) {
        // Robolectric keeps the intent a PendingIntent was built from; reading it back lets the
        // test start the activity itself instead of sending the PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(com.valrorio.appviewer.activities.NotificationActivity.class, intent).setup();
    }

    @Test
    public void campaignNotificationOpensItsLocationAndLink() throws Exception {
        // A session with an access token and a saved acceptance for organisation org1 are set up
        // before the broadcast; the other two tests run without either.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token").build());
        WhitelabelPrefsManager.getInstance().saveGdprAcceptance(Organization.fromJson(new JSONObject().put("id", "org1")));
        Notification notification = receive("app1");
        assertEquals("Coffee hour", notification.extras.getString(Notification.EXTRA_TITLE));

        tap(notification);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("navigate://app1/event/e1", main.getDataString());
        assertEquals("app1", MeridianApplication.getCurrentEditorKey().getId());
    }

    @Test
    public void campaignsWithoutALinkEachOpenTheirOwnLocation() throws Exception {
        // Both notifications are posted before either is tapped, and they are tapped in reverse
        // order, so each tap must carry its own app id rather than the last one received; the user
        // data has no appurl.
        Notification gallery = receive("c2", "app2", "{}");
        Notification hospital = receive("c3", "app3", "{}");
        tap(hospital);
        nextStartedActivity();
        assertEquals("app3", MeridianApplication.getCurrentEditorKey().getId());
        tap(gallery);
        nextStartedActivity();
        assertEquals("app2", MeridianApplication.getCurrentEditorKey().getId());
    }

    @Test
    public void notificationWithoutAnAppOpensNothing() throws Exception {
        // A null app id still posts a notification under c1, but tapping it must start no
        // activity.
        tap(receive(null));
        // Drains anything the tapped activity queued before checking that nothing was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
