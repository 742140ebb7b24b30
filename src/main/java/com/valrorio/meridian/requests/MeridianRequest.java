package com.valrorio.meridian.requests;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One HTTP call to the Meridian server. The call runs off the main thread; the reply or the error
 * is delivered on the main thread, and never after cancel().
 */
public abstract class MeridianRequest {
	/**
	 * One client shared by every request, so all calls use its connection pool and dispatcher.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public interface Listener<T> {
		void onResponse(T response);
	}

	public interface ErrorListener {
		void onError(Throwable e);
	}

	/** Receives the results one page at a time, then onComplete once the last page is in. */
	public interface PageListener<T> {
		void onResponse(T page);

		void onComplete();
	}

	private final String url;
	/**
	 * Written by cancel() and read on OkHttp's threads and the main thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until the first send; replaced for each page.
	 */
	private volatile Call call;

	protected MeridianRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void sendRequest() {
		send(url);
	}

	/** Sends this request again to another URL (the next page of a list), unless it was cancelled. */
	protected void send(String url) {
		// Checked before each page, so a cancelled list fetches no further pages.
		if (cancelled) {
			return;
		}
		call = CLIENT.newCall(buildRequest(url).build());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				deliver(null, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					// The body is read even for a non-2xx reply, but only the HTTP error is
					// delivered then.
					String body = response.body().string();
					deliver(body, response.isSuccessful() ? null : new IOException("HTTP " + response.code() + " from " + call.request().url()));
				} catch (IOException e) {
					deliver(null, e);
				} finally {
					// Closes the response on every path, including when reading the body throws.
					response.close();
				}
			}
		});
	}

	public void cancel() {
		cancelled = true;
		Call call = this.call;
		// Cancelling the call alone doesn't stop a reply that is already posted to the main
		// thread. The flag checked in deliver stops that one.
		if (call != null) {
			call.cancel();
		}
	}

	/**
	 * A GET of the URL with Meridian's custom headers, and the editor token unless the custom
	 * headers already carry an Authorization. Subclasses may change the method and body.
	 */
	protected Request.Builder buildRequest(String url) {
		Request.Builder builder = new Request.Builder().url(url);
		Map<String, String> headers = Meridian.getShared().getCustomHttpHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Entries with null values are skipped. header() replaces any earlier value of the
				// same name.
				if (header.getValue() != null) {
					builder.header(header.getKey(), header.getValue());
				}
			}
		}
		String token = Meridian.getShared().getEditorToken();
		// An Authorization key in the custom headers keeps the token out, even when its value is
		// null and so isn't sent.
		if (!Strings.isNullOrEmpty(token) && (headers == null || !headers.containsKey("Authorization"))) {
			builder.header("Authorization", "Token " + token);
		}
		return builder;
	}

	private void deliver(final String body, final Throwable error) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread when the reply is delivered, so a cancel() that comes
				// after the reply arrives but before this runs still suppresses it.
				if (cancelled) {
					return;
				}
				if (error != null) {
					deliverError(error);
				} else {
					deliverResponse(body);
				}
			}
		});
	}

	/** Called on the main thread with the body of a 2xx reply. */
	protected abstract void deliverResponse(String body);

	/** Called on the main thread for a failed call or a non-2xx reply. */
	protected abstract void deliverError(Throwable error);

	/** The base request builder: the app key and the API base URI. */
	public static class APIBuilder {
		private EditorKey appKey;

		public APIBuilder() {
		}

		public APIBuilder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public EditorKey getAppKey() {
			return appKey;
		}

		protected Uri.Builder getUriBuilder() {
			return Meridian.getShared().getAPIBaseUri().buildUpon();
		}
	}

	/** Builds URIs under the locations API of the app key: {base}/api/locations/{appId}. */
	public static class LocationsAPIBuilder extends APIBuilder {
		@Override
		protected Uri.Builder getUriBuilder() {
			// Needs setAppKey first: with no app key, getAppKey() is null and this throws.
			return super.getUriBuilder().appendPath("api").appendPath("locations").appendPath(getAppKey().getId());
		}
	}
}
