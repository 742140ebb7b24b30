package com.valrorio.meridian.locationsharing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The location-sharing client of the current app: a client of the sharing server under
 * {API base}/api/locations/{app id}/sharing/. Its account is the signed-in {@link User}, whose key
 * and password go with each call as HTTP Basic credentials. Callbacks and listeners are called on
 * the main thread.
 *
 * <p>Posting location updates is a background loop that POSTs users/{key}/location at once and
 * then every 5 s. stopPostingLocationUpdates, or the notification's stop PendingIntent, ends it
 * with a DELETE of that location, after which friends see the user as not sharing; a 401 or 404
 * reply (wrong password, deleted user) ends it too. This SDK has no indoor positioning, so the
 * POST carries no point: the server keeps the user's last point and refreshes its time. With
 * Meridian.shouldForceSimulatedLocation() the POST says "simulated", and the server places a user
 * who has no point yet at the centre of the app's default map.
 */
public class LocationSharing {
	private static final MeridianLogger LOG = MeridianLogger.forTag("LocationSharing").andFeature(MeridianLogger.Feature.LOCATION_SHARING);
	private static final String ACTION_STOP = "com.valrorio.meridian.locationsharing.STOP_POSTING";
	private static final long POST_INTERVAL_MS = 5000;
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final LocationSharing SHARED = new LocationSharing();

	public interface Listener {
		void onFriendsUpdated(List<Friend> friends);

		void onPostingLocationUpdatesStarted();

		void onPostingLocationUpdatesStopped();
	}

	public interface Callback<T> {
		void onSuccess(T result);

		void onError(LocationSharingException e);
	}

