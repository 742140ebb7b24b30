package com.valrorio.appviewer.requests;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/** The local server for the request tests, and a listener that records what a request delivers. */
final class RequestTestSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RequestTestSupport() {
    }

    /** Starts the server on a free port and points Meridian's API base at it. */
    static LocalServer startServer() throws IOException {
        // Port 0 lets the system pick a free port. The data file path is resolved against the
        // working directory.
        LocalServer server = LocalServer.start(0, new File("stubs/server/data.json"));
        Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
        return server;
    }

    /** Runs the main looper until done is true or the time is up. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop stops quietly at the deadline without failing, so callers must check the reply
        // themselves.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs whatever has been posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Sends the request and waits (5 s at most) until the reply has an answer, or is complete if paged. */
    static <T> Reply<T> send(MeridianRequest request, Reply<T> reply, boolean paged) throws InterruptedException {
        request.sendRequest();
        // A paged request may call onResponse several times, so it counts as done only at
        // onComplete. Otherwise the first response is enough.
        idleUntil(() -> reply.error != null || (paged ? reply.complete : !reply.responses.isEmpty()), 5000);
        return reply;
    }

    static final class Reply<T> implements MeridianRequest.Listener<T>, MeridianRequest.PageListener<T>, MeridianRequest.ErrorListener {
        final List<T> responses = new ArrayList<>();
        Throwable error;
        boolean complete;

        @Override
        public void onResponse(T response) {
            responses.add(response);
        }

        @Override
        public void onComplete() {
            complete = true;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
        }

        /**
         * True once any of the three callbacks has run.
         */
        boolean calledBack() {
            return error != null || complete || !responses.isEmpty();
        }

        /**
         * An error fails the test with the cause attached. With no responses, get(0) throws.
         */
        T value() {
            if (error != null) {
                throw new AssertionError(error);
            }
            return responses.get(0);
        }
    }
}
