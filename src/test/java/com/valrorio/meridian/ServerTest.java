package com.valrorio.meridian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;

/** Runs the local server for a test and points the SDK at it. */
public abstract class ServerTest {
	protected LocalServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port for each test.
		server = LocalServer.start(0, new File("stubs/server/data.json"));
		Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
	}

	@After
	public void stopServer() {
		// Stopping frees the port before the next test starts its own server.
		server.stop();
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds × 25 ms gives about 5 s.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Checked again after the loop, so a condition met in the last round still passes.
		assertTrue("timed out", done.getAsBoolean());
	}
}
