package localserver;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.Predicate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag stream of {@link LocalServer}: live asset-tag positions over socket.io, speaking the
 * Engine.IO v3 / Socket.IO v2 protocol of socket.io-client 1.0.0 (io.socket:socket.io-server 1.0.3
 * on Jetty 9.4, which gives the long-poll its asynchronous requests). It listens on its own
 * 127.0.0.1 port; LocalServer passes it the requests under {@link #PATH}, so the app reaches it at
 * the API base like the real tags host. That pass-through carries HTTP long-polling only: a
 * WebSocket upgrade probe is refused and the client stays on polling.
 *
 * <p>Namespace {@code /locations}. A client sends {@code authenticate} {locationID, token} (the
 * account's editor token, data.json {@code editor_token}) or {locationID, authentication:{token,…}}
 * (a live access token of a signed-in user) and gets {@code authenticated} or
 * {@code unauthenticated}. Once authenticated, {@code subscribe} {locationID, mapID} or
 * {locationID, tagMac} answers {@code assets} [tags on that map | that tag] and then pushes
 * {@code asset_update} (the whole tag) when a tag there moves, and {@code asset_delete} {mac} to a
 * map's subscribers when a tag leaves that map. Tags move through {@link #moved}.
 */
final class TagsServer {
    static final String PATH = "/streams/v1beta1/tracking/websocket";

    private final JSONObject data;
    private final Object lock;
    private final Predicate<String> liveAccessToken;
    private final Server jetty;
    private final SocketIoNamespace locations;

    /** Serves the tags in data (read and changed under lock); liveAccessToken checks a user's token. */
    TagsServer(JSONObject data, Object lock, Predicate<String> liveAccessToken) throws Exception {
        this.data = data;
        this.lock = lock;
        this.liveAccessToken = liveAccessToken;
        EngineIoServer engine = new EngineIoServer();
        locations = new SocketIoServer(engine).namespace("/locations");
        locations.on("connection", args -> onConnection((SocketIoSocket) args[0]));

        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(request, response);
            }
        });
        holder.setAsyncSupported(true);
        context.addServlet(holder, PATH + "/*");
        jetty.setHandler(context);
        jetty.start();
    }

    /** http://127.0.0.1:PORT, where PATH is served. */
    String url() {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    void stop() {
        try {
            jetty.stop();
        } catch (Exception ignored) {
        }
    }

    private void onConnection(SocketIoSocket socket) {
        String[] location = new String[1];
        socket.on("authenticate", args -> {
            JSONObject message = (JSONObject) args[0];
            String appId = message.optString("locationID");
            JSONObject authentication = message.optJSONObject("authentication");
            boolean valid = content(appId) != null && (authentication == null
                    ? data.optString("editor_token").equals(message.optString("token"))
                    : liveAccessToken.test(authentication.optString("token")));
            location[0] = valid ? appId : null;
            socket.send(valid ? "authenticated" : "unauthenticated");
        });
        socket.on("subscribe", args -> {
            JSONObject message = (JSONObject) args[0];
            String appId = message.optString("locationID");
            if (location[0] == null || !location[0].equals(appId)) {
                socket.send("unauthenticated");
                return;
            }
            String map = message.optString("mapID", null);
            String mac = message.optString("tagMac", null);
            if (map == null && mac == null) {
                return;
            }
            socket.joinRoom(map != null ? mapRoom(appId, map) : tagRoom(appId, mac));
            socket.send("assets", tags(appId, map, mac));
        });
    }

    /** A copy of the location's tags on the map, or the tag with the MAC. */
    private JSONArray tags(String appId, String map, String mac) {
        synchronized (lock) {
            JSONArray out = new JSONArray();
            JSONObject content = content(appId);
            JSONArray tags = content == null ? new JSONArray() : content.optJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                if (map != null ? map.equals(mapOf(tag)) : tag.optString("mac").equalsIgnoreCase(mac)) {
                    out.put(copy(tag));
                }
            }
            return out;
        }
    }

    /** Tells the subscribers of the tag and of its map where it is now, and its old map that it left. */
    void moved(String appId, JSONObject tag, String oldMap) throws JSONException {
        String mac = tag.getString("mac");
        String map = mapOf(tag);
        locations.broadcast(new String[] {tagRoom(appId, mac), mapRoom(appId, map)}, "asset_update", new Object[] {copy(tag)});
        if (!map.equals(oldMap)) {
            locations.broadcast(mapRoom(appId, oldMap), "asset_delete", new JSONObject().put("mac", mac));
        }
    }

    private JSONObject content(String appId) {
        JSONObject all = data.optJSONObject("content");
        return all == null ? null : all.optJSONObject(appId);
    }

    static String mapOf(JSONObject tag) {
        JSONObject calculations = tag.optJSONObject("calculations");
        JSONObject def = calculations == null ? null : calculations.optJSONObject("default");
        JSONObject location = def == null ? null : def.optJSONObject("location");
        return location == null ? "" : location.optString("map_id");
    }

    private static JSONObject copy(JSONObject tag) {
        try {
            return new JSONObject(tag.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mapRoom(String appId, String map) {
        return "map:" + appId + "/" + map;
    }

    private static String tagRoom(String appId, String mac) {
        return "tag:" + appId + "/" + mac.toUpperCase();
    }
}
