package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The directions endpoint of {@link LocalServer}: shortest walks over a location's {@code paths}.
 *
 * <p>{@code paths} in data.json: {@code meters_per_unit} (map units to metres), {@code ways}
 * (polylines on one map, walkable both ways between consecutive points) and {@code links} (stairs
 * or elevators joining a point on one map to a point on another, with a cost in metres). A route's
 * ends join the nearest way point on their map in a straight line.
 *
 * <p>Parameters: the source {@code from_placemark=id} or {@code from_map, from_x, from_y}, the
 * destination {@code to_placemark} or {@code to_map, to_x, to_y}, and {@code transport}
 * ({@code walking}, or {@code accessible}: no stairs). Reply: {@code {routes: [{distance, steps:
 * [{map, points: [[x, y]...], instruction, distance, heading}]}]}}, one route; a step per stretch on
 * one map and per change of floor; distances in metres, heading in degrees clockwise from the
 * map's up (null when there's no direction). Unknown placemarks or maps, and no way between the
 * ends, throw NoSuchElementException (404).
 */
final class Directions {

    /** A point of the walkable graph; the key is "map x y". */
    private record Node(String map, double x, double y) {
        String key() {
            return map + " " + x + " " + y;
        }
    }

    private record Edge(Node to, double cost, String kind) {
    }

    private Directions() {
    }