	/** Reads the JSON body of a 2xx reply to a call made as user; runs off the main thread. */
	private interface Reply<T> {
		T read(JSONObject body, User user) throws JSONException;
	}

	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Copy-on-write lets listeners be added or removed from any thread while main-thread loops
	 * iterate over them.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopPostingLocationUpdates(context);
		}
	};
	/** Reads a reply that is the signed-in user; the password is the one the call was made with. */
	private final Reply<User> userReply = new Reply<User>() {
		@Override
		public User read(JSONObject body, User user) {
			return signedIn(user(body, user.getPassword()));
		}
	};
	/**
	 * Volatile because OkHttp's threads and the Poster thread read it as well as the main thread.
	 */
	private volatile EditorKey appKey;
	/**
	 * Written from OkHttp's threads by the Reply code of createUser, deleteProfile and signedIn,
	 * so it is volatile.
	 */
	private volatile User currentUser;
	/** The running upload loop, null when stopped. Guarded by this. */
	private Poster poster;
	/** The context stopReceiver is registered with while posting. Main thread only. */
	private Context receiverContext;

	public static LocationSharing shared() {
		return SHARED;
	}

	/** Makes appKey the app of the shared client; the app's sharing service calls it on every start. */
	public static void initWithAppKey(EditorKey appKey) {
		SHARED.setAppKey(appKey);
	}

	/** Null until set. */
	public EditorKey getAppKey() {
		return appKey;
	}

	public void setAppKey(EditorKey appKey) {
		this.appKey = appKey;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	/** Null signs the sharing user out. */
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public void addListener(Listener listener) {
		// Adding a listener that is already registered does nothing, so it is still notified once.
		listeners.addIfAbsent(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public synchronized boolean isUploadingServiceRunning() {
		return poster != null;
	}

	/** Starts the upload loop as the current user unless it runs already; listeners hear it started. */
	public void startPostingLocationUpdates(Context context) {
		Poster started;
		// The check and the assignment share one lock, so two concurrent starts create only one
		// Poster.
		synchronized (this) {
			if (poster != null) {
				return;
			}
			// The user is captured now, and a later setCurrentUser does not change whom this loop
			// posts as. With no user the loop still starts, then ends at its first locationPath
			// and reports itself stopped.
			poster = started = new Poster(currentUser);
		}
		// The receiver is registered once and stays registered across restarts. finished()
		// unregisters it only when no loop runs.
		if (receiverContext == null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			// The flag argument exists from API 33. NOT_EXPORTED keeps broadcasts from other apps
			// out, and the stop PendingIntent is aimed at this package.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				app.registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED);
			} else {
				app.registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
			}
			receiverContext = app;
		}
		// Posted, so listeners hear "started" on the main thread and possibly after the loop's
		// first POST has gone out.
		onMain(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onPostingLocationUpdatesStarted();
				}
			}
		});
		started.start();
	}

	/** Ends the upload loop if it runs; listeners hear it stopped once the server has been told. */
	public void stopPostingLocationUpdates(Context context) {
		synchronized (this) {
			// notifyAll wakes the loop from its 5 s wait, so the DELETE goes out at once instead
			// of after the interval. Stopping when nothing runs is harmless.
			poster = null;
			notifyAll();
		}
	}

	/** A PendingIntent that stops the upload loop: the stop action of the app's sharing notification. */
	public PendingIntent getStopPendingIntent(Context context) {
		Intent intent = new Intent(ACTION_STOP).setPackage(context.getPackageName());
		// Android 12 requires PendingIntents to declare mutability. With request code 0 and
		// UPDATE_CURRENT, every call returns the same PendingIntent.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/** The current user's friends, a mutable list; listeners get copies through onFriendsUpdated. */
	public void getFriends(final Callback<List<Friend>> callback) {
		sendAsCurrentUser("GET", null, "/friends", new Reply<List<Friend>>() {
			@Override
			public List<Friend> read(JSONObject body, User user) throws JSONException {
				List<Friend> friends = new ArrayList<>();
				JSONArray results = body.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					friends.add(friend(results.getJSONObject(i)));
				}
				return friends;
			}
		}, new Callback<List<Friend>>() {
			@Override
			public void onSuccess(List<Friend> friends) {
				// The callback runs first and gets the list itself. Each listener then gets its
				// own copy, so one listener changing its list does not affect the others.
				callback.onSuccess(friends);
				for (Listener listener : listeners) {
					listener.onFriendsUpdated(new ArrayList<>(friends));
				}
			}

			@Override
			public void onError(LocationSharingException e) {
				callback.onError(e);
			}
		});
	}

	/** The current user's invitations that no one has accepted yet. */
	public void getInvites(Callback<List<Invite>> callback) {
		sendAsCurrentUser("GET", null, "/invites", new Reply<List<Invite>>() {
			@Override
			public List<Invite> read(JSONObject body, User user) throws JSONException {
				List<Invite> invites = new ArrayList<>();
				JSONArray results = body.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					invites.add(new Invite(string(results.getJSONObject(i), "key")));
				}
				return invites;
			}
		}, callback);
	}

	/** Accepts another user's invitation: its sender and the current user become friends; the reply is the sender as a friend. */
	public void acceptInvite(String inviteKey, Callback<Friend> callback) {
		// JSONObject.quote escapes the key into a JSON string literal.
		sendAsCurrentUser("POST", RequestBody.create(JSON, "{\"invite_key\":" + JSONObject.quote(inviteKey) + "}"), "/friends", new Reply<Friend>() {
			@Override
			public Friend read(JSONObject body, User user) throws JSONException {
				return friend(body);
			}
		}, callback);
	}

	public void revokeAllInvites(Callback<Void> callback) {
		sendAsCurrentUser("DELETE", null, "/invites", new Reply<Void>() {
			@Override
			public Void read(JSONObject body, User user) {
				return null;
			}
		}, callback);
	}

	/** Creates a sharing account named user.getFullName(); the created user, key and password set, becomes the current user. */
	public void createUser(User user, Callback<User> callback) {
		// Sent with no credentials because the account does not exist yet. The password comes only
		// from the reply.
		send(null, "POST", nameBody(user), "users", new Reply<User>() {
			@Override
			public User read(JSONObject body, User none) {
				User created = user(body, null);
				// Replaces any signed-in user. A running Poster keeps posting as the user it
				// started with.
				currentUser = created;
				return created;
			}
		}, callback);
	}

	/** Renames the account of user (its key and password are the credentials) to user.getFullName(). */
	public void updateUser(User user, Callback<User> callback) {
		// Sent as the given user, not the current one. userReply makes the result current only
		// when its key matches the signed-in account.
		send(user, "PUT", nameBody(user), userPath(user), userReply, callback);
	}

	/** Deletes the current user's account, then stops posting and signs the user out. */
	public void deleteProfile(final Context context, Callback<Void> callback) {
		sendAsCurrentUser("DELETE", null, "", new Reply<Void>() {
			@Override
			public Void read(JSONObject body, User user) {
				// Runs on OkHttp's thread, and only after the server confirmed the deletion.
				stopPostingLocationUpdates(context);
				// Cleared only if the same account is still signed in, so a sign-in made while the
				// call was in flight is kept.
				if (currentUser != null && Objects.equals(currentUser.getKey(), user.getKey())) {
					currentUser = null;
				}
				return null;
			}
		}, callback);
	}

	/** Uploads the image at a content Uri as the current user's photo; the reply is the user with its new photo URL. */
	public void uploadUserPhoto(Context context, final Uri uri, Callback<User> callback) {
		final ContentResolver resolver = context.getContentResolver();
		String type = resolver.getType(uri);
		// getType is null when the provider does not know the type. JPEG is then assumed.
		final MediaType mediaType = MediaType.parse(type != null ? type : "image/jpeg");
		RequestBody photo = new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// Opened each time OkHttp writes the body. A missing stream surfaces as the
				// callback's "No reply" error, because OkHttp reports body-writing failures
				// through onFailure.
				InputStream in = resolver.openInputStream(uri);
				if (in == null) {
					throw new FileNotFoundException(uri.toString());
				}
				// Closes the stream after the copy or when the copy fails.
				try (Source source = Okio.source(in)) {
					sink.writeAll(source);
				}
			}
		};
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("photo", "photo", photo).build();
		sendAsCurrentUser("POST", body, "/photo", userReply, callback);
	}

	public void removeUserPhoto(Callback<User> callback) {
		sendAsCurrentUser("DELETE", null, "/photo", userReply, callback);
	}

	/** The upload loop of one start. It posts as its user for as long as it is the running loop. */
	private final class Poster extends Thread {
		private final User user;

		Poster(User user) {
			super("LocationSharing");
			this.user = user;
		}

		@Override
		public void run() {
			// Read once per start, so a change to simulated positioning applies from the next
			// start.
			String body = Meridian.getShared().shouldForceSimulatedLocation() ? "{\"simulated\":true}" : "{}";
			try {
				while (isRunning()) {
					try {
						// Only IOException, meaning no reply, is retried after the interval. Any
						// non-2xx reply throws LocationSharingException past this catch and ends
						// the loop without the DELETE.
						execute(request(user, locationPath()).post(RequestBody.create(JSON, body)).build());
					} catch (IOException e) {
						LOG.w("Location update failed, will retry: %s", e);
					}
					// The wait holds the same lock as stop's notifyAll. Rechecking isRunning under
					// that lock means a stop that lands between the POST and here is never missed.
					synchronized (LocationSharing.this) {
						if (isRunning()) {
							LocationSharing.this.wait(POST_INTERVAL_MS);
						}
					}
				}
				// Reached only after a normal stop. It deletes the location of the loop's own
				// user, even if the current user has changed since.
				execute(request(user, locationPath()).delete().build());
			} catch (IOException | LocationSharingException | InterruptedException e) {
				LOG.e("Location updates ended", e);
			}
			// Reached after a normal stop and after a logged error alike, so listeners always hear
			// the loop has ended.
			finished(this);
		}

		private boolean isRunning() {
			synchronized (LocationSharing.this) {
				// Both a stop and a newer start end this loop, because either one changes the
				// field.
				return poster == this;
			}
		}

		private String locationPath() throws LocationSharingException {
			if (user == null) {
				throw new LocationSharingException("No signed-in sharing user");
			}
			return userPath(user) + "/location";
		}
	}

	private void finished(Poster finished) {
		synchronized (this) {
			// Cleared only if it is still this loop, so a loop that ends late cannot clear a newer
			// one.
			if (poster == finished) {
				poster = null;
			}
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread when this runs. If a newer loop has started by then,
				// the receiver stays registered.
				if (!isUploadingServiceRunning() && receiverContext != null) {
					receiverContext.unregisterReceiver(stopReceiver);
					receiverContext = null;
				}
				for (Listener listener : listeners) {
					listener.onPostingLocationUpdatesStopped();
				}
			}
		});
	}

	// ---- HTTP ----

	private <T> void sendAsCurrentUser(String method, RequestBody body, String subPath, Reply<T> reply, Callback<T> callback) {
		// Read once, so a concurrent sign-out cannot change the user between the check and the
		// call.
		User user = currentUser;
		if (user == null) {
			fail(callback, new LocationSharingException("No signed-in sharing user"));
			return;
		}
		send(user, method, body, userPath(user) + subPath, reply, callback);
	}

	/** Sends a call as user (no credentials when null); its reply or error goes to callback on the main thread. */
	private <T> void send(final User user, String method, RequestBody body, String path, final Reply<T> reply, final Callback<T> callback) {
		Request request;
		try {
			// GET and DELETE pass a null body. OkHttp rejects a body on GET and requires one on
			// POST and PUT.
			request = request(user, path).method(method, body).build();
		} catch (LocationSharingException e) {
			fail(callback, e);
			return;
		}
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// OkHttp reports here when there is no connection, when the call is cancelled, and
				// when writing the body fails.
				fail(callback, new LocationSharingException("No reply from " + call.request().url(), e));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					// The Reply runs on OkHttp's thread. Only the callback is moved to the main
					// thread.
					final T result = reply.read(read(response), user);
					onMain(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
				} catch (LocationSharingException e) {
					fail(callback, e);
				} catch (IOException | JSONException e) {
					fail(callback, new LocationSharingException("Bad reply from " + call.request().url(), e));
				} finally {
					// Closes the response even when read threw before consuming the body.
					response.close();
				}
			}
		});
	}

	/** A request to {API base}/api/locations/{app id}/sharing/{path}, with user's credentials unless null. */
	private Request.Builder request(User user, String path) throws LocationSharingException {
		EditorKey app = appKey;
		Uri base = Meridian.getShared().getAPIBaseUri();
		if (app == null || base == null) {
			throw new LocationSharingException("Location sharing needs an app key and the API base URI");
		}
		// appendPath encodes the app id, but the path is appended as already encoded. Callers
		// encode their parts: userPath turns the key "a b" into users/a%20b.
		Uri uri = base.buildUpon().appendEncodedPath("api/locations").appendPath(app.getId())
				.appendEncodedPath("sharing/" + path).build();
		Request.Builder builder = new Request.Builder().url(uri.toString());
		if (user != null) {
			// String.valueOf sends the text "null" for a missing key or password instead of
			// failing here.
			builder.header("Authorization", Credentials.basic(String.valueOf(user.getKey()), String.valueOf(user.getPassword())));
		}
		return builder;
	}

	/** Sends a call on this thread: IOException when there is no reply, LocationSharingException for an error reply. */
	private JSONObject execute(Request request) throws IOException, LocationSharingException {
		try (Response response = client.newCall(request).execute()) {
			return read(response);
		}
	}

	private static JSONObject read(Response response) throws IOException, LocationSharingException {
		// The body is read before the status check, so an error message carries the server's text,
		// as in "HTTP 401 from …: …".
		String body = response.body().string();
		if (!response.isSuccessful()) {
			throw new LocationSharingException("HTTP " + response.code() + " from " + response.request().url() + ": " + body);
		}
		try {
			// A 2xx body must be a JSON object. Empty text or an array is reported as a bad reply.
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new LocationSharingException("Bad reply from " + response.request().url(), e);
		}
	}

	private static String userPath(User user) {
		return "users/" + Uri.encode(user.getKey());
	}

	private static RequestBody nameBody(User user) {
		return RequestBody.create(JSON, "{\"full_name\":" + JSONObject.quote(user.getFullName()) + "}");
	}

	private static void onMain(Runnable runnable) {
		// Each call uses a new Handler, but all of them post to the main looper in order.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static <T> void fail(final Callback<T> callback, final LocationSharingException e) {
		onMain(new Runnable() {
			@Override
			public void run() {
				callback.onError(e);
			}
		});
	}

	// ---- JSON ----

	/** A user from the server's JSON; the password is the one in the reply, if any, else the given one. */
	private static User user(JSONObject json, String password) {
		User user = new User();
		user.setKey(string(json, "key"));
		user.setFullName(string(json, "full_name"));
		user.setPhotoURL(string(json, "photo_url"));
		// has() is true for an explicit JSON null, so a reply with "password": null gives null,
		// not the given password.
		user.setPassword(json.has("password") ? string(json, "password") : password);
		return user;
	}

	/** Makes user the current user when it is the signed-in account. */
	private User signedIn(User user) {
		User current = currentUser;
		// Replaced only when the keys match, so renaming another account leaves the signed-in one
		// as it is.
		if (current != null && Objects.equals(current.getKey(), user.getKey())) {
			currentUser = user;
		}
		return user;
	}

	private Friend friend(JSONObject json) throws JSONException {
		JSONObject at = json.optJSONObject("location");
		// map_id is tied to the app key current at parse time. The timestamp is in seconds: 90
		// becomes 90 000 ms after the epoch. A location missing any of these fields fails the
		// whole reply.
		FriendLocation location = at == null ? null : new FriendLocation(EditorKey.forMap(at.getString("map_id"), appKey),
				(float) at.getDouble("x"), (float) at.getDouble("y"), new Date(at.getLong("timestamp") * 1000));
		// A missing "sharing" reads as false.
		return new Friend(string(json, "key"), string(json, "full_name"), string(json, "photo_url"), json.optBoolean("sharing"), location);
	}

	private static String string(JSONObject json, String name) {
		// optString would turn a JSON null into the text "null". isNull maps both a missing name
		// and a null value to null.
		return json.isNull(name) ? null : json.optString(name);
	}
}
