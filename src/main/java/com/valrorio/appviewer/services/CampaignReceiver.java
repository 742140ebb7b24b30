/*
 * Turns each campaign push message from the Meridian campaign receiver into a local notification
 * that opens StartupActivity. When a user profile exists, both push registration and per-campaign
 * requests send only that user's access token as user info; otherwise the superclass supplies it.
 * onReceive packs the title, the message, an optional app URL from the campaign's JSON user data
 * and the app key id into a launch intent, then hands it to NotificationHelper.
 */
package com.valrorio.appviewer.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the CampaignBroadcastReceiver to modify the behavior.
 * <p>
 * The contents of the campaign are put into an
 * individual notification via the NotificationHelper.
 *
 * @see CampaignBroadcastReceiver
 */
public class CampaignReceiver extends CampaignBroadcastReceiver {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("CampaignReceiver");

    @Override
    protected Map<String, String> getPushRegistrationUserInfo(Context context) {
        // The returned map replaces the superclass data entirely and holds just access_token.
        if (MeridianApplication.getUserProfile() != null) {
            Map<String, String> userData = new HashMap<>();
            userData.put("access_token", MeridianApplication.getUserProfile().getAccessToken());
            return userData;
        } else {
            return super.getPushRegistrationUserInfo(context);
        }
    }

    @Override
    protected Map<String, String> getUserInfoForCampaign(Context context, String campaignId) {
        if (MeridianApplication.getUserProfile() != null) {
            Map<String, String> userData = new HashMap<>();
            userData.put("access_token", MeridianApplication.getUserProfile().getAccessToken());
            return userData;
        } else {
            return super.getUserInfoForCampaign(context, campaignId);
        }
    }

    @Override
    protected void onReceive(Context context, Intent intent, String title, String message) {

        Intent startActivity = new Intent(context, StartupActivity.class);
        startActivity.putExtra("message", message);
        startActivity.putExtra("title", title);

        // User data is a JSON string. A parse failure is only logged, and the notification still
        // goes out without a link.
        String userData = getUserData(intent);
        String url;
        if (!Strings.isNullOrEmpty(userData)) {
            try {
                JSONObject userJson = new JSONObject(userData);
                // optString with a null fallback yields null when appurl is absent, so the extra
                // is added only when the key is present.
                url = userJson.optString("appurl", null);
                logger.debug("Got this link from notification: %s", url);
                if (url != null) {
                    startActivity.putExtra("appurl", url);
                }
            } catch (JSONException e) {
                logger.error("Error Parsing userData", e);
            }
        }

        EditorKey key = getAppKey(intent);
        if (key != null) {
            startActivity.putExtra("appid", key.getId());
        }

        // The deep link needs both parts. With app id 42 and appurl page/7 the data becomes
        // <scheme>://42/page/7, where the scheme comes from the url_scheme string resource.
        if (key != null && startActivity.getStringExtra("appurl") != null) {
            String scheme = context.getString(R.string.url_scheme);
            logger.debug("This is the final url %s", scheme + "://" + key.getId() + "/" + startActivity.getStringExtra("appurl"));
            startActivity.setData(Uri.parse(scheme + "://" + key.getId() + "/" + startActivity.getStringExtra("appurl")));
        }

        // Without a campaign id nothing is shown. The id's hashCode is the notification id, so a
        // repeat of the same campaign replaces its earlier notification instead of stacking.
        String campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID);
        if (!Strings.isNullOrEmpty(campaignId)) {
            NotificationHelper.showNotification(context, startActivity, campaignId.hashCode(), title, message);
        }
    }
}
