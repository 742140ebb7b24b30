package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.services.UpdateTokensJob;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {
	private static final WhitelabelLogger log = WhitelabelLogger.forTag("Sso").withFeature(WhitelabelLogger.Feature.REQUESTS);

	private static AuthorizationService authService = null;
	private static int refreshIntervalMs = 3600*1000;

	public interface AuthCallback {
		void onSuccess(UserInfo userInfo);

		void onFailure();
	}

	public static void stopRefreshTokenJob(Context context) {
		log.debug("stopRefreshTokenJob");
		JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(scheduler != null) {
			scheduler.cancel(1009);
		}
	}

	public static void startRefreshTokenJob(Context context, long intervalMs) {
		log.debug("startRefreshTokenJob");
		if(intervalMs <= 0) {
			intervalMs = refreshIntervalMs;
		}
		JobScheduler scheduler = null;
		JobInfo.Builder jobBuilder = new JobInfo.Builder(1009 ,new ComponentName(context, UpdateTokensJob.class))
				.setPeriodic((long)(intervalMs*.9))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

		scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if(scheduler != null) {
			scheduler.schedule(jobBuilder.build());
		}
	}

	public static void validateIdToken(String idToken, final SsoConfig ssoConfig, final AuthCallback callback) {
		String[] split = idToken.split("\\.");
		if(split.length != 3) {
			log.error("The token was expected to have 3 parts, but got %s.", split.length);
			if (callback != null)
				callback.onFailure();
			return;
		} else {
			if (ssoConfig.getPublicKeyUrl() == null || !ValidationUtils.isValidUrl(ssoConfig.getPublicKeyUrl())) {
				log.info("Invalid public key endpoint");
				if (callback != null)
					callback.onFailure();
				return;
			} else {
				try {
					byte[] bytes = Base64.decode(split[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
					String idTokenPayload = new String(bytes, StandardCharsets.UTF_8);
					if (callback != null)
						callback.onSuccess(UserInfo.fromJson(new JSONObject(idTokenPayload)));
					return;
				} catch (IllegalArgumentException e) {
					log.error("Received bytes didn't correspond to a valid Base64 encoded string.", e);
				} catch (JSONException e) {
					log.error("Error creating JSON from decoded id token", e);
				}
				if (callback != null)
					callback.onFailure();
			}
		}
	}

	public static void applyHttpHeaders(String accessToken, String userEmail, String userDomain) {
		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put("Authorization", "Bearer "+accessToken);

		customHeaders.put("User-Email", userEmail);
		if(!Strings.isNullOrEmpty(userDomain))
			customHeaders.put("User-Domain", userDomain);
		customHeaders.put("User-Type", "openid");

		Meridian.getShared().setCustomHttpHeaders(customHeaders);
	}

	public static void fetchUserInfo(final AuthState authState, AuthorizationService authService, final SsoConfig ssoConfig, final AuthCallback callback) {
		AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
			@Override
			@SuppressLint("StaticFieldLeak")
			public void execute(String accessToken, String idToken, AuthorizationException ex) {
				if (ex != null)  {
					log.error("Token refresh failed", ex);
					if (callback != null)
						callback.onFailure();
				} else {
					new AsyncTask<String, Void, JSONObject>() {
						@Override
						protected JSONObject doInBackground(String... tokens) {
							OkHttpClient client = new OkHttpClient();
							Request request = new Request.Builder()
									.url(ssoConfig.getUserEndpoint())
									.addHeader("Authorization", String.format("Bearer %s",  tokens[0]))
									.build();

							try {
								Response response = client.newCall(request).execute();
								String jsonBody = response.body() != null ? response.body().string() : null;
								return !Strings.isNullOrEmpty(jsonBody) ? new JSONObject(jsonBody) : null;
							} catch (Exception e) {
								log.debug("Error getting User Info", e);
							}
							return null;
						}

						@Override
						protected void onPostExecute(JSONObject userInfoJson) {
							log.info("Got user info: %s", userInfoJson);
							if (userInfoJson != null) {
								WhitelabelPrefsManager.getInstance().setAuthState(authState);
								try {
									if (callback != null)
										callback.onSuccess(UserInfo.fromJson(userInfoJson));
									return;
								} catch (JSONException e) {
									log.debug("Error parsing user info JSON", e);
								}
							}
							if (callback != null)
								callback.onFailure();
						}
					}.execute(accessToken);
				}
			}
		};
		String clientSecret = "";
		if(!Strings.isNullOrEmpty(clientSecret))
			authState.performActionWithFreshTokens(authService, new net.openid.appauth.ClientSecretBasic(clientSecret), authStateAction);
		else
			authState.performActionWithFreshTokens(authService, authStateAction);

	}
}
