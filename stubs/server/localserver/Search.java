package localserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search endpoint of {@link LocalServer} over one location's content.
 *
 * <p>Query syntax (what the app sends): terms joined by {@code AND} / {@code OR} (OR binds tighter,
 * so the app's {@code q AND kind:page OR kind:event} means q AND (page OR event); terms side by side
 * are ANDed), {@code NOT}, parentheses. Field terms are {@code field:value} or {@code field=value}:
 * {@code kind} (page, event, placemark, assetbeacon, beacontag), {@code type} (placemark type),
 * {@code tag_ids:(id ...)}, {@code is_map_published}, {@code is_facility}, {@code is_control_tag}.
 * Any other word is free text, matched case-insensitively against name, description and type_name.
 */
final class Search {

    /** One searchable thing: its kind, the fields a query can test, and the Link-JSON it becomes. */
    private static final class Item {
        final String kind;
        final JSONObject link;
        String text = "";
        String type;
        boolean published;
        boolean facility;
        boolean control;
        Set<String> labelIds = Set.of();
        String map;
        double x;
        double y;

        Item(String kind, JSONObject link) {
            this.kind = kind;
            this.link = link;
        }
    }

    private Search() {
    }

    /**
     * Runs the search for the query parameters {@code q} (required), {@code limit},
     * {@code is_map_published=true} (placemarks must be published) and {@code map}, {@code x},
     * {@code y} (rank things on that map by distance from x,y; everything else follows).
     */
    static List<JSONObject> run(JSONObject content, Map<String, String> params) throws JSONException {
        String q = params.get("q");
        if (q == null || q.isBlank()) {
            throw new IllegalArgumentException("q is required");
        }
        Predicate<Item> query = new Parser(tokenize(q)).parse();
        boolean publishedOnly = "true".equals(params.get("is_map_published"));
        List<Item> found = new ArrayList<>();
        for (Item item : items(content)) {
            if (query.test(item) && !(publishedOnly && item.kind.equals("placemark") && !item.published)) {
                found.add(item);
            }
        }
        String map = params.get("map");
        if (map != null && params.containsKey("x") && params.containsKey("y")) {
            double x = Double.parseDouble(params.get("x"));
            double y = Double.parseDouble(params.get("y"));
            found.sort(Comparator.comparingDouble(
                    it -> map.equals(it.map) ? Math.hypot(it.x - x, it.y - y) : Double.POSITIVE_INFINITY));
        }
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : found.size();
        if (limit < 0) {
            throw new IllegalArgumentException("bad limit");
        }
        List<JSONObject> out = new ArrayList<>();
        for (Item item : found.subList(0, Math.min(limit, found.size()))) {
            out.add(item.link);
        }
        return out;
    }

    /** Everything searchable in one location, in data order: placemarks, pages, events, tags, labels. */
    private static List<Item> items(JSONObject content) throws JSONException {
        List<Item> out = new ArrayList<>();
        JSONArray maps = content.getJSONArray("maps");
        for (JSONObject p : LocalServer.objects(content.getJSONArray("placemarks"))) {
            String type = p.optString("type");
            JSONObject map = LocalServer.find(maps, "id", p.getString("map"));
            String mapInfo = map == null ? "" : map.optString("group_name") + " - " + map.optString("name");
            Item it = new Item("placemark", LocalServer.obj("kind", "PLACEMARK", "id", p.getString("id"),
                    "type", type, "type_name", p.optString("type_name"), "name", p.optString("name"),
                    "map_id", p.getString("map"), "map_info", mapInfo,
                    "is_facility", !type.equals("generic") && !type.startsWith("label_")));
            it.text = text(p.optString("name"), p.optString("description"), p.optString("type_name"));
            it.type = type;
            it.published = p.optBoolean("is_map_published");
            it.facility = it.link.getBoolean("is_facility");
            it.map = p.getString("map");
            it.x = p.optDouble("x");
            it.y = p.optDouble("y");
            out.add(it);
        }
        for (JSONObject p : LocalServer.objects(content.getJSONArray("pages"))) {
            Item it = new Item("page", LocalServer.obj("kind", "PAGE", "id", p.getString("id"),
                    "type", p.optString("type"), "name", p.optString("name"),
                    "description", p.optString("description"),
                    "image", p.has("image") ? p.optString("image") : p.optString("image_url"),
                    "url", p.opt("url"), "mode", p.opt("mode"), "requires_login", p.opt("requires_login")));
            it.text = text(p.optString("name"), p.optString("description"));
            out.add(it);
        }
        for (JSONObject e : LocalServer.objects(content.getJSONArray("events"))) {
            Item it = new Item("event", LocalServer.obj("kind", "EVENT", "id", e.getString("id"),
                    "name", e.optString("name"), "dtstart", withoutZ(e.optString("dtstart")),
                    "dtend", withoutZ(e.optString("dtend")), "allday", e.optBoolean("allday")));
            it.text = text(e.optString("name"), e.optString("description"));
            out.add(it);
        }
        for (JSONObject t : LocalServer.objects(content.getJSONArray("tags"))) {
            JSONObject editor = t.optJSONObject("editor_data");
            editor = editor == null ? new JSONObject() : editor;
            Item it = new Item("assetbeacon", LocalServer.obj("kind", "ASSETBEACON", "id", t.getString("mac"),
                    "mac", t.getString("mac"), "name", editor.optString("name"), "title", editor.optString("name")));
            it.text = text(editor.optString("name"));
            it.control = !Double.isNaN(editor.optDouble("control_x")) || !Double.isNaN(editor.optDouble("control_y"));
            Set<String> labelIds = new HashSet<>();
            JSONArray labels = editor.optJSONArray("tags");
            for (JSONObject label : labels == null ? List.<JSONObject>of() : LocalServer.objects(labels)) {
                labelIds.add(label.optString("id"));
            }
            it.labelIds = labelIds;
            JSONObject calc = t.optJSONObject("calculations");
            JSONObject def = calc == null ? null : calc.optJSONObject("default");
            JSONObject location = def == null ? null : def.optJSONObject("location");
            if (location != null) {
                it.map = location.optString("map_id");
                it.x = location.optDouble("x");
                it.y = location.optDouble("y");
            }
            out.add(it);
        }
        for (JSONObject l : LocalServer.objects(content.getJSONArray("labels"))) {
            Item it = new Item("beacontag", LocalServer.obj("kind", "BEACONTAG", "id", l.getString("id"),
                    "name", l.optString("name"), "title", l.optString("name")));
            it.text = text(l.optString("name"));
            out.add(it);
        }
        return out;
    }