    static JSONObject run(JSONObject content, Map<String, String> q) throws JSONException {
        JSONObject paths = content.optJSONObject("paths");
        if (paths == null) {
            throw new NoSuchElementException("no paths in this location");
        }
        double mpu = paths.optDouble("meters_per_unit", 0.1);
        boolean accessible = "accessible".equals(q.get("transport"));
        Map<String, List<Edge>> graph = new HashMap<>();
        for (JSONObject way : LocalServer.objects(paths.getJSONArray("ways"))) {
            JSONArray points = way.getJSONArray("points");
            for (int i = 1; i < points.length(); i++) {
                Node a = node(way.getString("map"), points.getJSONArray(i - 1));
                Node b = node(way.getString("map"), points.getJSONArray(i));
                join(graph, a, b, Math.hypot(a.x - b.x, a.y - b.y) * mpu, "walk");
            }
        }
        for (JSONObject link : LocalServer.objects(paths.getJSONArray("links"))) {
            if (!(accessible && link.getString("kind").equals("stairs"))) {
                join(graph, node(link.getJSONArray("a")), node(link.getJSONArray("b")), link.getDouble("cost"), link.getString("kind"));
            }
        }
        String[] endName = new String[1];
        Node start = end(content, q, "from", null);
        Node end = end(content, q, "to", endName);
        Node first = attach(graph, start, mpu, false);
        Node last = attach(graph, end, mpu, true);
        if (first == null || last == null) {
            throw new NoSuchElementException("no paths on that map");
        }

        // Dijkstra from the start to the end.
        Map<String, Double> dist = new HashMap<>();
        Map<String, Edge> via = new HashMap<>();
        Map<String, Node> from = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((double) a[1], (double) b[1]));
        dist.put(start.key(), 0.0);
        queue.add(new Object[]{start, 0.0});
        while (!queue.isEmpty()) {
            Object[] top = queue.poll();
            Node n = (Node) top[0];
            if ((double) top[1] > dist.get(n.key()) || n.key().equals(end.key())) {
                continue;
            }
            for (Edge e : graph.getOrDefault(n.key(), List.of())) {
                double d = (double) top[1] + e.cost;
                if (d < dist.getOrDefault(e.to.key(), Double.MAX_VALUE)) {
                    dist.put(e.to.key(), d);
                    via.put(e.to.key(), e);
                    from.put(e.to.key(), n);
                    queue.add(new Object[]{e.to, d});
                }
            }
        }
        if (!dist.containsKey(end.key())) {
            throw new NoSuchElementException("no route between these places");
        }
        List<Edge> route = new ArrayList<>();
        for (Node n = end; !n.key().equals(start.key()); n = from.get(n.key())) {
            route.add(0, via.get(n.key()));
        }
        return LocalServer.obj("routes", new JSONArray().put(LocalServer.obj(
                "distance", round(dist.get(end.key())), "steps", steps(content, start, route, endName[0], mpu))));
    }

    /** A step per stretch on one map and one per link (on the map it leads to). */
    private static JSONArray steps(JSONObject content, Node start, List<Edge> route, String endName, double mpu) throws JSONException {
        JSONArray steps = new JSONArray();
        List<Node> run = new ArrayList<>(List.of(start));
        for (int i = 0; i <= route.size(); i++) {
            Edge e = i < route.size() ? route.get(i) : null;
            if (e != null && e.kind.equals("walk")) {
                run.add(e.to);
                continue;
            }
            double length = 0;
            for (int j = 1; j < run.size(); j++) {
                length += Math.hypot(run.get(j).x - run.get(j - 1).x, run.get(j).y - run.get(j - 1).y) * mpu;
            }
            if (length > 0 || (e == null && steps.length() == 0)) {
                String to = e == null ? endName : "the " + e.kind;
                String text = length > 0 ? "Walk " + Math.round(length) + " m to " + to : "You are at " + to;
                steps.put(step(run, text, length));
            }
            if (e != null) {
                String mapName = LocalServer.find(content.getJSONArray("maps"), "id", e.to.map).optString("name");
                run = new ArrayList<>(List.of(e.to));
                JSONObject change = step(run, "Take the " + e.kind + " to " + mapName, e.cost);
                // A floor change faces the way the next stretch starts.
                if (i + 1 < route.size() && route.get(i + 1).kind.equals("walk")) {
                    change.put("heading", heading(e.to, route.get(i + 1).to));
                }
                steps.put(change);
            }
        }
        return steps;
    }

    private static JSONObject step(List<Node> run, String instruction, double distance) throws JSONException {
        JSONArray points = new JSONArray();
        Object heading = JSONObject.NULL;
        for (int i = 0; i < run.size(); i++) {
            points.put(new JSONArray().put(run.get(i).x).put(run.get(i).y));
            if (i > 0 && heading == JSONObject.NULL && (run.get(i).x != run.get(0).x || run.get(i).y != run.get(0).y)) {
                heading = heading(run.get(0), run.get(i));
            }
        }
        return LocalServer.obj("map", run.get(0).map, "points", points, "instruction", instruction,
                "distance", round(distance), "heading", heading);
    }

    /** Degrees clockwise from up (map y grows downwards). */
    private static double heading(Node a, Node b) {
        return round((Math.toDegrees(Math.atan2(b.x - a.x, a.y - b.y)) + 360) % 360);
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static Node node(String map, JSONArray xy) throws JSONException {
        return new Node(map, xy.getDouble(0), xy.getDouble(1));
    }

    private static Node node(JSONArray mapXY) throws JSONException {
        return new Node(mapXY.getString(0), mapXY.getDouble(1), mapXY.getDouble(2));
    }

    private static void join(Map<String, List<Edge>> graph, Node a, Node b, double cost, String kind) {
        graph.computeIfAbsent(a.key(), k -> new ArrayList<>()).add(new Edge(b, cost, kind));
        graph.computeIfAbsent(b.key(), k -> new ArrayList<>()).add(new Edge(a, cost, kind));
    }

    /** Joins an end to the nearest way point of its map (towards it for the route's end). */
    private static Node attach(Map<String, List<Edge>> graph, Node end, double mpu, boolean inbound) {
        Node best = null;
        for (List<Edge> edges : graph.values()) {
            for (Edge e : edges) {
                if (e.to.map.equals(end.map) && !e.to.equals(end)
                        && (best == null || Math.hypot(e.to.x - end.x, e.to.y - end.y) < Math.hypot(best.x - end.x, best.y - end.y))) {
                    best = e.to;
                }
            }
        }
        if (graph.containsKey(end.key())) {
            return end;
        }
        if (best != null) {
            double cost = Math.hypot(best.x - end.x, best.y - end.y) * mpu;
            if (inbound) {
                graph.computeIfAbsent(best.key(), k -> new ArrayList<>()).add(new Edge(end, cost, "walk"));
            } else {
                graph.computeIfAbsent(end.key(), k -> new ArrayList<>()).add(new Edge(best, cost, "walk"));
            }
        }
        return best;
    }

    /** The source or destination: a placemark ({prefix}_placemark) or a map point. */
    private static Node end(JSONObject content, Map<String, String> q, String prefix, String[] name) throws JSONException {
        String id = q.get(prefix + "_placemark");
        if (id != null) {
            JSONObject placemark = LocalServer.find(content.getJSONArray("placemarks"), "id", id);
            if (placemark == null) {
                throw new NoSuchElementException("unknown placemark " + id);
            }
            if (name != null) {
                name[0] = placemark.optString("name");
            }
            return new Node(placemark.getString("map"), placemark.getDouble("x"), placemark.getDouble("y"));
        }
        String map = q.get(prefix + "_map");
        if (map == null || !q.containsKey(prefix + "_x") || !q.containsKey(prefix + "_y")) {
            throw new IllegalArgumentException(prefix + "_placemark or " + prefix + "_map, _x and _y are required");
        }
        if (LocalServer.find(content.getJSONArray("maps"), "id", map) == null) {
            throw new NoSuchElementException("unknown map " + map);
        }
        if (name != null) {
            name[0] = "your destination";
        }
        return new Node(map, Double.parseDouble(q.get(prefix + "_x")), Double.parseDouble(q.get(prefix + "_y")));
    }
}
