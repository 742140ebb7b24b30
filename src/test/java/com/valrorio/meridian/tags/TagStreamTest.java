/*
 * Integration tests of TagStream against AppTestCase's server, run after the app's location has
 * been opened so the shared Meridian holds the editor token. Each test builds streams through
 * start, which attaches the one shared listener, records the stream for disposal, and starts it.
 * The listener appends every updated and removed tag to two lists, and the tests search those
 * lists while idleUntil waits. Tags are moved by posting a new map and point to the server's tag
 * location endpoint.
 */
package com.valrorio.meridian.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Live tags through the SDK's TagStream, as the app configures it at start (tags host and editor
 * token), against the local server's tag stream; tags move when the server is told they did.
 */
public class TagStreamTest extends AppTestCase {
    private static final EditorKey APP = EditorKey.forApp("app1");

    private final List<TagBeacon> updated = new ArrayList<>();
    private final List<TagBeacon> removed = new ArrayList<>();
    /**
     * Holds every stream a test started, including one built without a listener, so that dispose
     * stops them all after each test.
     */
    private final List<TagStream> streams = new ArrayList<>();

    private final TagStream.Listener listener = new TagStream.Listener() {
        @Override
        public void onTagsUpdated(List<TagBeacon> tags) {
            // The lock on updated also guards removed, both here and in onTagsRemoved. Each reader
            // below takes the same lock, so the lists are never read while a callback appends.
            synchronized (updated) {
                updated.addAll(tags);
            }
        }

        @Override
        public void onTagsRemoved(List<TagBeacon> tags) {
            synchronized (updated) {
                removed.addAll(tags);
            }
        }
    };

    /** The location opens the app's way; its licence includes tags. */
    @Before
    public void openLocation() throws Exception {
        NavigationEvent.ofKey(APP).post();
        nextStartedActivity();
    }

    private TagStream start(TagStream.Builder builder) {
        TagStream stream = builder.setListener(listener).build();
        streams.add(stream);
        stream.startUpdatingTags();
        return stream;
    }

    @After
    public void dispose() {
        for (TagStream stream : streams) {
            stream.dispose();
        }
    }

    /** The last update heard for the tag, or null. */
    private TagBeacon heard(String mac) {
        synchronized (updated) {
            // Walks from the end so the newest update for the mac wins, since a tag appears once
            // per update heard; null entries are skipped.
            for (int i = updated.size() - 1; i >= 0; i--) {
                if (updated.get(i) != null && updated.get(i).getMac().equals(mac)) {
                    return updated.get(i);
                }
            }
            return null;
        }
    }

    private boolean wasRemoved(String mac) {
        synchronized (updated) {
            return removed.stream().anyMatch(tag -> tag.getMac().equals(mac));
        }
    }

    /** Tells the server the tag is now at x,y on the map, as the positioning would. */
    private static void move(String mac, String map, int x, int y) throws Exception {
        // The mac and the fixed location app1 go into the path. The body is JSON such as
        // {"map_id":"m101","x":500,"y":300}.
        HttpURLConnection call = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/locations/app1/tags/" + mac + "/location").openConnection();
        call.setRequestMethod("POST");
        // Authorised with whatever editor token the shared Meridian holds at the time of the call.
        call.setRequestProperty("Authorization", "Token " + Meridian.getShared().getEditorToken());
        call.setDoOutput(true);
        try (OutputStream out = call.getOutputStream()) {
            out.write(("{\"map_id\":\"" + map + "\",\"x\":" + x + ",\"y\":" + y + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code waits for the server's answer; any status but 200 fails the
        // test.
        assertEquals(200, call.getResponseCode());
    }

    @Test
    public void tagsOnAMapMoveAndLeaveIt() throws Exception {
        start(new TagStream.Builder().addMapKey(EditorKey.forMap("m101", APP)));
        idleUntil(() -> heard("F0C1A2000003") != null);
        assertEquals("m101", heard("F0C1A2000003").getMapId());

        move("F0C1A2000003", "m101", 500, 300);
        // The wait is on x alone; y is then read from the same newest update.
        idleUntil(() -> heard("F0C1A2000003").getLocation().getPoint().x == 500);
        assertEquals(300, heard("F0C1A2000003").getLocation().getPoint().y, 0);

        // Moving the tag to m102 takes it off the only map this stream follows, so the stream must
        // report it as removed. The next move puts it back on m101.
        move("F0C1A2000003", "m102", 420, 130);
        idleUntil(() -> wasRemoved("F0C1A2000003"));
        move("F0C1A2000003", "m101", 420, 130);
    }

    @Test
    public void aFollowedTagIsHeardOnEveryFloor() throws Exception {
        start(new TagStream.Builder().addTagMac(APP, "F0C1A2000001"));
        idleUntil(() -> heard("F0C1A2000001") != null);
        // The tag starts on whichever map the server reports. The move targets the other of m101
        // and m102, so the wait below only ends on a real change of map.
        String other = heard("F0C1A2000001").getMapId().equals("m101") ? "m102" : "m101";

        move("F0C1A2000001", other, 100, 120);
        idleUntil(() -> heard("F0C1A2000001").getMapId().equals(other));
        assertEquals(120, heard("F0C1A2000001").getLocation().getPoint().y, 0);
    }

    @Test
    public void aStreamBuiltWithoutAListenerStreamsWithoutFailing() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that reach the default handler, on any thread without its own handler, are
        // collected instead of ending the run; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            // Built and started without setListener, so this stream has no listener; it is still
            // listed for dispose.
            TagStream quiet = new TagStream.Builder().addMapKey(EditorKey.forMap("m101", APP)).build();
            streams.add(quiet);
            quiet.startUpdatingTags();
            // A second stream with the listener shows when tags are arriving. The half-second
            // sleep afterwards gives the quiet stream time to receive them too before failures is
            // checked.
            start(new TagStream.Builder().addMapKey(EditorKey.forMap("m101", APP)));
            idleUntil(() -> heard("F0C1A2000003") != null);
            Thread.sleep(500);
            assertTrue(failures.toString(), failures.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aWrongTokenGetsNoTags() throws Exception {
        String token = Meridian.getShared().getEditorToken();
        Meridian.getShared().setEditorToken("not-the-token");
        start(new TagStream.Builder().addMapKey(EditorKey.forMap("m101", APP)));
        // Nothing is awaited with the wrong token; after a fixed 1.5 s pause, no update may have
        // been heard at all.
        Thread.sleep(1500);
        assertTrue(updated.isEmpty());

        // The app's own token, on a new connection, is let in.
        Meridian.getShared().setEditorToken(token);
        start(new TagStream.Builder().addMapKey(EditorKey.forMap("m101", APP)));
        idleUntil(() -> heard("F0C1A2000003") != null);
    }
}
