/*
 * Supports OpenID Connect sign-in. It schedules a periodic token-refresh job, checks an ID token's
 * RS256 signature against the provider's JWK keys before reading its claims, sets the headers the
 * Meridian SDK sends, and fetches the user profile with fresh tokens. Network work runs in
 * AsyncTasks, and their results reach the AuthCallback from onPostExecute. Job id 1009 ties the
 * start and stop of the refresh job together.
 */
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

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {
	private static final WhitelabelLogger log = WhitelabelLogger.getLogger("Sso").withFeature(WhitelabelLogger.Feature.REQUESTS);

	private static AuthorizationService authService = null;
	/**
	 * One hour, used when startRefreshTokenJob gets a non-positive interval.
	 */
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
		// The job period is 90% of the interval, so the default 3,600,000 ms becomes 3,240,000 ms
		// (54 minutes). Scheduling again with id 1009 replaces any existing job.
		JobInfo.Builder jobBuilder = new JobInfo.Builder(1009 ,new ComponentName(context, UpdateTokensJob.class))
				.setPeriodic((long)(intervalMs*.9))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

		scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if(scheduler != null) {
			scheduler.schedule(jobBuilder.build());
		}
	}

	public static void validateIdToken(String idToken, final SsoConfig ssoConfig, final AuthCallback callback) {
		// A JWT is header, payload and signature joined by dots. Any other part count fails at
		// once, with no network call.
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
				// The provider's keys are fetched in the background; only claims one of them
				// signed are taken.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... voids) {
						// The key set is fetched over the network here, off the main thread.
						// onPostExecute then handles the result on the main thread.
						return isSignedByProvider(split, ssoConfig.getPublicKeyUrl());
					}

					@Override
					protected void onPostExecute(Boolean signed) {
						if (!signed) {
							log.error("The id token isn't signed by a key of the provider.");
							if (callback != null)
								callback.onFailure();
							return;
						}
						try {
							// The payload is base64url without padding or line breaks. It is
							// decoded as UTF-8 JSON and mapped to UserInfo, and bad Base64 or JSON
							// falls through to onFailure.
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
				}.execute();
			}
		}
	}

	/**
	 * Whether the token's RS256 signature is made by one of the RSA keys in the JWK set at keysUrl
	 * (the one the token header's kid names, where it names one). Runs off the main thread.
	 */
	private static boolean isSignedByProvider(String[] token, String keysUrl) {
		int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
		try {
			JSONObject header = new JSONObject(new String(Base64.decode(token[0], flags), StandardCharsets.UTF_8));
			// Only RS256 headers are checked. Any other alg, or a header that isn't JSON, returns
			// false before any request is made.
			if (!"RS256".equals(header.optString("alg"))) {
				return false;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(keysUrl).openConnection();
			JSONArray keys;
			try {
				// The whole body is parsed as a JSON object with a keys array. The connection is
				// disconnected even when reading or parsing throws.
				keys = new JSONObject(Okio.buffer(Okio.source(connection.getInputStream())).readUtf8()).getJSONArray("keys");
			} finally {
				connection.disconnect();
			}
			for (int i = 0; i < keys.length(); i++) {
				JSONObject key = keys.getJSONObject(i);
				// Non-RSA keys are skipped. When the header names a kid, only the key with the
				// same kid is tried; otherwise every RSA key is tried in turn.
				if (!"RSA".equals(key.optString("kty")) || (header.has("kid") && !header.getString("kid").equals(key.optString("kid")))) {
					continue;
				}
				// Modulus n and exponent e are base64url big-endian bytes. Signum 1 keeps them
				// positive even when the first byte's high bit is set.
				PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
						new BigInteger(1, Base64.decode(key.getString("n"), flags)), new BigInteger(1, Base64.decode(key.getString("e"), flags))));
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initVerify(publicKey);
				// The signed input is the first two token parts as received, joined by a dot.
				signature.update((token[0] + "." + token[1]).getBytes(StandardCharsets.US_ASCII));
				if (signature.verify(Base64.decode(token[2], flags))) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error("Error checking the id token's signature", e);
		}
		return false;
	}

	/**
	 * Builds a new map on each call. User-Domain is omitted when the domain is null or empty.
	 */
	public static void applyHttpHeaders(String accessToken, String userEmail, String userDomain) {
		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put("Authorization", "Bearer "+accessToken);

		customHeaders.put("User-Email", userEmail);
		if(!Strings.isNullOrEmpty(userDomain))
			customHeaders.put("User-Domain", userDomain);
		customHeaders.put("User-Type", "openid");

		Meridian.getShared().setCustomHttpHeaders(customHeaders);
	}

	/**
	 * performActionWithFreshTokens refreshes the access token first when AppAuth deems it expired.
	 * It then calls the action with the tokens or an exception.
	 */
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
							// A GET to the user endpoint with the fresh access token. A missing or
							// empty body, bad JSON or any request error returns null, which leads
							// to onFailure.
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
								// The auth state is saved as soon as any JSON arrives, before
								// parsing, so it is kept even when UserInfo.fromJson fails.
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
		// A non-empty client secret makes the refresh use HTTP Basic client authentication;
		// otherwise AppAuth's default is used.
		String clientSecret = "";
		if(!Strings.isNullOrEmpty(clientSecret))
			authState.performActionWithFreshTokens(authService, new ClientSecretBasic(clientSecret), authStateAction);
		else
			authState.performActionWithFreshTokens(authService, authStateAction);

	}
}
