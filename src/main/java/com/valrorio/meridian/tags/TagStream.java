/*
 * Keeps a live list of tagged beacons for one location over a Socket.IO connection and reports
 * changes to listeners. Builder collects map or tag subscriptions that must share one location,
 * and the constructor registers the event handlers through connect. startUpdatingTags opens the
 * connection. On connect an authenticate message is sent. On authenticated each subscription emits
 * subscribe once, and on disconnect or unauthenticated the subscriptions are reset so they are
 * sent again after the next authentication. The assets event replaces the whole list, asset_update
 * merges one beacon and asset_delete removes one.
 */
package com.valrorio.meridian.tags;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for using real-time updates for tagged beacons.
 */
public class TagStream {

    private static final MeridianLogger logger = MeridianLogger.forTag("TagStream").andFeature(MeridianLogger.Feature.TAGS);

    /**
     * Replaced on each connect call; every handler below is registered on this instance.
     */
    private Socket socket;
    /**
     * Guarded by synchronizing on the list itself in the event handlers. indexOf lookups rely on
     * TagBeacon equality by mac.
     */
    private final List<TagBeacon> tagBeacons = new ArrayList<TagBeacon>();
    private final ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
    /**
     * Prevents a second authenticate message while already authenticated. The disconnect and
     * unauthenticated handlers clear it.
     */
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    /**
     * Copy-on-write, so notification loops iterate over a snapshot even if dispose clears the list
     * meanwhile.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private EditorKey editorKey;

    private TagStream(EditorKey editorKey, ArrayList<Subscription> subscriptions, Listener listener) {
        this.editorKey = editorKey;
        if (subscriptions != null) {
            this.subscriptions.addAll(subscriptions);
        }
        if (listener != null) {
            this.listeners.add(listener);
        }
        this.connect();
    }

    /**
     * An earlier socket is first disconnected and its subscriptions reset before a new one is
     * built.
     */
    private void connect() {
        if (socket != null) {
            stopUpdatingTags();
        }

        IO.Options ioOpts = new IO.Options();
        ioOpts.path = "/streams/v1beta1/tracking/websocket";
        try {
            // Connects to the /locations namespace under the tags base URI, using the tracking
            // websocket path set above.
            socket = IO.socket(Meridian.getShared().getTagsBaseUri().toString(), ioOpts).io().socket("/locations");
        } catch (URISyntaxException e) {
            logger.wtf("", e);
        }
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (!authenticated.get()) {
                    try {
                        JSONObject msg = new JSONObject();
                        msg.put("locationID", editorKey.getId());

                        // Without custom headers the editor token is sent directly. Otherwise an
                        // authentication object is built from the headers: the Authorization value
                        // loses its "Bearer " text, so "Bearer abc" becomes abc. User-Domain is
                        // added only when non-empty.
                        Map<String, String> customHeaders = Meridian.getShared().getCustomHttpHeaders();
                        if (customHeaders == null) {
                            msg.put("token", Meridian.getShared().getEditorToken());
                        } else {
                            JSONObject authentication = new JSONObject();
                            authentication.put("token", customHeaders.get("Authorization").replace("Bearer ", ""));
                            authentication.put("user_type", customHeaders.get("User-Type"));
                            authentication.put("user_email", customHeaders.get("User-Email"));
                            if (!Strings.isNullOrEmpty(customHeaders.get("User-Domain"))) {
                                authentication.put("user_domain", customHeaders.get("User-Domain"));
                            }
                            msg.put("authentication", authentication);
                        }

                        socket.emit("authenticate", msg);
                    } catch (JSONException e) {
                        logger.wtf("Should never have happened", e);
                    }
                }
            }
        });
        socket.on("authenticated", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // Subscription.subscribe does nothing for an already subscribed entry, so a
                // repeated authenticated event does not resend subscriptions.
                authenticated.set(true);
                for (Subscription subscription : subscriptions) {
                    subscription.subscribe(TagStream.this.socket);
                }
            }
        });
        socket.on("unauthenticated", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                logger.d("unauthenticated");
                // Resetting the subscribed flags makes the next authenticated event send every
                // subscribe again.
                authenticated.set(false);
                for (Subscription subscription : subscriptions) {
                    subscription.unsubscribe();
                }
            }
        });
        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                logger.d("Disconnected");
                authenticated.set(false);
                for (Subscription subscription : subscriptions) {
                    subscription.unsubscribe();
                }
            }
        });
        socket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                logger.w("Error");
            }
        });
        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                logger.d("Reconnected");
            }
        });
        socket.on("reconnectAttempt", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                logger.d("Reconnect attempt");
            }
        });
        socket.on("assets", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // A full snapshot: the list is cleared first, so a null or empty payload leaves it
                // empty. Entries that fail to parse are logged and skipped.
                synchronized (tagBeacons) {
                    tagBeacons.clear();
                    if (objects != null && objects.length > 0 && objects[0] != null) {
                        JSONArray array = (JSONArray) objects[0];
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                // fromJSON returns null for an entry without a mac, which is
                                // left out.
                                TagBeacon tagBeacon = TagBeacon.fromJSON(array.getJSONObject(i));
                                if (tagBeacon != null) {
                                    tagBeacons.add(tagBeacon);
                                }
                            } catch (JSONException e) {
                                logger.e("JSON error", e);
                            }
                        }
                    }
                }

                // Listeners are not notified when the snapshot leaves the list empty. Each
                // listener receives its own copy, so later changes to tagBeacons do not reach it.
                if (!listeners.isEmpty() && !tagBeacons.isEmpty()) {
                    for (Listener listener : listeners) {
                        listener.onTagsUpdated(new ArrayList<TagBeacon>(tagBeacons));
                    }
                }
            }
        });
        // The beacon built from the message is used only to find a match by mac. A known beacon is
        // updated in place and reported, while an unknown mac is added as the new beacon.
        // Listeners get a one-element list.
        socket.on("asset_update", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject json = (JSONObject) objects[0];
                TagBeacon beacon = TagBeacon.fromUpdateJSON(json);
                // An update without a mac names no beacon and is left out.
                if (beacon == null) {
                    return;
                }
                List<TagBeacon> update = new ArrayList<TagBeacon>(1);
                synchronized (tagBeacons) {
                    int index = tagBeacons.indexOf(beacon);
                    if (index >= 0) {
                        beacon = tagBeacons.get(index);
                        beacon.update(json);
                    } else {
                        tagBeacons.add(beacon);
                    }
                    update.add(beacon);
                }
                if (!listeners.isEmpty() && !tagBeacons.isEmpty()) {
                    for (Listener listener : listeners) {
                        listener.onTagsUpdated(update);
                    }
                }
            }
        });
        // Removes the stored beacon with the same mac. Listeners get that stored instance, or the
        // one built from the message when no match exists, so onTagsRemoved is called even for an
        // unknown mac.
        socket.on("asset_delete", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                TagBeacon beacon = TagBeacon.fromUpdateJSON((JSONObject) objects[0]);
                if (beacon == null) {
                    return;
                }
                synchronized (tagBeacons) {
                    int index = tagBeacons.indexOf(beacon);
                    if (index >= 0) {
                        beacon = tagBeacons.get(index);
                        tagBeacons.remove(index);
                    }
                }
                if (!listeners.isEmpty()) {
                    List<TagBeacon> update = new ArrayList<TagBeacon>(1);
                    update.add(beacon);
                    for (Listener listener : listeners) {
                        listener.onTagsRemoved(update);
                    }
                }
            }
        });
    }

    /**
     * Disconnect and remove any listeners.
     */
    public void dispose() {
        // Listeners are cleared as well, so events after this call notify no one.
        if (socket != null) {
            socket.disconnect();
        }
        listeners.clear();
    }

    public void startUpdatingTags() {
        // When the Sku does not enable tags, this call does nothing.
        if (Sku.getShared().showTags()) {
            socket.connect();
        }
    }

    public void stopUpdatingTags() {
        // Subscriptions are reset so they are sent again after the next authentication.
        socket.disconnect();
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
    }

    public static class Builder {
        private ArrayList<Subscription> subscriptions = new ArrayList<>();
        private Listener listener;

        private EditorKey editorKey;

        /**
         * The first key fixes the location, and a later key that differs throws
         * IllegalStateException. addMapKey passes the map key's parent while addTagMac passes its
         * key directly, so both resolve to the location key.
         */
        private void checkEditorKey(EditorKey key) {
            // all keys must be the base location
            if (this.editorKey != null && !this.editorKey.equals(key)) {
                throw new IllegalStateException("AppKeys do not match, an instance of TagStream can only target one Location");
            }
            if (this.editorKey == null) {
                this.editorKey = key;
            }
        }

        /**
         * Receive updates for the specified map.
         */
        public Builder addMapKey(EditorKey key) {
            checkEditorKey(key.getParent());
            this.subscriptions.add(new MapSubscription(key));
            return this;
        }

        /**
         * Receive updates for a specific tag by mac address.
         */
        public Builder addTagMac(EditorKey key, String mac) {
            checkEditorKey(key);
            this.subscriptions.add(new TagSubscription(key, mac));
            return this;
        }

        public TagStream build() {
            // Requires at least one subscription and an editor token set beforehand. A listener is
            // optional here; without one the stream notifies no one.
            if (subscriptions.size() <= 0) {
                throw new IllegalStateException("No subscriptions specified.");
            }
            if (Strings.isNullOrEmpty(Meridian.getShared().getEditorToken())) {
                throw new IllegalStateException("The Meridian Editor token must first be set through Meridian.setEditorToken(Token)");
            }
            // editorKey is the location fixed by the first added key and is used for the
            // authenticate message.
            return new TagStream(this.editorKey, this.subscriptions, listener);
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }
    }

    /**
     * Payload names the location through the map key's parent and the map through the key itself.
     */
    private static class MapSubscription extends Subscription {
        private final EditorKey editorKey;

        MapSubscription(EditorKey key) {
            editorKey = key;
        }

        @Override
        JSONObject buildPayload() {
            JSONObject object = new JSONObject();
            try {
                object.put("locationID", editorKey.getParent().getId());
                object.put("mapID", editorKey.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Payload names the location through the key itself and the beacon by mac.
     */
    private static class TagSubscription extends Subscription {
        private final String mac;
        private final EditorKey editorKey;

        TagSubscription(EditorKey key, String mac) {
            this.mac = mac;
            editorKey = key;
        }

        @Override
        JSONObject buildPayload() {
            JSONObject object = new JSONObject();
            try {
                object.put("locationID", editorKey.getId());
                object.put("tagMac", mac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * The subscribed flag makes subscribe emit once until unsubscribe clears it. unsubscribe sends
     * nothing to the server; it only allows the next subscribe to emit.
     */
    private abstract static class Subscription {
        private final AtomicBoolean subscribed = new AtomicBoolean(false);

        abstract JSONObject buildPayload();

        final void subscribe(Socket socket) {
            if (!subscribed.get()) {
                subscribed.set(true);
                socket.emit("subscribe", buildPayload());
            }
        }

        final void unsubscribe() {
            subscribed.set(false);
        }
    }

    /**
     * onTagsUpdated receives either a full copy of the list after assets or a one-element list
     * after asset_update. onTagsRemoved receives a one-element list.
     */
    public interface Listener {
        void onTagsUpdated(List<TagBeacon> tagBeaconList);

        void onTagsRemoved(List<TagBeacon> tagBeaconList);
    }
}
