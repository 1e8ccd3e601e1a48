package stubs.bratavan;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the BrataVan web site and REST API on loopback, answered from the data files beside this class.
 * Routes (GET or HEAD): the site's pages (see site), /api/plugin/configuration, /api/{major.minor}/nodes/{id} and
 * /api/{major.minor}/features/{id} (what a URI import reads), /api/workflows [skip, limit],
 * /api/workflows/{id}, /api/versions [arch, os], /api/products [skip, limit], /api/products/{id} [knimeVersion],
 * /api/search [query, knimeVersion, limit, kind*], /api/categories [knimeVersion, skip, limit],
 * /api/categories/{id} [knimeVersion], /api/nodes [knimeVersion, skip, limit], /api/nodes/{id} [knimeVersion],
 * /api/nodes/{id}/image (PNG or SVG by Accept; knimeVersion, executionState, addNodeName, width, height,
 * canvasWidth, canvasHeight, backgroundColor). An {id} is one URL-encoded path segment. Lists answer
 * {"total":n,...,"items":[...]}; unknown ids give 404, bad parameters 400. A request with an Authorization header
 * that does not match users.properties gets 401; one without it is served. Start: BrataVanServer [port].
 */
public final class BrataVanServer {

    /** The id keys of the answers, as the client's mappers read them; the data files call them id and replacedBy. */
    private static final String ID = "nodePitId";
    private static final String FEATURE_ID = "featureNodePitId";
    private static final String REPLACED_BY_ID = "replacedByNodePitId";

    private static final String SITE = "https://bratavan.com";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Search kinds with data, in answer order, and the resource holding them. */
    private static final String[][] KINDS = {{"node", "nodes"}, {"category", "categories"},
        {"workflow", "workflows"}, {"product", "products"}};

    private static final List<String> ALL_KINDS =
        List.of("node", "iu", "category", "workflow", "server", "port", "user", "product");

    private static final Map<String, String> COLORS = Map.of("white", "#ffffff", "black", "#000000", "red",
        "#ff0000", "green", "#008000", "blue", "#0000ff", "yellow", "#ffff00", "gray", "#808080");

    private static final Map<String, String> TYPE_COLORS = Map.of("Source", "#f2a33a", "Manipulator", "#ffd83d",
        "Sink", "#d9534f", "Learner", "#5cb85c", "Predictor", "#1e7cc1", "Visualizer", "#3a87ad");

    private static final List<String> LIGHTS = List.of("red", "yellow", "green");

    private static final String[] LIGHT_COLORS = {"#e53935", "#fdd835", "#43a047"};

    private final HttpServer server;

    private final Properties users = new Properties();

    private final Map<String, JsonArray> data = new HashMap<>();

