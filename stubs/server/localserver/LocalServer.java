package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small local replacement for the location service's server, for tests and the start example.
 * It serves the data in data.json (organizations, locations with their maps, placemarks, pages,
 * events, asset tags and labels, and user accounts) over HTTP on 127.0.0.1 only, using the JDK's
 * com.sun.net.httpserver and org.json. The text {@code {base}} anywhere in data.json stands for this
 * server's base URL (http://127.0.0.1:PORT), and {@code {sso}} its https twin: the same endpoints over
 * TLS on another port, with the self-signed certificate for 127.0.0.1 in localserver.p12 beside
 * data.json (AppAuth sends token requests over https only). PNG images are served from the
 * directory of data.json.
 *
 * <p>Every reply is a JSON object except files and HTML; lists are
 * {@code {"results":[...], "next": <URL of the next page or null>}}, and the listings marked "paged"
 * take {@code page} (0-based) and {@code page_size} (default 20). Endpoints:
 * <pre>
 * GET  /api/organizations/{org}/apps?lat=&amp;lng=     apps nearest first, with distance in metres (paged)
 * GET  /api/locations?domain=&lt;slug&gt;                 {results:[app]}
 * GET  /api/locations/{app}                          one app, organization embedded
 * GET  /api/locations/{app}/maps                     (paged)
 * GET  /api/locations/{app}/maps/{map}/placemarks    (paged)
 * GET  /api/locations/{app}/placemarks?ids=a,b       GET .../placemarks/{id}
 * GET  /api/locations/{app}/pages?ids=a,b            GET .../pages/{id}
 * GET  /api/locations/{app}/events[?placemark=]      (paged)  GET .../events/{id}
 * GET  /api/locations/{app}/search?q=&amp;limit=         Link-JSON results, see {@link Search}
 * GET  /api/locations/{app}/directions?from_…&amp;to_…   {routes:[{steps:[...]}]}, see {@link Directions}
 * GET  /api/locations/{app}/tags/{mac}               one asset tag
 * POST /api/locations/{app}/tags/{mac}/location      {map_id, x, y} with Authorization: Token &lt;editor_token&gt;:
 *                                                    the tag is there now; the tag stream pushes it
 * GET|POST /streams/v1beta1/tracking/websocket/…     the tag stream (socket.io), see {@link TagsServer}
 * GET  /api/locations/{app}/openid-configs           the organization's openid_configs (paged)
 * POST /api/locations/{app}/sharing/users           {full_name}: a location-sharing user with a new key and password
 * PUT|DELETE .../sharing/users/{key}                rename ({full_name}) | delete the user
 * POST|DELETE .../sharing/users/{key}/photo         multipart part "photo" | remove; GET serves it (no credentials)
 * GET  .../sharing/users/{key}/friends              friends with sharing flag and last location {map_id,x,y,timestamp}
 * POST .../sharing/users/{key}/friends              {invite_key}: accepts another user's invite; its sender, now a friend
 * GET|DELETE .../sharing/users/{key}/invites        pending invites | revoke them all
 * POST|DELETE .../sharing/users/{key}/location      {[map_id,x,y] [simulated]}: sharing, the point kept or set | stop
 * POST /api/locations/{app}/campaigns/reset          {location, resets, last_reset}: counts the app's resets
 * POST /accounts/login                               grant_type=password | refresh_token (form body)
 * POST /accounts/logout, GET /accounts/me            with Authorization: Bearer &lt;access token&gt;
 * GET  /oauth/authorize?client_id=&amp;redirect_uri=&amp;response_type=code&amp;state=&amp;nonce=&amp;code_challenge=…
 *                                                    the sign-in page of the OpenID stand-in; POSTed with
 *                                                    email and password it redirects to redirect_uri?code=&amp;state=
 * POST /oauth/token                                  grant_type=authorization_code (code, redirect_uri,
 *                                                    client_id, code_verifier) | refresh_token: tokens and an RS256 id_token
 * GET  /oauth/userinfo                               the user of the bearer token, as /accounts/me
 * GET  /oauth/keys                                   the id_token signing key (JWKS)
 * GET  /accounts/create, /accounts/forgot, /web/info.html (echoes its query)   small HTML pages
 * GET  /files/terms.pdf, /maps/{name}.png, /images/{name}.png
 * </pre>
 * The sharing calls under users/{key} take the user's key and password as HTTP Basic credentials
 * (except GET .../photo): 404 for an unknown key, 401 for wrong credentials. Sharing users live in
 * each location's {@code sharing_users} in data.json; a location without it has sharing off (404).
 */
public final class LocalServer {
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final Pattern PNG_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.png");

