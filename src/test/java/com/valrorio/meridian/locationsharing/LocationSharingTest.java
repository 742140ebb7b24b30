/*
 * Runs LocationSharing against a fresh local server for each test, signed in as s_alice, while the
 * Events listener records callbacks. Each asynchronous call takes a Result, and its get or error
 * pumps the main looper through waitFor until a reply arrives; onSuccess also asserts it runs on
 * the main looper. LocationSharing is a singleton, so setUp and tearDown reset its current user,
 * listener and posting loop between tests. Tests that post locations make the poster the current
 * user, start posting, then switch back to alice and read what her friend list shows.
 */
package com.valrorio.meridian.locationsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationSharing against the local server's sharing endpoints and its users in data.json. */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {
	/**
	 * The singleton, not a per-test object: state set here carries over unless tearDown resets it.
	 */
	private final LocationSharing sharing = LocationSharing.shared();
	private final Application context = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start(0, new File("stubs/server/data.json"));
		Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
		// Posting uses real locations by default; only the simulated-location test turns
		// simulation on.
		Meridian.getShared().setForceSimulatedLocation(false);
		// Initialising with app1 and setting the user must precede any call; alice-share is the
		// password accepted for s_alice, while "wrong" gets 401 further down.
		LocationSharing.initWithAppKey(EditorKey.forApp("app1"));
		sharing.setCurrentUser(user("s_alice", "alice-share"));
		sharing.addListener(events);
	}

	@After
	public void tearDown() {
		// A test that left posting running is stopped here, and the stop event is awaited before
		// the listener is removed and the server stops.
		if (sharing.isUploadingServiceRunning()) {
			sharing.stopPostingLocationUpdates(context);
			waitFor(() -> events.stopped > 0);
		}
		sharing.removeListener(events);
		sharing.setCurrentUser(null);
		server.stop();
	}

	@Test
	public void createsUpdatesAndDeletesProfile() {
		// Creation starts with no current user; createUser then makes the created user current,
		// which the assertSame checks.
		sharing.setCurrentUser(null);
		User erin = new User();
		erin.setFullName("Erin Test");
		Result<User> created = new Result<>();
		sharing.createUser(erin, created);
		assertEquals("Erin Test", created.get().getFullName());
		assertNotNull(created.get().getKey());
		assertNotNull(created.get().getPassword());
		assertSame(created.get(), sharing.getCurrentUser());

		User rename = user(created.get().getKey(), created.get().getPassword());
		rename.setFullName("Erin Renamed");
		Result<User> renamed = new Result<>();
		sharing.updateUser(rename, renamed);
		assertEquals("Erin Renamed", renamed.get().getFullName());
		// The update leaves the password issued at creation unchanged.
		assertEquals(created.get().getPassword(), renamed.get().getPassword());

		Result<Void> deleted = new Result<>();
		sharing.deleteProfile(context, deleted);
		assertNull(deleted.get());
		// deleteProfile clears the current user; putting the deleted user back and asking for
		// friends gets 404, so the profile is gone on the server too.
		assertNull(sharing.getCurrentUser());
		sharing.setCurrentUser(created.get());
		Result<List<Friend>> friends = new Result<>();
		sharing.getFriends(friends);
		assertTrue(friends.error().getMessage().contains("404"));
	}

	@Test
	public void uploadsAndRemovesPhoto() throws Exception {
		// Short byte array served as the picked file; the photo URL must return it byte for byte.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff, 42};
		Uri uri = Uri.parse("content://test.photos/picked/1");
		// Robolectric's content resolver returns this stream for the uri, so uploadUserPhoto reads
		// it as the chosen photo.
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
		Result<User> uploaded = new Result<>();
		sharing.uploadUserPhoto(context, uri, uploaded);
		String url = uploaded.get().getPhotoURL();
		assertEquals("alice-share", uploaded.get().getPassword());
		// The upload also updates the current user's photo URL and keeps her password.
		assertEquals(url, sharing.getCurrentUser().getPhotoURL());
		try (Response photo = fetch(url)) {
			assertArrayEquals(png, photo.body().bytes());
		}

		Result<User> removed = new Result<>();
		sharing.removeUserPhoto(removed);
		assertNull(removed.get().getPhotoURL());
		// Once the photo is removed, its old URL answers 404.
		try (Response photo = fetch(url)) {
			assertEquals(404, photo.code());
		}
	}

	@Test
	public void listsFriendsWithTheirLastLocations() {
		Result<List<Friend>> result = new Result<>();
		sharing.getFriends(result);
		List<Friend> friends = result.get();
		// The server lists three friends: bob, then carol, then one with no location.
		assertEquals(3, friends.size());
		Friend bob = friends.get(0);
		assertEquals("Bob Visitor", bob.getFullName());
		assertEquals(500, bob.getLocation().getX().intValue());
		assertEquals(350, bob.getLocation().getY().intValue());
		assertEquals(new Date(1714557660000L), bob.getLocation().getTimestamp());
		// isInSameMapAndSharing holds only for the map bob was last seen on, m102, not for m101.
		assertTrue(bob.isInSameMapAndSharing(EditorKey.forMap("m102", "app1")));
		assertFalse(bob.isInSameMapAndSharing(EditorKey.forMap("m101", "app1")));
		Friend carol = friends.get(1);
		// carol has a location but is not sharing, so the check is false even for her map.
		assertFalse("not sharing", carol.isInSameMapAndSharing(EditorKey.forMap("m101", "app1")));
		assertNull(friends.get(2).getLocation());
		// contains finds carol from a Friend holding only her key, so equality does not depend on
		// the other fields.
		assertTrue(friends.contains(new Friend("s_carol", null, null, false, null)));
		assertEquals("CS", carol.initials());
		// The initials bitmap has the requested height of 40.
		assertEquals(40, carol.getInitialsBitmap(40, 40, 12, 0xff1e5aa8).getHeight());

		// Removing bob from the returned list leaves the listener's list at 3, so the caller does
		// not get the same list object that onFriendsUpdated received.
		friends.removeAll(List.of(bob));
		assertEquals(2, friends.size());
		assertEquals(3, events.friends.size());
	}

	@Test
	public void countsAndRevokesInvites() {
		Result<List<Invite>> before = new Result<>();
		sharing.getInvites(before);
		assertEquals(2, before.get().size());
		Result<Void> revoked = new Result<>();
		sharing.revokeAllInvites(revoked);
		// The void result is ignored, but get() still fails the test if the revoke failed.
		revoked.get();
		Result<List<Invite>> after = new Result<>();
		sharing.getInvites(after);
		assertEquals(0, after.get().size());
	}

	@Test
	public void postsLocationUntilStoppedFromTheNotification() throws Exception {
		// Posting starts as carol; the current user then switches to alice, and the wait sees
		// carol's location update, so the running loop keeps posting as carol.
		sharing.setCurrentUser(user("s_carol", "carol-share"));
		sharing.startPostingLocationUpdates(context);
		assertTrue(sharing.isUploadingServiceRunning());
		sharing.setCurrentUser(user("s_alice", "alice-share"));
		waitFor(() -> events.started == 1 && friendSeenByAlice("s_carol").isInSameMapAndSharing(EditorKey.forMap("m101", "app1")));
		// A timestamp within the last 60 s shows a new post rather than a stored location.
		assertTrue(friendSeenByAlice("s_carol").getLocation().getTimestamp().getTime() > System.currentTimeMillis() - 60000);

		// Sends the stop PendingIntent, as the notification action would; afterwards the stop
		// callback has run once on the main thread and carol no longer shares on m101.
		sharing.getStopPendingIntent(context).send();
		waitFor(() -> events.stopped == 1);
		assertFalse(sharing.isUploadingServiceRunning());
		assertTrue(events.onMainThread);
		assertFalse(friendSeenByAlice("s_carol").isInSameMapAndSharing(EditorKey.forMap("m101", "app1")));
	}

	@Test
	public void simulatedLocationPutsAUserWithoutOneOnTheDefaultMap() {
		// With simulation on, dan, who has no location of his own, is posted on m101 at x 400 and
		// y 300.
		Meridian.getShared().setForceSimulatedLocation(true);
		sharing.setCurrentUser(user("s_dan", "dan-share"));
		sharing.startPostingLocationUpdates(context);
		sharing.setCurrentUser(user("s_alice", "alice-share"));
		waitFor(() -> friendSeenByAlice("s_dan").isInSameMapAndSharing(EditorKey.forMap("m101", "app1")));
		FriendLocation dan = friendSeenByAlice("s_dan").getLocation();
		assertEquals(400, dan.getX().intValue());
		assertEquals(300, dan.getY().intValue());
	}

	@Test
	public void reportsBadCredentialsAndUnknownUsers() {
		// A wrong password gets 401 and an unknown key 404; with no user, getFriends must still
		// report some error, whatever its code.
		sharing.setCurrentUser(user("s_alice", "wrong"));
		Result<List<Invite>> invites = new Result<>();
		sharing.getInvites(invites);
		assertTrue(invites.error().getMessage().contains("401"));
		sharing.setCurrentUser(user("nobody", "x"));
		Result<Void> revoked = new Result<>();
		sharing.revokeAllInvites(revoked);
		assertTrue(revoked.error().getMessage().contains("404"));
		sharing.setCurrentUser(null);
		Result<List<Friend>> friends = new Result<>();
		sharing.getFriends(friends);
		friends.error();

		// A loop that the server refuses ends by itself.
		sharing.setCurrentUser(user("s_bob", "wrong"));
		sharing.startPostingLocationUpdates(context);
		waitFor(() -> events.stopped == 1);
		assertEquals(1, events.started);
		assertFalse(sharing.isUploadingServiceRunning());
	}

	// ---- helpers ----

	/** The reply of one call, waited for on the main looper. */
	private static final class Result<T> implements LocationSharing.Callback<T> {
		volatile boolean done;
		volatile T value;
		volatile LocationSharingException error;

		@Override
		public void onSuccess(T result) {
			// Successes must arrive on the main looper; errors are not checked for their thread.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			value = result;
			done = true;
		}

		@Override
		public void onError(LocationSharingException e) {
			error = e;
			done = true;
		}

		T get() {
			waitFor(() -> done);
			if (error != null) {
				// The failure becomes an AssertionError with the LocationSharingException as its
				// cause, so get() fails the test instead of returning null.
				throw new AssertionError("call failed", error);
			}
			return value;
		}

		/**
		 * For calls expected to fail: waits the same way, then fails if the call succeeded.
		 */
		LocationSharingException error() {
			waitFor(() -> done);
			assertNotNull("expected an error", error);
			return error;
		}
	}

	private static final class Events implements LocationSharing.Listener {
		volatile int started;
		volatile int stopped;
		/**
		 * Starts true and is ANDed on every start and stop callback, so a single callback off the
		 * main thread leaves it false.
		 */
		volatile boolean onMainThread = true;
		/**
		 * The last list passed to onFriendsUpdated, kept for comparison with what getFriends
		 * returned.
		 */
		volatile List<Friend> friends;

		@Override
		public void onFriendsUpdated(List<Friend> friends) {
			this.friends = friends;
		}

		@Override
		public void onPostingLocationUpdatesStarted() {
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			started++;
		}

		@Override
		public void onPostingLocationUpdatesStopped() {
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			stopped++;
		}
	}

	/** Idles the main looper, where replies are delivered, until the condition holds (at most 10 s). */
	private static void waitFor(BooleanSupplier condition) {
		// The deadline is checked before each round, so a condition already true never idles; the
		// 10 ms sleeps give background requests time to finish.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Fetches a fresh friend list as the current user on each call, so callers must have switched
	 * back to alice first.
	 */
	private Friend friendSeenByAlice(String key) {
		Result<List<Friend>> friends = new Result<>();
		sharing.getFriends(friends);
		for (Friend friend : friends.get()) {
			if (friend.getKey().equals(key)) {
				return friend;
			}
		}
		throw new AssertionError(key + " is not Alice's friend");
	}

	private static User user(String key, String password) {
		User user = new User();
		user.setKey(key);
		user.setPassword(password);
		return user;
	}

	/**
	 * A plain OkHttp request without LocationSharing's credentials; callers close the Response in
	 * try-with-resources.
	 */
	private static Response fetch(String url) throws Exception {
		return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
	}
}
