package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.net.Uri;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The campaigns of an app. Stand-in in part: proximity monitoring (BLE and regions) is a device
 * part that can't be had here, so startMonitoring and stopMonitoring only keep the monitored app in
 * a field, and campaigns arrive as broadcasts to {@link CampaignBroadcastReceiver}. The reset of
 * an app's campaigns is a real server call.
 */
public final class CampaignsService {
	private static final MeridianLogger LOG = MeridianLogger.forTag("CampaignsService");

	// Stand-in state: the app being monitored, null when monitoring is off.
	private static volatile EditorKey monitoredApp;

	/**
	 * Only static methods; never instantiated.
	 */
	private CampaignsService() {
	}

	/** Stand-in: records the app; no proximity is monitored. */
	public static void startMonitoring(Context context, EditorKey appKey) {
		// Volatile, so a start on one thread is seen by the others. The last call wins, so only
		// one app is held at a time.
		monitoredApp = appKey;
		LOG.d("campaign monitoring (stand-in) on for " + appKey);
	}

	/**
	 * Stand-in: clears the monitored app. {@code unregister} would also drop the push
	 * registration; push is a host part that isn't here, so there is none to drop.
	 */
	public static void stopMonitoring(Context context, boolean unregister) {
		monitoredApp = null;
		LOG.d("campaign monitoring (stand-in) off");
	}

	/**
	 * Resets the app's campaigns on the server, so they can trigger again:
	 * POST {API base}/api/locations/{appId}/campaigns/reset. The listener gets null on success; the
	 * error listener gets the failure, a non-2xx reply included. Both are called on the main thread.
	 */
	public static void resetAllCampaigns(Context context, EditorKey appKey, final MeridianRequest.Listener<Void> listener,
			final MeridianRequest.ErrorListener errorListener) {
		// appendPath encodes each segment, so an id with a slash or space stays one segment.
		// appKey must not be null.
		Uri uri = Meridian.getShared().getAPIBaseUri().buildUpon().appendPath("api").appendPath("locations")
				.appendPath(appKey.getId()).appendPath("campaigns").appendPath("reset").build();
		new MeridianRequest(uri.toString()) {
			@Override
			protected Request.Builder buildRequest(String url) {
				// OkHttp needs a body for POST, so an empty one is sent, with no content type.
				return super.buildRequest(url).post(RequestBody.create(null, new byte[0]));
			}

			@Override
			protected void deliverResponse(String body) {
				if (listener != null) {
					// The reply body is not read; success always carries null.
					listener.onResponse(null);
				}
			}

			@Override
			protected void deliverError(Throwable error) {
				// Logged even when no error listener was given.
				LOG.w("campaign reset failed: %s", error);
				if (errorListener != null) {
					errorListener.onError(error);
				}
			}
		}.sendRequest();
	}
}
