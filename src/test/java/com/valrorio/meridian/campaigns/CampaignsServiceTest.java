/*
 * Drives CampaignsService.resetAllCampaigns against a local server started fresh for each test,
 * with the SDK pointed at it. reset() stores success or the error in the one-element result, then
 * pumps the main looper up to 200 times with 25 ms sleeps, about 5 s, until a callback fills it.
 * The server counts resets per app, which the first test reads back with a direct POST; an unknown
 * app yields an IOException that mentions 404.
 */
package com.valrorio.meridian.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CampaignsServiceTest {
	private LocalServer server;
	/**
	 * Written by the callbacks and read by reset's loop; null means no reply yet, otherwise it
	 * holds "success" or the Throwable. JUnit makes a new instance per test, so it starts null
	 * each time.
	 */
	private final Object[] result = new Object[1];

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the server pick a free port, which getBaseUrl then carries.
		server = LocalServer.start(0, new File("stubs/server/data.json"));
		Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void resetCountsOnTheServer() throws Exception {
		reset("app1");
		assertEquals("success", result[0]);
		// A second reset, sent directly, sees the first one on the server.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/locations/app1/campaigns/reset").openConnection();
		c.setRequestMethod("POST");
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// The reset through resetAllCampaigns counts as 1 and the direct POST as 2.
		assertEquals(2, reply.getInt("resets"));
	}

	@Test
	public void resetOfAnUnknownAppFails() {
		reset("no-such-app");
		assertTrue(result[0] instanceof IOException);
		assertTrue(((Throwable) result[0]).getMessage().contains("404"));
	}

	private void reset(String appId) {
		Context context = RuntimeEnvironment.getApplication();
		CampaignsService.resetAllCampaigns(context, EditorKey.forApp(appId), new MeridianRequest.Listener<Void>() {
			@Override
			public void onResponse(Void response) {
				assertNull(response);
				result[0] = "success";
			}
		}, new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable e) {
				result[0] = e;
			}
		});
		// Ends once a callback fills result[0] or after 200 rounds; a timeout does not fail here,
		// but the assertions afterwards fail on null because it is neither "success" nor an
		// IOException.
		for (int i = 0; i < 200 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// reset declares no checked exceptions, so an interrupt becomes an AssertionError.
				throw new AssertionError(e);
			}
		}
	}
}
