package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives a triggered campaign and hands it to the app's subclass. The app registers its subclass
 * in the manifest for {@link #ACTION_CAMPAIGN_TRIGGERED}. The broadcast carries the campaign's id,
 * title and message, its user data (a JSON string) and the id of its app.
 *
 * <p>The broadcast is sent when proximity monitoring triggers a campaign. Monitoring is a device
 * part and only a stand-in here (see {@link CampaignsService}), so the broadcast comes from a test
 * or from {@code adb shell am broadcast} (explicit, naming the receiver with -n: Android 8 and
 * later don't deliver implicit broadcasts to manifest receivers). The rest runs for real.
 */
public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The manifest intent filter and every sender must use this exact string, or the receiver
	 * never runs.
	 */
	public static final String ACTION_CAMPAIGN_TRIGGERED = "com.valrorio.meridian.CAMPAIGN_TRIGGERED";
	public static final String EXTRA_CAMPAIGN_ID = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID";
	public static final String EXTRA_TITLE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE";
	public static final String EXTRA_MESSAGE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_MESSAGE";
	public static final String EXTRA_USER_DATA = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USERDATA";
	public static final String EXTRA_APP_ID = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPID";

	/** Other actions are ignored. The original intent goes on, so the hooks below can read it. */
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent and any other action are dropped here. Comparing from the constant keeps a
		// null action from throwing.
		if (intent == null || !ACTION_CAMPAIGN_TRIGGERED.equals(intent.getAction())) {
			return;
		}
		// Title and message are null when the broadcast leaves those extras out; subclasses get
		// them as they are.
		onReceive(context, intent, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE));
	}

	/** A triggered campaign. The id is the intent's {@link #EXTRA_CAMPAIGN_ID}. */
	protected abstract void onReceive(Context context, Intent intent, String title, String message);

	/** The campaign's user data, a JSON string; null when the campaign has none. */
	protected String getUserData(Intent intent) {
		return intent.getStringExtra(EXTRA_USER_DATA);
	}

	/** The key of the campaign's app; null when the broadcast names no app. */
	protected EditorKey getAppKey(Intent intent) {
		String appId = intent.getStringExtra(EXTRA_APP_ID);
		// An empty app id counts as missing, so a key with an empty id is never built here.
		return Strings.isNullOrEmpty(appId) ? null : EditorKey.forApp(appId);
	}

	/**
	 * The user info sent when the device registers for campaign pushes. Push registration belongs
	 * to the push host, which isn't here, so nothing reads it yet. The default is empty.
	 */
	protected Map<String, String> getPushRegistrationUserInfo(Context context) {
		// A new map on each call, so a caller can add entries without affecting later calls.
		return new HashMap<>();
	}

	/**
	 * The user info sent with the request for a triggered campaign. That request belongs to
	 * proximity monitoring (a stand-in), so nothing reads it yet. The default is empty.
	 */
	protected Map<String, String> getUserInfoForCampaign(Context context, String campaignId) {
		// The id is not used by the default; subclasses can vary the info per campaign.
		return new HashMap<>();
	}
}