    private final HttpServer http;
    private final HttpsServer https;
    private final String ssoBase;
    private final KeyStore tlsKeys;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final File dir;
    private final JSONObject data;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, CampaignResets> campaignResets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] termsPdf = pdf("Terms of Service", "These terms are for testing only.");
    private final Map<String, Photo> photos = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private int photoVersion;
    private TagsServer tags;

    private interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private record Route(Set<String> methods, Pattern path, Handler handler) {
    }

    private record Reply(int status, String type, byte[] body, String location) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, null);
        }
    }

    /** An authorization code: who signed in, for which client and redirect, with the request's nonce and PKCE challenge. */
    private record Grant(JSONObject user, String clientId, String redirectUri, String nonce, String challenge, String method) {
    }

    /** An uploaded sharing-user photo, kept in memory by "{app}/{key}". */
    private record Photo(String type, byte[] bytes) {
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** A login: the user and the current token pair with their expiry times (ms). */
    private static final class Session {
        final JSONObject user;
        String accessToken;
        String refreshToken;
        long accessExpires;
        long refreshExpires;

        Session(JSONObject user) {
            this.user = user;
        }
    }

    /** The campaign resets of one app: how many, and the time of the last (ms). */
    private static final class CampaignResets {
        int count;
        long last;
    }

    private LocalServer(HttpServer http, HttpsServer https, KeyStore tlsKeys, File dataFile) throws IOException, JSONException {
        this.http = http;
        this.https = https;
        this.tlsKeys = tlsKeys;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        this.ssoBase = "https://127.0.0.1:" + https.getAddress().getPort();
        this.dir = dataFile.getAbsoluteFile().getParentFile();
        this.data = new JSONObject(Files.readString(dataFile.toPath()).replace("{base}", base).replace("{sso}", ssoBase));

        String loc = "/api/locations/{app}";
        route("GET", "/api/organizations/{org}/apps", this::apps);
        route("GET", "/api/locations", this::appByDomain);
        route("GET", loc, r -> json(fullApp(app(r.arg(0)))));
        route("GET", loc + "/maps", r -> paged(r, objects(content(r.arg(0)).getJSONArray("maps"))));
        route("GET", loc + "/maps/{map}/placemarks", this::mapPlacemarks);
        route("GET", loc + "/placemarks", r -> byIds(r, "placemarks"));
        route("GET", loc + "/placemarks/{id}", r -> json(one(r.arg(0), "placemarks", r.arg(1))));
        route("GET", loc + "/pages", r -> byIds(r, "pages"));
        route("GET", loc + "/pages/{id}", r -> json(one(r.arg(0), "pages", r.arg(1))));
        route("GET", loc + "/events",
                r -> paged(r, filter(content(r.arg(0)).getJSONArray("events"), "placemark", r.query.get("placemark"))));
        route("GET", loc + "/events/{id}", r -> json(one(r.arg(0), "events", r.arg(1))));
        route("GET", loc + "/search", r -> results(Search.run(content(r.arg(0)), r.query)));
        route("GET", loc + "/directions", this::directions);
        route("GET", loc + "/tags/{mac}", this::tag);
        route("POST", loc + "/tags/{mac}/location", this::moveTag);
        route("GET", loc + "/openid-configs", this::openIdConfigs);
        String users = loc + "/sharing/users";
        route("POST", users, this::createSharingUser);
        route("PUT", users + "/{key}", this::renameSharingUser);
        route("DELETE", users + "/{key}", this::deleteSharingUser);
        route("GET", users + "/{key}/photo", this::sharingPhoto);
        route("POST", users + "/{key}/photo", this::uploadSharingPhoto);
        route("DELETE", users + "/{key}/photo", this::removeSharingPhoto);
        route("GET", users + "/{key}/friends", this::sharingFriends);
        route("POST", users + "/{key}/friends", this::acceptSharingInvite);
        route("GET", users + "/{key}/invites", this::sharingInvites);
        route("DELETE", users + "/{key}/invites", this::revokeSharingInvites);
        route("POST", users + "/{key}/location", this::postSharingLocation);
        route("DELETE", users + "/{key}/location", this::stopSharingLocation);
        route("POST", loc + "/campaigns/reset", this::resetCampaigns);
        route("POST", "/accounts/login", this::login);
        route("GET POST", "/accounts/logout", this::logout);
        route("GET", "/accounts/me", this::me);
        route("GET POST", "/oauth/authorize", this::authorize);
        route("POST", "/oauth/token", this::token);
        // me() answers with the stored account minus its password, so a sub claim appears only if
        // the account has one; OpenID Connect requires sub in every userinfo reply.
        route("GET", "/oauth/userinfo", this::me);
        route("GET", "/oauth/keys", this::keys);
        route("GET", "/accounts/create", r -> html("Create account", "<p>Accounts are listed in data.json.</p>"));
        route("GET", "/accounts/forgot", r -> html("Forgot password", "<p>Passwords are listed in data.json.</p>"));
        route("GET", "/web/info.html", this::info);
        route("GET", "/files/terms.pdf", r -> new Reply(200, "application/pdf", termsPdf));
        route("GET", "/maps/{file}", r -> png(r.arg(0)));
        route("GET", "/images/{file}", r -> png(r.arg(0)));
        http.createContext("/", this::dispatch);
        http.createContext(TagsServer.PATH, this::forwardToTags);
        http.setExecutor(executor);
        https.createContext("/", this::dispatch);
        https.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static LocalServer start(int port, File dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        LocalServer server;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (var in = Files.newInputStream(new File(dataFile.getAbsoluteFile().getParentFile(), "localserver.p12").toPath())) {
                keys.load(in, TLS_PASSWORD);
            }
            https.setHttpsConfigurator(new HttpsConfigurator(tls(keys)));
            server = new LocalServer(http, https, keys, dataFile);
        } catch (JSONException e) {
            http.stop(0);
            https.stop(0);
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            https.stop(0);
            throw e;
        } catch (Exception e) {
            http.stop(0);
            https.stop(0);
            throw new IOException("bad TLS key store: " + e, e);
        }
        http.start();
        https.start();
        return server;
    }

    private static final char[] TLS_PASSWORD = "localserver".toCharArray();

    /** A TLS context (the JDK's, whatever other providers are installed) that serves with the key store's key and trusts its certificate. */
    private static SSLContext tls(KeyStore keys) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, TLS_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Sockets for clients of the https endpoints: they trust this server's certificate. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        return tls(tlsKeys).getSocketFactory();
    }

    /** The https base URL, {@code {sso}} in data.json. */
    public String getSsoBaseUrl() {
        return ssoBase;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        synchronized (this) {
            if (tags != null) {
                tags.stop();
            }
        }
        https.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (default 8080)] [data file (default stubs/server/data.json)]. Serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        LocalServer server = start(port, dataFile);
        System.out.println("LocalServer serving " + dataFile + " at " + server.getBaseUrl() + " and " + server.getSsoBaseUrl());
        Thread.currentThread().join();
    }

    // ---- routing ----

    private void route(String methods, String path, Handler handler) {
        String regex = path.replaceAll("\\{\\w+\\}", "([^/]+)");
        routes.add(new Route(Set.of(methods.split(" ")), Pattern.compile(regex), handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = handle(ex);
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = error(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.location() != null) {
                ex.getResponseHeaders().set("Location", reply.location());
            }
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
    }

    private Reply handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (route.methods().contains(ex.getRequestMethod())) {
                String[] args = new String[m.groupCount()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = m.group(i + 1);
                }
                return route.handler().handle(new Req(ex, args));
            }
        }
        throw pathKnown ? new HttpError(405, "method not allowed") : new HttpError(404, "not found");
    }

    /** One request: path arguments in pattern order, decoded query parameters, form body, bearer token. */
    private static final class Req {
        final HttpExchange ex;
        final String[] args;
        final Map<String, String> query;

        Req(HttpExchange ex, String[] args) {
            this.ex = ex;
            this.args = args;
            this.query = parseForm(ex.getRequestURI().getRawQuery());
        }

        String arg(int i) {
            return args[i];
        }

        double number(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
        }

        Map<String, String> form() throws IOException {
            return parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        JSONObject json() throws IOException, JSONException {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        }

        /** HTTP Basic credentials as {user, password}, or null. */
        String[] basic() {
            String header = ex.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
        }

        String bearer() {
            String header = ex.getRequestHeaders().getFirst("Authorization");
            return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    // ---- data ----

    private JSONObject app(String appId) throws JSONException {
        return require(find(data.getJSONArray("apps"), "id", appId), "unknown location");
    }

    private JSONObject content(String appId) throws JSONException {
        app(appId);
        return data.getJSONObject("content").getJSONObject(appId);
    }

    private JSONObject organization(String orgId) throws JSONException {
        return require(find(data.getJSONArray("organizations"), "id", orgId), "unknown organization");
    }

    /** The app as served: a copy with its organization embedded. */
    private JSONObject servedApp(JSONObject app) throws JSONException {
        JSONObject out = new JSONObject(app.toString());
        out.put("organization", organization(app.getString("organization_id")));
        return out;
    }

    /**
     * One location as opened by the app: also its maps, and its facilities (the first placemark
     * of each facility type, named by its type name).
     */
    private JSONObject fullApp(JSONObject app) throws JSONException {
        JSONObject out = servedApp(app);
        JSONObject content = content(app.getString("id"));
        out.put("maps", content.getJSONArray("maps"));
        JSONArray facilities = new JSONArray();
        Set<String> types = new HashSet<>();
        for (JSONObject placemark : objects(content.getJSONArray("placemarks"))) {
            String type = placemark.optString("type");
            if (!type.equals("generic") && !type.startsWith("label_") && types.add(type)) {
                facilities.put(new JSONObject(placemark.toString()).put("type_category", placemark.optString("type_name")));
            }
        }
        return out.put("facilities", facilities);
    }

    private JSONObject one(String appId, String list, String id) throws JSONException {
        return require(find(content(appId).getJSONArray(list), "id", id), "not found");
    }

    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (JSONObject item : objects(array)) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject require(JSONObject found, String error) {
        if (found == null) {
            throw new HttpError(404, error);
        }
        return found;
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** A JSON object from key, value pairs. */
    static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject out = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                out.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- location endpoints ----

    private Reply apps(Req r) throws JSONException {
        String orgId = organization(r.arg(0)).getString("id");
        double lat = r.number("lat");
        double lng = r.number("lng");
        boolean haveFix = lat != 0 || lng != 0;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject app : objects(data.getJSONArray("apps"))) {
            if (app.optString("organization_id").equals(orgId)) {
                JSONObject served = servedApp(app);
                if (haveFix) {
                    String[] latLng = app.getString("location").split(",");
                    served.put("distance", Math.round(haversine(lat, lng,
                            Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()))));
                }
                out.add(served);
            }
        }
        if (haveFix) {
            out.sort(Comparator.comparingDouble(a -> a.optDouble("distance")));
        }
        return paged(r, out);
    }

    /** Great-circle distance in metres. */
    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Reply appByDomain(Req r) throws JSONException {
        String domain = r.query.get("domain");
        if (domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException("domain is required");
        }
        return results(List.of(fullApp(require(find(data.getJSONArray("apps"), "domain", domain), "unknown location"))));
    }

    private Reply mapPlacemarks(Req r) throws JSONException {
        JSONObject content = content(r.arg(0));
        require(find(content.getJSONArray("maps"), "id", r.arg(1)), "unknown map");
        return paged(r, filter(content.getJSONArray("placemarks"), "map", r.arg(1)));
    }

    /** The items whose {@code key} equals {@code value}; all items when value is null. */
    private static List<JSONObject> filter(JSONArray items, String key, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : objects(items)) {
            if (value == null || item.optString(key).equals(value)) {
                out.add(item);
            }
        }
        return out;
    }

    /** {@code ?ids=a,b,c}: the items with those ids, in the order asked; unknown ids are skipped. */
    private Reply byIds(Req r, String list) throws JSONException {
        String ids = r.query.get("ids");
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("ids is required");
        }
        JSONArray items = content(r.arg(0)).getJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (String id : ids.split(",")) {
            JSONObject item = find(items, "id", id.trim());
            if (item != null) {
                out.add(item);
            }
        }
        return results(out);
    }

    private Reply directions(Req r) throws JSONException {
        try {
            return json(Directions.run(content(r.arg(0)), r.query));
        } catch (java.util.NoSuchElementException e) {
            throw new HttpError(404, e.getMessage());
        }
    }

    /** Moves a tag as the positioning would: its location, time and map change, and its subscribers hear it. */
    private Reply moveTag(Req r) throws Exception {
        if (!("Token " + data.optString("editor_token")).equals(r.ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new HttpError(401, "editor token required");
        }
        JSONObject body = r.json();
        JSONObject moved;
        String oldMap;
        TagsServer stream;
        synchronized (this) {
            JSONObject tag = findTag(r.arg(0), r.arg(1));
            JSONObject map = require(find(content(r.arg(0)).getJSONArray("maps"), "id", body.optString("map_id")), "unknown map");
            if (!body.has("x") || !body.has("y")) {
                throw new IllegalArgumentException("x and y are required");
            }
            JSONObject calculation = tag.getJSONObject("calculations").getJSONObject("default");
            oldMap = TagsServer.mapOf(tag);
            calculation.getJSONObject("location").put("map_id", map.getString("id"))
                    .put("x", body.getDouble("x")).put("y", body.getDouble("y"));
            calculation.put("timestamp", System.currentTimeMillis() / 1000.0);
            tag.put("map", obj("name", map.optString("name"), "group_name", map.optString("group_name")));
            moved = new JSONObject(tag.toString());
            stream = tags;
        }
        // Pushed outside the lock: the stream's own threads take it to read tags.
        if (stream != null) {
            stream.moved(r.arg(0), moved, oldMap);
        }
        return json(moved);
    }

    /**
     * The tag stream's requests, passed on to the tags server (started on first use) and its answer
     * passed back. Long-polling passes; a WebSocket upgrade arrives as a plain GET and is refused.
     */
    private void forwardToTags(HttpExchange ex) throws IOException {
        try (ex) {
            String target;
            synchronized (this) {
                if (tags == null) {
                    tags = new TagsServer(data, this, this::liveAccessToken);
                }
                target = tags.url();
            }
            HttpURLConnection call = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
            call.setRequestMethod(ex.getRequestMethod());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null) {
                call.setRequestProperty("Content-Type", type);
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                call.setDoOutput(true);
                call.getOutputStream().write(body);
            }
            int status = call.getResponseCode();
            InputStream in = status < 400 ? call.getInputStream() : call.getErrorStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            if (call.getContentType() != null) {
                ex.getResponseHeaders().set("Content-Type", call.getContentType());
            }
            ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            ex.getResponseBody().write(reply);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private synchronized boolean liveAccessToken(String token) {
        Session session = byAccess.get(token);
        return session != null && session.accessExpires > System.currentTimeMillis();
    }

    private synchronized Reply tag(Req r) throws JSONException {
        return json(findTag(r.arg(0), r.arg(1)));
    }

    private JSONObject findTag(String appId, String mac) throws JSONException {
        for (JSONObject t : objects(content(appId).getJSONArray("tags"))) {
            if (t.optString("mac").equalsIgnoreCase(mac)) {
                return t;
            }
        }
        throw new HttpError(404, "unknown tag");
    }

    private Reply openIdConfigs(Req r) throws JSONException {
        JSONObject org = organization(app(r.arg(0)).getString("organization_id"));
        JSONArray configs = org.optJSONArray("openid_configs");
        return paged(r, configs == null ? List.of() : objects(configs));
    }

    /** Counts a reset of the app's campaigns; an unknown app is a 404. */
    private synchronized Reply resetCampaigns(Req r) throws JSONException {
        String appId = app(r.arg(0)).getString("id");
        CampaignResets resets = campaignResets.computeIfAbsent(appId, id -> new CampaignResets());
        resets.count++;
        resets.last = System.currentTimeMillis();
        return json(obj("location", appId, "resets", resets.count, "last_reset", resets.last));
    }

    // ---- accounts ----

    private Reply login(Req r) throws IOException, JSONException {
        return login(r.form());
    }

    private synchronized Reply login(Map<String, String> form) throws JSONException {
        Session session = session(form);
        return json(obj("access_token", session.accessToken, "refresh_token", session.refreshToken,
                "expires_in", data.getJSONObject("accounts").getLong("access_token_lifetime")));
    }

    /** A new session for a password or refresh_token grant; 401 invalid_grant where it fails. */
    private Session session(Map<String, String> form) throws JSONException {
        String grant = form.getOrDefault("grant_type", "");
        JSONObject user;
        if (grant.equals("password")) {
            user = account(form.getOrDefault("username", ""), form.get("password"));
        } else if (grant.equals("refresh_token")) {
            Session old = byRefresh.get(form.getOrDefault("refresh_token", ""));
            user = old == null || old.refreshExpires < System.currentTimeMillis() ? null : old.user;
            if (old != null) {
                revoke(old);
            }
        } else {
            throw new HttpError(400, "unsupported_grant_type");
        }
        if (user == null) {
            // A wrong password or a dead refresh token gives 401 here, also through /oauth/token.
            // OAuth 2.0 answers invalid_grant with 400, as the code exchange in token() does.
            throw new HttpError(401, "invalid_grant");
        }
        return newSession(user);
    }

    private Session newSession(JSONObject user) throws JSONException {
        JSONObject accounts = data.getJSONObject("accounts");
        long now = System.currentTimeMillis();
        Session session = new Session(user);
        session.accessToken = token();
        session.refreshToken = token();
        session.accessExpires = now + accounts.getLong("access_token_lifetime") * 1000;
        session.refreshExpires = now + accounts.getLong("refresh_token_lifetime") * 1000;
        byAccess.put(session.accessToken, session);
        byRefresh.put(session.refreshToken, session);
        return session;
    }

    /** The account with this e-mail and password, or null. */
    private JSONObject account(String email, String password) throws JSONException {
        for (JSONObject u : objects(data.getJSONObject("accounts").getJSONArray("users"))) {
            if (u.optString("email").equalsIgnoreCase(email) && u.optString("password").equals(password)) {
                return u;
            }
        }
        return null;
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void revoke(Session session) {
        byAccess.remove(session.accessToken);
        byRefresh.remove(session.refreshToken);
    }

    private synchronized Reply logout(Req r) {
        Session session = byAccess.get(String.valueOf(r.bearer()));
        if (session == null) {
            throw new HttpError(401, "invalid_token");
        }
        revoke(session);
        return json(new JSONObject());
    }

    private synchronized Reply me(Req r) throws JSONException {
        Session session = byAccess.get(String.valueOf(r.bearer()));
        if (session == null || session.accessExpires < System.currentTimeMillis()) {
            // This 401 carries no WWW-Authenticate header, which an OAuth 2.0 bearer-token
            // resource sends with it.
            throw new HttpError(401, "invalid_token");
        }
        JSONObject info = new JSONObject(session.user.toString());
        info.remove("password");
        return json(info);
    }

    // ---- the OpenID sign-in stand-in ----

    private boolean knownClient(String clientId) throws JSONException {
        for (JSONObject org : objects(data.getJSONArray("organizations"))) {
            JSONArray configs = org.optJSONArray("openid_configs");
            for (JSONObject config : configs == null ? List.<JSONObject>of() : objects(configs)) {
                if (clientId.equals(config.optString("mobile_client_id", config.optString("client_id")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * GET shows the sign-in page for the client's request; POSTed back with the user's e-mail and
     * password it redirects to the client's redirect_uri with a one-time code and the state (the page
     * again, 401, after wrong ones). 400 for an unknown client, no redirect_uri or another response_type.
     */
    private synchronized Reply authorize(Req r) throws IOException, JSONException {
        boolean post = r.ex.getRequestMethod().equals("POST");
        Map<String, String> params = post ? r.form() : r.query;
        String clientId = params.getOrDefault("client_id", "");
        String redirect = params.getOrDefault("redirect_uri", "");
        if (!knownClient(clientId) || redirect.isEmpty() || !"code".equals(params.get("response_type"))) {
            // A response_type other than code gives a 400 page here. OAuth 2.0 instead redirects
            // to the redirect_uri with error=unsupported_response_type.
            throw new IllegalArgumentException("unknown client, no redirect_uri or response_type not code");
        }
        JSONObject user = post ? account(params.getOrDefault("email", ""), params.get("password")) : null;
        if (user == null) {
            StringBuilder form = new StringBuilder(post ? "<p>Wrong e-mail or password.</p>" : "").append("<form method=\"post\">");
            for (String name : List.of("client_id", "redirect_uri", "response_type", "scope", "state", "nonce", "code_challenge", "code_challenge_method")) {
                if (params.containsKey(name)) {
                    form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(params.get(name))).append("\">");
                }
            }
            form.append("<p><input name=\"email\" placeholder=\"E-mail\"> <input name=\"password\" type=\"password\" placeholder=\"Password\"></p>")
                    .append("<button type=\"submit\">Sign in</button></form>");
            Reply page = html("Sign in", form.toString());
            return post ? new Reply(401, page.type(), page.body()) : page;
        }
        String code = token();
        codes.put(code, new Grant(user, clientId, redirect, params.get("nonce"), params.get("code_challenge"),
                params.getOrDefault("code_challenge_method", "plain")));
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : "");
        return new Reply(302, "text/plain; charset=utf-8", new byte[0], location);
    }

    /**
     * Exchanges a code (once, for the client and redirect_uri it was issued to, with the PKCE
     * verifier of its challenge) for a session's tokens and an ID token; a refresh_token grant
     * answers the same way (an ID token without nonce); other grants as /accounts/login. 400
     * invalid_grant for a bad exchange.
     */
    private synchronized Reply token(Req r) throws Exception {
        Map<String, String> form = r.form();
        Session session;
        String nonce = null;
        if ("refresh_token".equals(form.get("grant_type"))) {
            session = session(form);
        } else if (!"authorization_code".equals(form.get("grant_type"))) {
            return login(form);
        } else {
            Grant grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.clientId().equals(form.get("client_id")) || !grant.redirectUri().equals(form.get("redirect_uri"))
                    || !pkceMatches(grant, form.get("code_verifier"))) {
                throw new HttpError(400, "invalid_grant");
            }
            session = newSession(grant.user());
            nonce = grant.nonce();
        }
        long lifetime = data.getJSONObject("accounts").getLong("access_token_lifetime");
        long now = System.currentTimeMillis() / 1000;
        JSONObject user = session.user;
        JSONObject claims = obj("iss", ssoBase, "sub", user.getString("email"), "aud", form.get("client_id"), "iat", now, "exp", now + lifetime,
                "email", user.getString("email"), "name", user.optString("name"), "picture", user.optString("image"));
        if (nonce != null) {
            claims.put("nonce", nonce);
        }
        // The reply sets no Cache-Control: no-store header, which OAuth 2.0 requires on token
        // responses.
        return json(obj("access_token", session.accessToken, "token_type", "Bearer", "expires_in", lifetime,
                "refresh_token", session.refreshToken, "id_token", idToken(claims)));
    }

    private static boolean pkceMatches(Grant grant, String verifier) throws Exception {
        if (grant.challenge() == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        String expected = grant.method().equals("S256")
                ? base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))) : verifier;
        return expected.equals(grant.challenge());
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The claims as a JWT signed RS256 with the TLS key, whose public half /oauth/keys serves. */
    private String idToken(JSONObject claims) throws Exception {
        String input = base64Url(obj("alg", "RS256", "typ", "JWT", "kid", "localserver").toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) tlsKeys.getKey("localserver", TLS_PASSWORD));
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + base64Url(signature.sign());
    }

    private Reply keys(Req r) throws Exception {
        RSAPublicKey key = (RSAPublicKey) tlsKeys.getCertificate("localserver").getPublicKey();
        return json(obj("keys", new JSONArray().put(obj("kty", "RSA", "kid", "localserver", "use", "sig", "alg", "RS256",
                "n", base64Url(unsigned(key.getModulus().toByteArray())), "e", base64Url(unsigned(key.getPublicExponent().toByteArray()))))));
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    // ---- location sharing ----

    /** The location's sharing users; 404 where location sharing is off. */
    private JSONArray sharingUsers(String appId) throws JSONException {
        JSONArray users = content(appId).optJSONArray("sharing_users");
        if (users == null) {
            throw new HttpError(404, "location sharing is off");
        }
        return users;
    }

    /** The user {key} of the path, who must have sent their key and password. */
    private JSONObject sharingUser(Req r) throws JSONException {
        JSONObject user = require(find(sharingUsers(r.arg(0)), "key", r.arg(1)), "unknown user");
        String[] basic = r.basic();
        if (basic == null || !basic[0].equals(user.getString("key")) || !basic[1].equals(user.getString("password"))) {
            throw new HttpError(401, "bad credentials");
        }
        return user;
    }

    private static JSONObject servedSharingUser(JSONObject user) {
        return obj("key", user.opt("key"), "full_name", user.opt("full_name"), "photo_url", user.opt("photo_url"));
    }

    /** A friend as served: the user with its sharing flag and last location. */
    private static JSONObject servedFriend(JSONObject user) throws JSONException {
        return servedSharingUser(user).put("sharing", user.optBoolean("sharing")).put("location", user.opt("location"));
    }

    private static String fullName(Req r) throws IOException, JSONException {
        String name = r.json().optString("full_name").trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("full_name is required");
        }
        return name;
    }

    private synchronized Reply createSharingUser(Req r) throws IOException, JSONException {
        JSONArray users = sharingUsers(r.arg(0));
        JSONObject user = obj("key", token(), "password", token(), "full_name", fullName(r), "photo_url", JSONObject.NULL,
                "friends", new JSONArray(), "invites", new JSONArray(), "sharing", false);
        users.put(user);
        return json(servedSharingUser(user).put("password", user.getString("password")));
    }

    private synchronized Reply renameSharingUser(Req r) throws IOException, JSONException {
        JSONObject user = sharingUser(r);
        return json(servedSharingUser(user.put("full_name", fullName(r))));
    }

    /** Deletes the user, its photo, and it from its friends' lists. */
    private synchronized Reply deleteSharingUser(Req r) throws JSONException {
        JSONObject user = sharingUser(r);
        JSONArray users = sharingUsers(r.arg(0));
        for (int i = users.length() - 1; i >= 0; i--) {
            JSONArray friends = users.getJSONObject(i).getJSONArray("friends");
            for (int j = friends.length() - 1; j >= 0; j--) {
                if (friends.getString(j).equals(r.arg(1))) {
                    friends.remove(j);
                }
            }
            if (users.getJSONObject(i) == user) {
                users.remove(i);
            }
        }
        photos.remove(r.arg(0) + "/" + r.arg(1));
        return json(new JSONObject());
    }

    private synchronized Reply sharingPhoto(Req r) throws JSONException {
        require(find(sharingUsers(r.arg(0)), "key", r.arg(1)), "unknown user");
        Photo photo = photos.get(r.arg(0) + "/" + r.arg(1));
        if (photo == null) {
            throw new HttpError(404, "no photo");
        }
        return new Reply(200, photo.type(), photo.bytes());
    }

    /** Keeps the multipart part "photo" and gives the user a new URL for it, so caches see a change. */
    private synchronized Reply uploadSharingPhoto(Req r) throws IOException, JSONException {
        JSONObject user = sharingUser(r);
        photos.put(r.arg(0) + "/" + r.arg(1), formPart(r, "photo"));
        user.put("photo_url", base + r.ex.getRequestURI().getRawPath() + "?v=" + (++photoVersion));
        return json(servedSharingUser(user));
    }

    private synchronized Reply removeSharingPhoto(Req r) throws JSONException {
        JSONObject user = sharingUser(r);
        photos.remove(r.arg(0) + "/" + r.arg(1));
        return json(servedSharingUser(user.put("photo_url", JSONObject.NULL)));
    }

    private synchronized Reply sharingFriends(Req r) throws JSONException {
        JSONArray friendKeys = sharingUser(r).getJSONArray("friends");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject other : objects(sharingUsers(r.arg(0)))) {
            for (int i = 0; i < friendKeys.length(); i++) {
                if (friendKeys.getString(i).equals(other.getString("key"))) {
                    out.add(servedFriend(other));
                }
            }
        }
        return results(out);
    }

    /** The invite's sender and the user become friends and the invite is used up; 404 for an unknown invite. */
    private synchronized Reply acceptSharingInvite(Req r) throws IOException, JSONException {
        JSONObject user = sharingUser(r);
        String invite = r.json().optString("invite_key");
        for (JSONObject sender : objects(sharingUsers(r.arg(0)))) {
            JSONArray invites = sender.getJSONArray("invites");
            for (int i = 0; i < invites.length(); i++) {
                if (invites.getJSONObject(i).getString("key").equals(invite)) {
                    invites.remove(i);
                    sender.getJSONArray("friends").put(user.getString("key"));
                    user.getJSONArray("friends").put(sender.getString("key"));
                    return json(servedFriend(sender));
                }
            }
        }
        throw new HttpError(404, "unknown invite");
    }

    private synchronized Reply sharingInvites(Req r) throws JSONException {
        return results(objects(sharingUser(r).getJSONArray("invites")));
    }

    private synchronized Reply revokeSharingInvites(Req r) throws JSONException {
        sharingUser(r).put("invites", new JSONArray());
        return json(new JSONObject());
    }

    /**
     * The user is sharing. A posted point replaces the last one; without one the last point is
     * kept, and "simulated" places a user without one at the centre of the default map. The kept
     * point gets the current time (seconds).
     */
    private synchronized Reply postSharingLocation(Req r) throws IOException, JSONException {
        JSONObject user = sharingUser(r);
        JSONObject body = r.json();
        JSONArray maps = content(r.arg(0)).getJSONArray("maps");
        JSONObject location = user.optJSONObject("location");
        if (body.has("map_id")) {
            require(find(maps, "id", body.getString("map_id")), "unknown map");
            location = obj("map_id", body.getString("map_id"), "x", body.getDouble("x"), "y", body.getDouble("y"));
        } else if (location == null && body.optBoolean("simulated")) {
            JSONObject map = find(maps, "is_default", "true");
            map = map != null ? map : maps.getJSONObject(0);
            location = obj("map_id", map.getString("id"), "x", map.getDouble("width") / 2, "y", map.getDouble("height") / 2);
        }
        if (location != null) {
            user.put("location", location.put("timestamp", System.currentTimeMillis() / 1000));
        }
        user.put("sharing", true);
        return json(new JSONObject());
    }

    private synchronized Reply stopSharingLocation(Req r) throws JSONException {
        sharingUser(r).put("sharing", false);
        return json(new JSONObject());
    }

    /** The first part named {@code name} of a multipart/form-data body. */
    private static Photo formPart(Req r, String name) throws IOException {
        String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            throw new IllegalArgumentException("multipart/form-data expected");
        }
        // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
        String body = new String(r.ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                Matcher partType = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(part.substring(0, headersEnd));
                byte[] bytes = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                return new Photo(partType.find() ? partType.group(1) : "application/octet-stream", bytes);
            }
        }
        throw new IllegalArgumentException("no " + name + " part");
    }

    // ---- replies ----

    private static Reply json(JSONObject body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String error) {
        byte[] body = obj("error", error).toString().getBytes(StandardCharsets.UTF_8);
        return new Reply(status, "application/json; charset=utf-8", body);
    }

    private static Reply results(List<JSONObject> items) {
        return json(obj("results", new JSONArray(items), "next", JSONObject.NULL));
    }

    /** One page of a listing; {@code next} is the same URL with page + 1, or null on the last page. */
    private Reply paged(Req r, List<JSONObject> items) {
        int page = (int) r.number("page");
        int size = r.query.containsKey("page_size") ? (int) r.number("page_size") : DEFAULT_PAGE_SIZE;
        if (page < 0 || size < 1) {
            throw new IllegalArgumentException("bad page or page_size");
        }
        int from = (int) Math.min((long) page * size, items.size());
        int to = Math.min(from + size, items.size());
        Object next = JSONObject.NULL;
        if (to < items.size()) {
            Map<String, String> query = new LinkedHashMap<>(r.query);
            query.put("page", String.valueOf(page + 1));
            StringBuilder url = new StringBuilder(base).append(r.ex.getRequestURI().getRawPath());
            char sep = '?';
            for (Map.Entry<String, String> e : query.entrySet()) {
                url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                sep = '&';
            }
            next = url.toString();
        }
        return json(obj("results", new JSONArray(items.subList(from, to)), "next", next));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Reply info(Req r) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            list.append("<li>").append(escape(e.getKey())).append(" = ").append(escape(e.getValue())).append("</li>");
        }
        return html("Info", list.append("</ul>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply png(String name) throws IOException {
        File file = new File(dir, name);
        if (!PNG_NAME.matcher(name).matches() || !file.isFile()) {
            throw new HttpError(404, "not found");
        }
        return new Reply(200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /** A one-page PDF showing the given lines, built by hand with a correct cross-reference table. */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 72 720 Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -24 Td");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