    public BrataVanServer(int port) throws IOException {
        users.load(new InputStreamReader(BrataVanServer.class.getResourceAsStream("users.properties"), UTF_8));
        for (String name : List.of("products", "categories", "nodes", "workflows", "versions")) {
            data.put(name, JsonParser.parseString(new String(data(name + ".json"), UTF_8)).getAsJsonArray());
        }
        // A workflow's name is its file name without extension, dashes read as spaces.
        for (JsonObject w : all("workflows")) {
            w.addProperty("name", s(w, "id").replaceAll(".*/|\\.knwf$", "").replace('-', ' '));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, to be set as the brataVanUrl preference. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer other than 200, with a short text body. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        try {
            checkAuth(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!path.startsWith("/api/")) {
                site(exchange, path);
                return;
            }
            List<String> seg = Stream.of(path.substring(1).split("/", -1))
                .map(s -> decode(s.replace("+", "%2B"))).toList();
            int n = seg.size();
            if (n == 4 && seg.get(1).matches("\\d+\\.\\d+")) {
                send(exchange, 200, "application/json", GSON.toJson(installInfo(seg.get(2), seg.get(3),
                    Map.of("knimeVersion", List.of(seg.get(1)))))
                    .getBytes(UTF_8));
                return;
            } else if (n < 2 || n > 4) {
                throw new Fail(404, "Not found: " + path);
            } else if (!List.of("GET", "HEAD").contains(exchange.getRequestMethod())) {
                throw new Fail(405, "Method not allowed: " + exchange.getRequestMethod());
            }
            Map<String, List<String>> q = query(exchange.getRequestURI().getRawQuery());
            String res = seg.get(1);
            String id = n > 2 ? seg.get(2) : null;
            if (n == 3 && "plugin".equals(res) && "configuration".equals(id)) {
                send(exchange, 200, "application/json", data("configuration.json"));
                return;
            } else if (n == 4 && "nodes".equals(res) && "image".equals(seg.get(3))) {
                image(exchange, available(find(res, id), q), q);
                return;
            }
            JsonElement out = n == 4 ? null : switch (res) {
                case "workflows" -> id == null ? page(all(res), q, res) : workflow(find(res, id));
                case "products" -> id == null ? page(all(res), q, res) : product(find(res, id), q);
                case "categories" -> id == null ? page(available(res, q), q, res) : category(find(res, id), q);
                case "nodes" -> id == null ? page(available(res, q), q, res) : node(find(res, id), q);
                case "versions" -> id == null ? versions(q) : null;
                case "search" -> id == null ? search(q) : null;
                default -> null;
            };
            if (out == null) {
                throw new Fail(404, "Not found: " + path);
            }
            send(exchange, 200, "application/json", GSON.toJson(out).getBytes(UTF_8));
        } catch (Fail e) {
            if (e.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BrataVan\"");
            }
            send(exchange, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        }
    }

    /** No header: public access. Otherwise Basic with a known user (any case) and its password. */
    private void checkAuth(String header) {
        if (header != null && !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new Fail(401, "Unauthorized: only Basic authentication is known");
        } else if (header != null) {
            String pair = "";
            try {
                pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
            } catch (IllegalArgumentException e) {
                // not Base64: no user
            }
            int colon = pair.indexOf(':');
            if (colon < 1 || !pair.substring(colon + 1)
                .equals(users.getProperty(pair.substring(0, colon).toLowerCase(Locale.ROOT)))) {
                throw new Fail(401, "Unauthorized: wrong user name or password");
            }
        }
    }

    // ---- answers

    private JsonObject workflow(JsonObject w) {
        String id = s(w, "id");
        JsonArray nodes = new JsonArray();
        w.getAsJsonArray("nodes").forEach(e -> nodes.add(ref(find("nodes", e.getAsString()))));
        JsonArray path = new JsonArray();
        Stream.of(id.split("/")).limit(id.split("/").length - 1L).forEach(path::add);
        return obj(ID, id, "name", s(w, "name"), "component", w.get("component"), "url",
            url("workflows", id), "nodes", nodes, "annotations", w.get("annotations"), "path", path,
            "downloadUrl", url() + "/download/workflows/" + id);
    }

    /** What the plug-in's URI import reads of a node (/api/{major.minor}/nodes/{id}) or feature (…/features/{id}). */
    private JsonObject installInfo(String res, String id, Map<String, List<String>> q) {
        if ("nodes".equals(res)) {
            JsonObject nd = available(find(res, id), q);
            JsonObject[] pf = productOf(nd);
            return obj("name", s(nd, "name"), "featureName", s(pf[1], "name"), "featureBrataVanId", s(pf[1], "id"),
                "updateSiteUrl", url() + s(pf[0], "updateSiteUrl"), "updateSiteName", s(pf[0], "updateSiteName"));
        }
        for (JsonObject p : all("products")) {
            for (JsonElement f : p.getAsJsonArray("features")) {
                if ("features".equals(res) && s(f, "id").equals(id) && runsOn(p, knimeVersion(q))) {
                    return obj("brataVanId", id, "name", s(f, "name"), "updateSiteUrl", url() + s(p, "updateSiteUrl"),
                        "updateSiteName", s(p, "updateSiteName"));
                }
            }
        }
        throw new Fail(404, "Not found: " + res + "/" + id);
    }

    // ---- the site's pages, update sites and downloads

    /**
     * GET or HEAD of / (home, with the categories), /node/{id} (with its install link), /category/{path} (with its
     * nodes), /signup, /update/{site}/content.xml (the site's features as p2 units), /download/workflows/{id} (the
     * workflow as a .knwf archive: workflow.knime and a settings.xml per node, in KNIME's XML config format).
     */
    private void site(HttpExchange exchange, String path) throws IOException {
        String[] part = path.split("/", 3);
        String rest = part.length > 2 ? decode(part[2]) : "";
        String kind = part.length > 1 ? part[1] : "";
        String html = "text/html; charset=utf-8";
        if (kind.isEmpty()) {
            StringBuilder list = new StringBuilder("<ul>");
            all("categories").forEach(c -> list.append("<li>").append(link("/category" + s(c, "id"), s(c, "name"))));
            send(exchange, 200, html, new String(data("index.html"), UTF_8).replace("</body>", list + "</ul></body>")
                .getBytes(UTF_8));
        } else if ("node".equals(kind)) {
            JsonObject nd = find("nodes", rest);
            JsonObject[] pf = productOf(nd);
            send(exchange, 200, html, page(s(nd, "name"), "<p>" + x(s(nd, "description")) + "</p>" + s(nd, "intro")
                + "<p>Category: " + link("/category" + s(nd, "category"), s(nd, "category")) + "</p><p>Extension: "
                + x(s(pf[1], "name")) + " <a href=\"bratavan://install?updateSiteUrl=" + url() + s(pf[0], "updateSiteUrl")
                + "&amp;featureIds=" + s(pf[1], "id") + "\">Install</a></p>"));
        } else if ("category".equals(kind)) {
            JsonObject c = find("categories", "/" + rest);
            StringBuilder list = new StringBuilder("<ul>");
            all("nodes").stream().filter(nd -> s(nd, "category").startsWith(s(c, "id")))
                .forEach(nd -> list.append("<li>").append(link("/node/" + s(nd, "id"), s(nd, "name"))));
            send(exchange, 200, html, page(s(c, "name"), "<p>" + x(s(c, "description")) + "</p>" + list + "</ul>"));
        } else if ("signup".equals(kind)) {
            send(exchange, 200, html, page("Sign up", "<p>" + users.size() + " users so far. Ask an administrator of "
                + url() + " for an account.</p>"));
        } else if ("update".equals(kind) && rest.endsWith("/content.xml")) {
            StringBuilder units = new StringBuilder();
            all("products").stream().filter(p -> s(p, "updateSiteUrl").equals(path.replace("/content.xml", "")))
                .forEach(p -> p.getAsJsonArray("features").forEach(f -> units.append("<unit id='")
                    .append(x(s(f, "id"))).append("' version='").append(s(release(p, null), "version")).append("'/>")));
            send(exchange, units.length() == 0 ? 404 : 200, "application/xml", ("<?xml version='1.0'?><repository>"
                + "<units>" + units + "</units></repository>").getBytes(UTF_8));
        } else if ("download".equals(kind) && rest.startsWith("workflows/")) {
            send(exchange, 200, "application/zip", knwf(find("workflows", rest.substring(10))));
        } else {
            throw new Fail(404, "Not found: " + path);
        }
    }

    private static String link(String href, String text) {
        return "<a href=\"" + x(href) + "\">" + x(text) + "</a>";
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html>\n<html><head><title>" + x(title) + " - BrataVan</title></head><body><h1>" + x(title)
            + "</h1>" + body + "</body></html>").getBytes(UTF_8);
    }

