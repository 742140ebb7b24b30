/*
 * Runs the requests for an app's content against a local server that is started before each test
 * and stopped after it. The requests cover pages and page lists, placemarks, events, link search,
 * tag beacons, and cancellation. Every request is keyed by the same app key, built with its
 * builder, and sent through send, which runs the main looper until the Reply holds a response or
 * an error. value() then returns the first response or rethrows the error as an AssertionError, so
 * a failed request fails the test at that point. The last test checks that cancel stops the
 * callback both while a request is in flight and after its reply has been posted.
 */
package com.valrorio.appviewer.requests;

import static com.valrorio.appviewer.requests.RequestTestSupport.idleUntil;
import static com.valrorio.appviewer.requests.RequestTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.RequestTestSupport.Reply;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.tags.TagBeacon;

import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests for an app's content, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ContentRequestsTest {
    /**
     * The app key that every request in this class is made for.
     */
    private static final EditorKey APP = EditorKey.forApp("app1");
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Starts the server on a free port and points Meridian's API base at it, so each test gets
        // its own server.
        server = RequestTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageWithSections() throws Exception {
        Reply<Page> reply = new Reply<>();
        send(new PageRequest.PageRequestBuilder().setEditorKey(APP).setPageId("p2").setListener(reply).setErrorListener(reply).build(), reply, false);
        // value() rethrows a request error as an AssertionError, so an error stops the test here
        // rather than at a null page.
        Page page = reply.value();
        assertEquals("Dining & Services", page.getName());
        assertEquals("Food", page.getSections().get(0).getTitle());
        assertEquals("Bluebird Cafe", page.getSections().get(0).getItems().get(0).getName());
    }

    @Test
    public void pageWithoutSectionsHasAnEmptyList() throws Exception {
        Reply<Page> reply = new Reply<>();
        send(new PageRequest.Builder().setEditorKey(APP).setPageId("p3").setListener(reply).setErrorListener(reply).build(), reply, false);
        assertEquals(3, reply.value().getTabs().size());
        // A page without sections gives an empty list, not null, and its three tabs are still
        // read.
        assertTrue(reply.value().getSections().isEmpty());
    }

    @Test
    public void unknownPageGoesToTheErrorListener() throws Exception {
        Reply<Page> reply = new Reply<>();
        send(new PageRequest.Builder().setEditorKey(APP).setPageId("nope").setListener(reply).setErrorListener(reply).build(), reply, false);
        // The error listener is called, and the response listener never is.
        assertNotNull(reply.error);
        assertTrue(reply.responses.isEmpty());
    }

    @Test
    public void pagesByIdInOrder() throws Exception {
        Reply<List<Page>> reply = new Reply<>();
        send(new PagesRequest.Builder().withAppKey(APP).setPageIds(new String[]{"p3", "p1"}).setListener(reply).setErrorListener(reply).build(), reply, false);
        // Pages come back in the order of the ids asked for, p3 before p1, not sorted.
        assertEquals("p3", reply.value().get(0).getId());
        assertEquals("p1", reply.value().get(1).getId());
    }

    @Test
    public void placemarksByIdUnderTheirMaps() throws Exception {
        Reply<List<Placemark>> reply = new Reply<>();
        send(new PlacemarksRequest.Builder().setEditorKey(APP).setPlacemarkIds(Arrays.asList("m101_1", "m102_1")).setListener(reply).setErrorListener(reply).build(), reply, false);
        List<Placemark> placemarks = reply.value();
        assertEquals("Bluebird Cafe", placemarks.get(0).getName());
        // Each placemark's key has as its parent the key of its own map under the app, here map
        // m102 for the second one.
        assertEquals(EditorKey.forMap("m102", APP), placemarks.get(1).getKey().getParent());
    }

    @Test
    public void eventAndEventsAtItsVenue() throws Exception {
        Reply<Event> event = new Reply<>();
        send(new EventRequest.EventRequestBuilder().withAppKey(APP).setEventId("e1").setListener(event).setErrorListener(event).build(), event, false);
        assertEquals("Morning Coffee Social", event.value().getName());

        Reply<List<Event>> events = new Reply<>();
        send(new EventsAtVenueRequest.EventsAtVenueRequestBuilder().withAppKey(APP).setVenueId("m101_1").setListener(events).setErrorListener(events).build(), events, false);
        assertEquals(3, events.value().size());
        // The event fetched by id is among the three at its venue. remove finds it through Event
        // equality, which compares ids.
        assertTrue(events.value().remove(event.value()));
    }

    @Test
    public void linkSearch() throws Exception {
        Reply<List<Link>> reply = new Reply<>();
        // The query asks for asset beacons tagged L1 that are not control tags, and two match.
        send(new LinkSearchRequest.Builder().setQuery("tag_ids:(L1) AND kind=assetbeacon AND NOT is_control_tag:true").setEditorKey(APP)
                .setListener(reply).setErrorListener(reply).build(), reply, false);
        assertEquals(2, reply.value().size());
        assertEquals(Link.Kind.ASSETBEACON, reply.value().get(0).getKind());
    }

    @Test
    public void linkSearchWithParamSkipsUnpublishedPlacemarks() throws Exception {
        Reply<List<Link>> all = new Reply<>();
        // The same query is sent twice, once plain and once with is_map_published set, both with a
        // limit of 50.
        send(new LinkSearchRequest.Builder().setApp(APP).setQuery("kind:placemark").setLimit(50).setListener(all).setErrorListener(all).build(), all, false);
        Reply<List<Link>> published = new Reply<>();
        send(new LinkSearchRequest.Builder().setApp(APP).setQuery("kind:placemark").setLimit(50).addParam("is_map_published", true)
                .setListener(published).setErrorListener(published).build(), published, false);
        // The extra parameter must leave some placemarks, but strictly fewer than the plain query
        // returns.
        assertTrue(published.value().size() > 0);
        assertTrue(published.value().size() < all.value().size());
    }

    @Test
    public void tagBeaconByMacAndUnknownMac() throws Exception {
        Reply<TagBeacon> reply = new Reply<>();
        send(new TagBeaconRequest.Builder().setAppKey(APP).setMac("F0C1A2000001").setListener(reply).setErrorListener(reply).build(), reply, false);
        assertEquals("Wheelchair 1", reply.value().getName());

        Reply<TagBeacon> unknown = new Reply<>();
        send(new TagBeaconRequest.Builder().setAppKey(APP).setMac("000000000000").setListener(unknown).setErrorListener(unknown).build(), unknown, false);
        // An unknown mac goes to the error listener.
        assertNotNull(unknown.error);
    }

    @Test
    public void cancelledRequestNeverCallsBack() throws Exception {
        Reply<Page> inFlight = new Reply<>();
        PageRequest first = new PageRequest.Builder().setEditorKey(APP).setPageId("p1").setListener(inFlight).setErrorListener(inFlight).build();
        // The request is cancelled at once, so it is stopped while still in flight.
        first.sendRequest();
        first.cancel();
        // The second reply is back and waiting on the main looper when it is cancelled.
        Reply<Page> answered = new Reply<>();
        PageRequest second = new PageRequest.Builder().setEditorKey(APP).setPageId("p1").setListener(answered).setErrorListener(answered).build();
        second.sendRequest();
        // Nothing idles the main looper during the sleep, since only idleUntil does. That is how
        // the answer stays undelivered until cancel.
        Thread.sleep(1000);
        second.cancel();
        // idleUntil stops early if either reply is called back. Otherwise it runs the looper for
        // the full second, giving any late callback time to show up.
        idleUntil(() -> inFlight.calledBack() || answered.calledBack(), 1000);
        assertFalse(inFlight.calledBack());
        assertFalse(answered.calledBack());
    }
}
