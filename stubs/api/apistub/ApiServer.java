// Stand-in for the app's web API, which can't be had here: a loopback HTTP server that answers
// every request the app makes from the catalogue in stubs/api/catalogue.json.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final Path DIR = Path.of("stubs/api");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    /** What request.php and subscribe.php received, one line per request. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final JSONObject catalogue;

    private ApiServer(HttpServer http, JSONObject catalogue) {
        this.http = http;
        this.catalogue = catalogue;
    }

    public static ApiServer start(int port) throws IOException {
        JSONObject catalogue;
        try {
            catalogue = new JSONObject(Files.readString(DIR.resolve("catalogue.json")));
        } catch (JSONException e) {
            throw new IOException("bad catalogue.json", e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, catalogue);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.substring(5).matches("[\\w-]+\\.png")
                    && Files.isRegularFile(DIR.resolve(path.substring(5)))) {
                send(ex, 200, "image/png", Files.readAllBytes(DIR.resolve(path.substring(5))));
                return;
            }
            switch (path) {
                case "/api/home.php": {
                    JSONObject o = new JSONObject();
                    for (String flag : new String[] {"incinema", "latest", "suggests"}) {
                        o.put(flag, briefs(filter("films", f -> has(f, "flags", flag)), base));
                    }
                    o.put("serie", briefs(catalogue.getJSONArray("series"), base));
                    o.put("azione", briefs(inCategory("Azione"), base));
                    o.put("fantascienza", briefs(inCategory("Fantascienza"), base));
                    o.put("Animazione", briefs(inCategory("Animazione"), base));
                    json(ex, o);
                    break;
                }
                case "/api/categories.php": {
                    String wanted = q.getOrDefault("categorie", "ALL");
                    if (!wanted.equals("ALL")) {
                        json(ex, new JSONObject().put("search", briefs(inCategory(wanted), base)));
                        break;
                    }
                    JSONArray list = new JSONArray();
                    JSONArray all = catalogue.getJSONArray("categories");
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject c = all.getJSONObject(i);
                        list.put(new JSONObject().put("title", c.getString("title"))
                                .put("description", c.getString("description"))
                                .put("image", base + "img/" + c.getString("image")));
                    }
                    json(ex, new JSONObject().put("categories", list));
                    break;
                }
                case "/api/search.php": {
                    String key = q.getOrDefault("search", "").toLowerCase();
                    JSONArray found = filter("films", f -> f.optString("title").toLowerCase().contains(key));
                    int page = Math.max(1, number(q.get("page")));
                    JSONArray pageItems = new JSONArray();
                    for (int i = (page - 1) * 10; i < Math.min(page * 10, found.length()); i++) {
                        pageItems.put(found.get(i));
                    }
                    json(ex, new JSONObject().put("search", briefs(pageItems, base)));
                    break;
                }
                case "/api/serie.php":
                    json(ex, new JSONObject().put("series", briefs(catalogue.getJSONArray("series"), base)));
                    break;
                case "/api/episodes.php": {
                    JSONObject s = find("series", number(q.get("sid")));
                    JSONArray episodes = new JSONArray();
                    if (s != null) {
                        JSONArray all = s.getJSONArray("episodes");
                        for (int i = 0; i < all.length(); i++) {
                            JSONObject e = all.getJSONObject(i);
                            episodes.put(new JSONObject().put("id", e.getInt("id")).put("title", e.getString("title")));
                        }
                    }
                    json(ex, new JSONObject().put("serie", details(s, base)).put("episodes", episodes)
                            .put("comments", comments(s)));
                    break;
                }
                case "/api/movie.php": {
                    JSONObject f = find("films", number(q.get("movie_id")));
                    json(ex, new JSONObject().put("search", details(f, base)).put("comments", comments(f)));
                    break;
                }
                case "/api/comments.php": {
                    JSONObject item = q.containsKey("mid") ? find("films", number(q.get("mid")))
                            : find("series", number(q.get("sid")));
                    if (item == null) {
                        send(ex, 200, TEXT, bytes("not found"));
                        break;
                    }
                    if (!item.has("comments")) item.put("comments", new JSONArray());
                    item.getJSONArray("comments").put(new JSONObject().put("data", LocalDate.now().toString())
                            .put("comment", q.getOrDefault("c", "")).put("user", q.getOrDefault("u", "")));
                    send(ex, 200, TEXT, bytes("added"));
                    break;
                }
                case "/api/request.php":
                    store("request user=" + q.get("user") + " request=" + q.get("request"));
                    send(ex, 200, TEXT, bytes("OK"));
                    break;
                case "/api/subscribe.php":
                    store("subscribe em=" + q.get("em") + " MODEL=" + q.get("MODEL") + " OS=" + q.get("OS"));
                    send(ex, 200, TEXT, bytes("subscribed"));
                    break;
                case "/api/direct.php": {
                    boolean episode = q.containsKey("ep");
                    int id = number(q.get(episode ? "ep" : "ID"));
                    if (id < 0) {
                        send(ex, 404, TEXT, bytes("not found"));
                        break;
                    }
                    String video = base + "video/" + (episode ? "episode-" : "film-") + id + ".mp4";
                    send(ex, 200, "text/html; charset=utf-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<title>Player</title></head><body><video controls autoplay src=\"" + video
                            + "\"></video></body></html>"));
                    break;
                }
                default:
                    send(ex, 404, TEXT, bytes("not found"));
            }
        } catch (JSONException e) {
            send(ex, 500, TEXT, bytes("catalogue error: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void store(String line) {
        received.add(line);
        System.out.println(line);
    }

    private JSONArray filter(String kind, Predicate<JSONObject> test) throws JSONException {
        JSONArray all = catalogue.getJSONArray(kind), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (test.test(all.getJSONObject(i))) out.put(all.getJSONObject(i));
        }
        return out;
    }

    private JSONArray inCategory(String title) throws JSONException {
        return filter("films", f -> has(f, "categories", title));
    }

    private JSONObject find(String kind, int id) throws JSONException {
        JSONArray found = filter(kind, item -> item.optInt("id", -1) == id);
        return found.length() > 0 ? found.getJSONObject(0) : null;
    }

    private static boolean has(JSONObject item, String listName, String value) {
        JSONArray list = item.optJSONArray(listName);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /** Each item as a row, a grid or the search results list it: id, title and image. */
    private static JSONArray briefs(JSONArray items, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            out.put(new JSONObject().put("id", it.getInt("id")).put("title", it.getString("title"))
                    .put("image", base + "img/" + it.getString("image")));
        }
        return out;
    }

    /** The details of a film or series in a one-item array, empty when it is unknown. */
    private static JSONArray details(JSONObject it, String base) throws JSONException {
        JSONArray out = new JSONArray();
        if (it == null) return out;
        JSONArray cats = it.optJSONArray("categories");
        StringBuilder category = new StringBuilder();
        for (int i = 0; cats != null && i < cats.length(); i++) {
            category.append(i > 0 ? ", " : "").append(cats.getString(i));
        }
        return out.put(new JSONObject().put("title", it.getString("title"))
                .put("description", it.getString("description")).put("views", it.getInt("views"))
                .put("data", it.getString("data")).put("image", base + "img/" + it.getString("image"))
                .put("category", category.toString()));
    }

    private static JSONArray comments(JSONObject it) {
        JSONArray list = it == null ? null : it.optJSONArray("comments");
        return list != null ? list : new JSONArray();
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, JSON, bytes(o.toString()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