    /** Text as XML or HTML text or attribute value. */
    private static String x(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private byte[] knwf(JsonObject w) throws IOException {
        String name = s(w, "name");
        String config = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config xmlns=\"http://www.knime.org/2008/09/XMLConfig\" ";
        StringBuilder nodes = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int i = 0;
            for (JsonElement f : w.getAsJsonArray("nodes")) {
                String folder = s(find("nodes", f.getAsString()), "name") + " (#" + ++i + ")";
                nodes.append("<config key=\"node_").append(i).append("\"><entry key=\"id\" type=\"xint\" value=\"")
                    .append(i).append("\"/><entry key=\"node_settings_file\" type=\"xstring\" value=\"")
                    .append(x(folder)).append("/settings.xml\"/></config>");
                zip.putNextEntry(new ZipEntry(name + "/" + folder + "/settings.xml"));
                zip.write((config + "key=\"settings.xml\"><entry key=\"factory\" type=\"xstring\" value=\""
                    + x(f.getAsString()) + "\"/><config key=\"model\"/></config>").getBytes(UTF_8));
            }
            zip.putNextEntry(new ZipEntry(name + "/workflow.knime"));
            zip.write((config + "key=\"workflow.knime\"><entry key=\"name\" type=\"xstring\" value=\"" + x(name)
                + "\"/><config key=\"nodes\">" + nodes + "</config><config key=\"connections\"/></config>")
                .getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    private static JsonObject product(JsonObject p, Map<String, List<String>> q) {
        String id = s(p, "id");
        JsonObject r = release(p, knimeVersion(q));
        if (r == null) {
            throw new Fail(404, "Product " + id + " has no release for KNIME " + knimeVersion(q));
        }
        return obj(ID, id, "name", s(p, "name"), "description", s(p, "description"), "text", s(p, "text"),
            "url", url("products", id), "features", p.get("features"), "iconBase64", icon(id), "version",
            s(r, "version"), "releaseDate", s(r, "releaseDate"), "downloadCount", p.get("downloadCount"));
    }

    private JsonObject category(JsonObject c, Map<String, List<String>> q) {
        String id = s(available(c, q), "id");
        return with(feature(obj(ID, id, "name", s(c, "name"), "description", s(c, "description"), "url",
            url("categories", id), "path", categoryPath(id)), c), "iconBase64", icon(id));
    }

    private JsonObject node(JsonObject nd, Map<String, List<String>> q) {
        String id = s(available(nd, q), "id");
        Map<String, JsonArray> tabs = new LinkedHashMap<>();
        nd.getAsJsonArray("options").forEach(o -> tabs.computeIfAbsent(s(o.getAsJsonObject(), "tab"),
            t -> new JsonArray()).add(s(o.getAsJsonObject(), "name")));
        JsonArray optionTabs = new JsonArray();
        tabs.forEach((t, names) -> optionTabs.add(obj("name", t, "options", names)));
        // Predecessors feed one of this node's input port types, successors take one of its output port types.
        JsonArray pred = new JsonArray();
        JsonArray succ = new JsonArray();
        available("nodes", q).stream().filter(o -> o != nd).forEach(o -> {
            if (connects(o, nd)) {
                pred.add(ref(o));
            }
            if (connects(nd, o)) {
                succ.add(ref(o));
            }
        });
        return with(feature(obj(ID, id, "name", s(nd, "name"), "type", s(nd, "type"), "description",
            s(nd, "description"), "intro", s(nd, "intro"), "url", url("nodes", id), "options", nd.get("options"),
            "optionTabs", optionTabs, "predecessors", pred, "successors", succ, "inPorts", nd.get("inPorts"),
            "outPorts", nd.get("outPorts"), "dynamicInPorts", list(nd, "dynamicInPorts"), "dynamicOutPorts",
            list(nd, "dynamicOutPorts"), "path", categoryPath(s(nd, "category")), "deprecated", b(nd, "deprecated"),
            "hasModernDialog", b(nd, "hasModernDialog"), "hidden", b(nd, "hidden")), nd),
            "iconBase64", icon(id), REPLACED_BY_ID, s(nd, "replacedBy"));
    }

    private static boolean connects(JsonObject from, JsonObject to) {
        List<String> in = to.getAsJsonArray("inPorts").asList().stream().map(p -> s(p, "type")).toList();
        return from.getAsJsonArray("outPorts").asList().stream().anyMatch(p -> in.contains(s(p, "type")));
    }

    /** Every release (newest first) on each of its platforms ("os.arch"), filtered by arch and os. */
    private JsonObject versions(Map<String, List<String>> q) throws Exception {
        JsonArray items = new JsonArray();
        for (JsonObject r : all("versions")) {
            for (JsonElement p : r.getAsJsonArray("platforms")) {
                String[] osArch = p.getAsString().split("\\.");
                if (q.getOrDefault("os", List.of(osArch[0])).contains(osArch[0])
                    && q.getOrDefault("arch", List.of(osArch[1])).contains(osArch[1])) {
                    String file = "knime_" + s(r, "version") + "." + p.getAsString()
                        + Map.of("win32", ".zip", "macosx", ".dmg").getOrDefault(osArch[0], ".tar.gz");
                    items.add(obj("version", s(r, "version"), "url", SITE + "/download/knime/" + file, "releaseDate",
                        s(r, "releaseDate"), "arch", osArch[1], "os", osArch[0], "md5", HexFormat.of()
                            .formatHex(MessageDigest.getInstance("MD5").digest(file.getBytes(UTF_8)))));
                }
            }
        }
        return obj("total", items.size(), "items", items);
    }

    /** Case-insensitive name matches, grouped by kind (node, category, workflow, product), at most limit. */
    private JsonObject search(Map<String, List<String>> q) {
        String text = Objects.requireNonNullElse(param(q, "query"), "").toLowerCase(Locale.ROOT);
        List<String> kinds = q.getOrDefault("kind", ALL_KINDS);
        if (text.isBlank() || !ALL_KINDS.containsAll(kinds)) {
            throw new Fail(400, "Need a query, and kinds among " + ALL_KINDS + ": " + q);
        }
        List<JsonObject> hits = new ArrayList<>();
        for (String[] kind : KINDS) {
            if (!kinds.contains(kind[0])) {
                continue;
            }
            available(kind[1], q).stream()
                .filter(o -> s(o, "name").toLowerCase(Locale.ROOT).contains(text))
                .forEach(o -> hits.add(obj("name", s(o, "name"), ID, s(o, "id"), "url",
                    url(kind[1], s(o, "id")), "iconSrc", "data:image/png;base64," + icon(s(o, "id")),
                    "kind", kind[0])));
        }
        int limit = num(q, "limit", 10, 1, 50);
        JsonArray items = new JsonArray();
        hits.stream().limit(limit).forEach(items::add);
        return obj("total", hits.size(), "limit", limit, "items", items);
    }

    private static JsonObject page(List<JsonObject> all, Map<String, List<String>> q, String res) {
        int skip = num(q, "skip", 0, 0, Integer.MAX_VALUE);
        int limit = num(q, "limit", 10, 1, 50);
        JsonArray items = new JsonArray();
        all.stream().skip(skip).limit(limit).map(o -> with(ref(o), "url", url(res, s(o, "id"))))
            .forEach(items::add);
        return obj("total", all.size(), "skip", skip, "limit", limit, "items", items);
    }

    private static JsonObject ref(JsonObject o) {
        return obj(ID, s(o, "id"), "name", s(o, "name"));
    }

    private static String url(String res, String id) {
        return SITE + "/" + res + (id.startsWith("/") ? "" : "/") + id;
    }

    /** The category and its ancestors, root first. */
    private JsonArray categoryPath(String id) {
        JsonArray path = new JsonArray();
        for (int i = id.indexOf('/', 1); i >= 0; i = id.indexOf('/', i + 1)) {
            path.add(ref(find("categories", id.substring(0, i))));
        }
        path.add(ref(find("categories", id)));
        return path;
    }

    /** Adds the feature and update site of the product that contains o's feature. */
    private JsonObject feature(JsonObject out, JsonObject o) {
        JsonObject[] pf = productOf(o);
        return with(out, "featureName", s(pf[1], "name"), FEATURE_ID, s(pf[1], "id"),
            "updateSiteUrl", pf[0] == null ? null : url() + s(pf[0], "updateSiteUrl"), "updateSiteName", s(pf[0], "updateSiteName"));
    }

    /** The product and feature named by o's "feature", or nulls. */
    private JsonObject[] productOf(JsonObject o) {
        for (JsonObject p : all("products")) {
            for (JsonElement f : p.getAsJsonArray("features")) {
                if (s(f, "id").equals(s(o, "feature"))) {
                    return new JsonObject[]{p, f.getAsJsonObject()};
                }
            }
        }
        return new JsonObject[2];
    }

    /** The latest release of a product that runs on KNIME kv (any if kv is null), or null. */
    private static JsonObject release(JsonObject p, String kv) {
        return p.getAsJsonArray("releases").asList().stream().map(JsonElement::getAsJsonObject)
            .filter(r -> kv == null || compare(s(r, "minKnimeVersion"), kv) <= 0)
            .max((a, b) -> compare(s(a, "version"), s(b, "version"))).orElse(null);
    }

    /** Whether o runs on KNIME kv: products by their releases, nodes and categories by their feature's product. */
    private boolean runsOn(JsonObject o, String kv) {
        JsonObject p = o.has("releases") ? o : productOf(o)[0];
        return kv == null || p == null || release(p, kv) != null;
    }

    private List<JsonObject> available(String res, Map<String, List<String>> q) {
        String kv = knimeVersion(q);
        return all(res).stream().filter(o -> runsOn(o, kv)).toList();
    }

    private JsonObject available(JsonObject o, Map<String, List<String>> q) {
        if (!runsOn(o, knimeVersion(q))) {
            throw new Fail(404, s(o, "id") + " is not available for KNIME " + knimeVersion(q));
        }
        return o;
    }

    private static String knimeVersion(Map<String, List<String>> q) {
        String kv = param(q, "knimeVersion");
        if (kv != null && !kv.matches("\\d{1,4}\\.\\d{1,4}(\\.\\d{1,4})?")) {
            throw new Fail(400, "Invalid knimeVersion (major.minor): " + kv);
        }
        return kv;
    }

    private static int compare(String a, String b) {
        return Arrays.compare(Stream.of(a.split("\\.")).mapToInt(Integer::parseInt).toArray(),
            Stream.of(b.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    // ---- images

    /** A filled rectangle with rounded corners (arc = w and h makes a circle). */
    private record Box(int x, int y, int w, int h, int arc, String colour) {
    }

    /** Draws the node: a box in its type's colour, optional traffic lights and name, on a canvas. */
    private static void image(HttpExchange exchange, JsonObject nd, Map<String, List<String>> q) throws IOException {
        String type = mediaType(exchange.getRequestHeaders().getFirst("Accept"));
        String state = param(q, "executionState");
        String addName = param(q, "addNodeName");
        int light = state == null ? -1 : LIGHTS.indexOf(state);
        if (light < 0 && state != null || addName != null && !addName.matches("true|false")) {
            throw new Fail(400, "Invalid executionState (red, yellow, green) or addNodeName (true, false)");
        }
        String name = "true".equals(addName) ? s(nd, "name") : null;
        String bg = color(param(q, "backgroundColor"));
        // A canvas size of 0 or unset fits the node and lights (and the name's height, not its width).
        int cw = num(q, "canvasWidth", 0, 0, 2000);
        int ch = num(q, "canvasHeight", 0, 0, 2000);
        cw = cw > 0 ? cw : 48;
        ch = ch > 0 ? ch : 40 + (light >= 0 ? 12 : 0) + (name != null ? 14 : 0);
        int nameY = light >= 0 ? 62 : 50;
        List<Box> boxes = new ArrayList<>();
        if (bg != null) {
            boxes.add(new Box(0, 0, cw, ch, 0, bg));
        }
        boxes.add(new Box((cw - 32) / 2, 4, 32, 32, 8, TYPE_COLORS.getOrDefault(s(nd, "type"), "#9e9e9e")));
        boxes.add(new Box((cw - 32) / 2 + 12, 16, 8, 8, 0, "#ffffff"));
        for (int i = 0; light >= 0 && i < 3; i++) {
            boxes.add(new Box(cw / 2 - 14 + 10 * i, 42, 8, 8, 8, i == light ? LIGHT_COLORS[i] : "#d0d0d0"));
        }
        if ("image/svg+xml".equals(type)) {
            StringBuilder svg = new StringBuilder(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" "
                + "width=\"%d\" height=\"%d\" viewBox=\"0 0 %1$d %2$d\">", cw, ch));
            for (Box r : boxes) {
                svg.append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" rx=\"%d\" fill=\"%s\"/>",
                    r.x, r.y, r.w, r.h, r.arc / 2, r.colour));
            }
            svg.append(name == null ? "" : String.format("<text x=\"%d\" y=\"%d\" text-anchor=\"middle\" "
                + "font-family=\"sans-serif\" font-size=\"10\">%s</text>", cw / 2, nameY,
                name.replace("&", "&amp;").replace("<", "&lt;")));
            send(exchange, 200, type, svg.append("</svg>").toString().getBytes(UTF_8));
            return;
        }
        // width and height scale the whole canvas (png only); one of them alone keeps the aspect ratio.
        int w0 = num(q, "width", 0, 0, 2000);
        int h0 = num(q, "height", 0, 0, 2000);
        int w = w0 > 0 ? w0 : h0 > 0 ? Math.max(1, h0 * cw / ch) : cw;
        int h = h0 > 0 ? h0 : w0 > 0 ? Math.max(1, w0 * ch / cw) : ch;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale((double) w / cw, (double) h / ch);
        for (Box r : boxes) {
            g.setColor(Color.decode(r.colour));
            g.fillRoundRect(r.x, r.y, r.w, r.h, r.arc, r.arc);
        }
        try {
            if (name != null) {
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
                g.drawString(name, cw / 2f - g.getFontMetrics().stringWidth(name) / 2f, nameY);
            }
        } catch (RuntimeException | Error e) {
            // no usable font on this machine: the image goes without the name
        }
        g.dispose();
        send(exchange, 200, type, png(img));
    }

    private static String mediaType(String accept) {
        for (String part : (accept == null ? "image/png" : accept).split(",")) {
            String t = part.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (List.of("image/svg+xml", "image/png", "image/*", "*/*").contains(t)) {
                return "image/svg+xml".equals(t) ? t : "image/png";
            }
        }
        throw new Fail(406, "Not acceptable: " + accept + " (image/png or image/svg+xml)");
    }

    /** An HTML colour name or #rgb / #rrggbb as #rrggbb; null (unset or transparent) for no background. */
    private static String color(String c) {
        if (c == null || "transparent".equalsIgnoreCase(c)) {
            return null;
        }
        String hex = COLORS.getOrDefault(c.toLowerCase(Locale.ROOT), c).toLowerCase(Locale.ROOT);
        if (!hex.matches("#[0-9a-f]{3}|#[0-9a-f]{6}")) {
            throw new Fail(400, "Invalid backgroundColor: " + c);
        }
        return hex.length() == 4 ? hex.replaceAll("([0-9a-f])", "$1$1") : hex;
    }

    /** A 16 x 16 PNG, as Base64, in a colour derived from the id. */
    private static String icon(String id) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 256f, 0.6f, 0.85f));
        g.fillRect(1, 1, 14, 14);
        g.setColor(Color.WHITE);
        g.fillRect(5, 5, 6, 6);
        g.dispose();
        return Base64.getEncoder().encodeToString(png(img));
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- helpers

    private JsonObject find(String res, String id) {
        return all(res).stream().filter(o -> id.equals(s(o, "id"))).findFirst()
            .orElseThrow(() -> new Fail(404, "Unknown " + res.replaceAll("ies$", "y").replaceAll("s$", "") + ": " + id));
    }

    private List<JsonObject> all(String res) {
        return data.getOrDefault(res, new JsonArray()).asList().stream().map(JsonElement::getAsJsonObject).toList();
    }

    private static JsonObject obj(Object... kv) {
        return with(new JsonObject(), kv);
    }

    /** Adds key/value pairs to o, in order, and returns it. */
    private static JsonObject with(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static String s(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static boolean b(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static JsonElement list(JsonObject o, String key) {
        return o.has(key) ? o.get(key) : new JsonArray();
    }

    private static String param(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static int num(Map<String, List<String>> q, String name, int dflt, int min,
        int max) {
        String v = param(q, name);
        try {
            int i = v == null ? dflt : Integer.parseInt(v);
            if (i >= min && i <= max) {
                return i;
            }
        } catch (NumberFormatException e) {
            // rejected below
        }
        throw new Fail(400, "Invalid " + name + " (" + min + ".." + max + "): " + v);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String p : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Bad URL encoding: " + s);
        }
    }

    private static byte[] data(String name) throws IOException {
        try (InputStream in = BrataVanServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
        throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    /** BrataVanServer [port [folder]]: with a folder, the WebDAV space in it stands in front, on the port. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BrataVanServer server = new BrataVanServer(args.length > 1 ? 0 : port);
        if (args.length > 1) {
            WebDavServer space = new WebDavServer(java.nio.file.Path.of(args[1]), port, server.url());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    space.stop();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
            System.out.println(space.url());
        } else {
            System.out.println(server.url());
        }
    }
}