    private static String text(String... fields) {
        return String.join("\n", fields).toLowerCase();
    }

    /** Link-JSON dates are read as local time and must not end in Z. */
    private static String withoutZ(String date) {
        return date.endsWith("Z") ? date.substring(0, date.length() - 1) : date;
    }

    /** Splits a query into "(", ")", and words; {@code field:(a b)} stays one word. */
    private static List<String> tokenize(String q) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                out.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < q.length() && !Character.isWhitespace(q.charAt(i)) && q.charAt(i) != '(' && q.charAt(i) != ')') {
                    i++;
                }
                String word = q.substring(start, i);
                if ((word.endsWith(":") || word.endsWith("=")) && i < q.length() && q.charAt(i) == '(') {
                    int close = q.indexOf(')', i);
                    if (close < 0) {
                        throw new IllegalArgumentException("unclosed ( in query");
                    }
                    word += q.substring(i, close + 1);
                    i = close + 1;
                }
                out.add(word);
            }
        }
        return out;
    }

    /** and := or ([AND] or)* ; or := unary (OR unary)* ; unary := NOT unary | ( and ) | term */
    private static final class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        Predicate<Item> parse() {
            Predicate<Item> p = and();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos) + " in query");
            }
            return p;
        }

        private Predicate<Item> and() {
            Predicate<Item> p = or();
            while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
                accept("AND");
                p = p.and(or());
            }
            return p;
        }

        private Predicate<Item> or() {
            Predicate<Item> p = unary();
            while (accept("OR")) {
                p = p.or(unary());
            }
            return p;
        }

        private Predicate<Item> unary() {
            if (accept("NOT")) {
                return unary().negate();
            }
            if (accept("(")) {
                Predicate<Item> p = and();
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing ) in query");
                }
                return p;
            }
            String token = pos < tokens.size() ? tokens.get(pos++) : null;
            if (token == null || List.of("AND", "OR", ")").contains(token)) {
                throw new IllegalArgumentException("term expected in query");
            }
            return term(token);
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }
    }

    private static Predicate<Item> term(String token) {
        int sep = -1;
        for (int i = 0; i < token.length() && sep < 0; i++) {
            sep = token.charAt(i) == ':' || token.charAt(i) == '=' ? i : -1;
        }
        String field = sep > 0 ? token.substring(0, sep).toLowerCase() : "";
        String value = sep > 0 ? token.substring(sep + 1) : "";
        boolean flag = Boolean.parseBoolean(value);
        switch (field) {
            case "kind":
                return it -> it.kind.equalsIgnoreCase(value);
            case "type":
                return it -> it.kind.equals("placemark") && value.equalsIgnoreCase(it.type);
            case "tag_ids":
                Set<String> ids = new HashSet<>(Arrays.asList(value.replaceAll("^\\(|\\)$", "").trim().split("[\\s,]+")));
                return it -> it.kind.equals("assetbeacon") && !Collections.disjoint(ids, it.labelIds);
            case "is_map_published":
                return it -> it.kind.equals("placemark") && it.published == flag;
            case "is_facility":
                return it -> it.kind.equals("placemark") && it.facility == flag;
            case "is_control_tag":
                return it -> it.kind.equals("assetbeacon") && it.control == flag;
            default:
                String word = token.toLowerCase();
                return it -> it.text.contains(word);
        }
    }
}
