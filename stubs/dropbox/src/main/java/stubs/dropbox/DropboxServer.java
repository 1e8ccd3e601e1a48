package stubs.dropbox;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Dropbox's API (api.dropboxapi.com), content (content.dropboxapi.com) and OAuth hosts (api.dropbox.com,
 * www.dropbox.com), over a local folder, with TLS under its own certificate. The clients' JVM reaches it through
 * -Djdk.net.hosts.file (the file "hosts" beside the pom) and trusts it through -Djavax.net.ssl.trustStore (the
 * truststore.p12 it writes into its TLS folder, password "changeit"; cert.pem there for other clients). Routes: users/get_current_account; files/
 * list_folder (+continue, pages of {@value #PAGE} entries), get_metadata, copy_v2, move_v2, create_folder_v2,
 * delete_v2, search_v2 (+continue_v2), download, upload, upload_session/start, append_v2, finish (409
 * incorrect_offset when the offset is wrong); oauth2/authorize, which grants at once and redirects with code and
 * state, and oauth2/token (code and refresh grants). Answers are computed from the folder; the account and one
 * access token come from account.properties, other tokens are those it issued (valid for 4 hours).
 * Start: DropboxServer [port (443)] [folder (target/dropbox)] [TLS folder (target/dropbox-tls)].
 */
public final class DropboxServer {

    /**
     * Pages hold a fixed ten entries, and list_folder's limit and recursive arguments are not
     * read, whereas Dropbox honours limit and, with recursive set, lists the whole subtree.
     */
    static final int PAGE = 10;

    private static final long TOKEN_SECONDS = 4 * 3600;

    private static final int BLOCK = 4 * 1024 * 1024;

    private final HttpsServer server;

    private final Path root;

    private final Properties account = new Properties();

    /** Access tokens and their expiry; refresh tokens; authorization codes and whether they ask for offline access. */
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();

    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();

    private final Map<String, Boolean> codes = new ConcurrentHashMap<>();

    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

    /** For tests of a client's offset recovery: this many appends are answered but their data is lost. */
    public volatile int appendsToLose;

    /** Serves the folder on the port of loopback, waiting while another run holds the port. */
    public DropboxServer(final int port, final Path root, final Path tls) throws Exception {
        this.root = Files.createDirectories(root);
        try (InputStream in = DropboxServer.class.getResourceAsStream("account.properties")) {
            account.load(new InputStreamReader(in, UTF_8));
        }
        tokens.put(account.getProperty("access_token"), Instant.MAX);
        HttpsServer bound = null;
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (final BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(Files.createDirectories(tls))));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(final String[] args) throws Exception {
        final DropboxServer server = new DropboxServer(args.length > 0 ? Integer.parseInt(args[0]) : 443,
            Paths.get(args.length > 1 ? args[1] : "target/dropbox"), Paths.get(args.length > 2 ? args[2] : "target/dropbox-tls"));
        System.out.println("https://" + server.server.getAddress().getHostString() + ":" + server.server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** The key store of a certificate for the four hosts (made with keytool once), a trust store and a PEM file of it. */
    private static SSLContext sslContext(final Path tls) throws Exception {
        final Path keys = tls.resolve("keystore.p12");
        final char[] password = "changeit".toCharArray();
        if (!Files.exists(keys)) {
            final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "dropbox", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Dropbox stand-in", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass",
                "changeit", "-ext", "SAN=dns:api.dropboxapi.com,dns:content.dropboxapi.com,dns:api.dropbox.com,"
                    + "dns:www.dropbox.com").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's certificate");
            }
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            keyStore.load(in, password);
        }
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, password);
        trustStore.setCertificateEntry("dropbox", keyStore.getCertificate("dropbox"));
        try (OutputStream out = Files.newOutputStream(tls.resolve("truststore.p12"))) {
            trustStore.store(out, password);
        }
        Files.writeString(tls.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64,
            "\n".getBytes(UTF_8)).encodeToString(keyStore.getCertificate("dropbox").getEncoded()) + "\n-----END CERTIFICATE-----\n");
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** An answer other than 200: the status and its body. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        final int status;

        final String body;

        Failure(final int status, final String summary, final JsonObject error) {
            super(summary);
            this.status = status;
            final JsonObject body = new JsonObject();
            body.addProperty("error_summary", summary);
            body.add("error", error);
            this.body = body.toString();
        }

        /** An OAuth error, in OAuth's own form {"error": error, "error_description": description}. */
        Failure(final int status, final String error, final String description) {
            super(error);
            this.status = status;
            final JsonObject body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("error_description", description);
            this.body = body.toString();
        }
    }

    /** A union value {".tag": tag, tag: value} or {".tag": tag}. */
    private static JsonObject tag(final String tag, final JsonElement value) {
        final JsonObject union = new JsonObject();
        union.addProperty(".tag", tag);
        if (value != null) {
            union.add(tag, value);
        }
        return union;
    }

    /** A 409 route error whose error is the chain of tags, e.g. path, not_found. */
    private static Failure error(final String... tags) {
        JsonObject error = tag(tags[tags.length - 1], null);
        for (int i = tags.length - 2; i >= 0; i--) {
            error = tag(tags[i], error);
        }
        return new Failure(409, String.join("/", tags) + "/", error);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String route = exchange.getRequestURI().getPath();
            byte[] answer;
            try {
                if (route.equals("/oauth2/authorize")) {
                    authorize(exchange);
                    return;
                }
                final byte[] body = exchange.getRequestBody().readAllBytes();
                if (route.equals("/oauth2/token")) {
                    answer = token(new String(body, UTF_8)).toString().getBytes(UTF_8);
                } else {
                    authenticate(exchange);
                    final String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
                    final JsonObject arg = header != null ? JsonParser.parseString(header).getAsJsonObject()
                        : body.length == 0 || "null".equals(new String(body, UTF_8).trim()) ? new JsonObject()
                        : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                    answer = route(route, arg, header != null ? body : null, exchange);
                }
                exchange.getResponseHeaders().set("Content-Type",
                    route.equals("/2/files/download") ? "application/octet-stream" : "application/json");
                exchange.sendResponseHeaders(200, answer.length);
            } catch (final Failure f) {
                answer = f.body.getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(f.status, answer.length);
            } catch (final RuntimeException e) {
                answer = String.valueOf(e).getBytes(UTF_8);
                exchange.sendResponseHeaders(400, answer.length);
            }
            exchange.getResponseBody().write(answer);
        }
    }

    private void authenticate(final HttpExchange exchange) throws Failure {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Instant expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (expiry == null) {
            throw new Failure(401, "invalid_access_token/", tag("invalid_access_token", null));
        }
        if (expiry.isBefore(Instant.now())) {
            throw new Failure(401, "expired_access_token/", tag("expired_access_token", null));
        }
    }

    /** Grants at once: redirects to the redirect URI with a new code and the state. */
    private void authorize(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        final String code = UUID.randomUUID().toString();
        codes.put(code, "offline".equals(query.get("token_access_type")));
        // Any redirect_uri is accepted and client_id, response_type and a PKCE challenge are not
        // checked, whereas Dropbox rejects a redirect URI that is not registered for the app.
        final String redirect = query.get("redirect_uri");
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
            + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), UTF_8) : ""));
        exchange.sendResponseHeaders(302, -1);
    }

    private JsonObject token(final String body) throws Failure {
        // No client key and secret, PKCE code_verifier or redirect_uri is checked, and a code
        // stays valid until it is used; Dropbox requires the app's credentials or the verifier and
        // lets codes expire.
        final Map<String, String> form = form(body);
        final boolean refresh = "refresh_token".equals(form.get("grant_type"));
        final Boolean offline = refresh ? refreshTokens.get(String.valueOf(form.get("refresh_token")))
            : codes.remove(String.valueOf(form.get("code")));
        if (offline == null) {
            throw new Failure(400, "invalid_grant",
                refresh ? "refresh token is invalid" : "code doesn't exist or has expired");
        }
        final JsonObject answer = new JsonObject();
        final String accessToken = "sl." + UUID.randomUUID();
        tokens.put(accessToken, Instant.now().plusSeconds(TOKEN_SECONDS));
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", TOKEN_SECONDS);
        if (!refresh && offline) {
            final String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, true);
            answer.addProperty("refresh_token", refreshToken);
        }
        answer.addProperty("account_id", account.getProperty("account_id"));
        return answer;
    }

    private static Map<String, String> form(final String text) {
        final Map<String, String> values = new HashMap<>();
        for (final String pair : text == null ? new String[0] : text.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return values;
    }

    private byte[] route(final String route, final JsonObject arg, final byte[] content, final HttpExchange exchange)
        throws Failure, IOException {
        final JsonObject answer;
        switch (route) {
            case "/2/users/get_current_account" -> answer = account();
            case "/2/files/list_folder" -> answer = list(path(arg, "path"), 0);
            case "/2/files/list_folder/continue" -> {
                final String[] cursor = cursor(arg);
                answer = list(cursor[0], Integer.parseInt(cursor[1]));
            }
            case "/2/files/get_metadata" -> answer = metadata(existing(path(arg, "path"), "path"));
            case "/2/files/copy_v2", "/2/files/move_v2" -> answer = relocate(arg, route.endsWith("move_v2"));
            case "/2/files/create_folder_v2" -> answer = createFolder(path(arg, "path"));
            case "/2/files/delete_v2" -> answer = delete(path(arg, "path"));
            case "/2/files/search_v2" -> {
                final JsonObject options = arg.has("options") ? arg.getAsJsonObject("options") : new JsonObject();
                answer = search(path(options, "path"), arg.get("query").getAsString(),
                    options.has("max_results") ? options.get("max_results").getAsInt() : 100, 0);
            }
            case "/2/files/search/continue_v2" -> {
                final String[] cursor = cursor(arg);
                answer = search(cursor[0], cursor[2], Integer.parseInt(cursor[3]), Integer.parseInt(cursor[1]));
            }
            case "/2/files/download" -> {
                final Path file = existing(path(arg, "path"), "path");
                if (Files.isDirectory(file)) {
                    // Range headers are not read, so the whole file is always sent, whereas
                    // Dropbox answers a range request with only the bytes asked for.
                    throw error("path", "not_file");
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(file).toString()));
                return Files.readAllBytes(file);
            }
            case "/2/files/upload" -> answer = commit(arg, content, new ByteArrayOutputStream(), "path");
            case "/2/files/upload_session/start" -> {
                // The close flag of start and of append_v2 is never read, so a session takes
                // appends until finish, whereas Dropbox refuses appends to a session that has been
                // closed.
                final String id = UUID.randomUUID().toString();
                sessions.computeIfAbsent(id, k -> new ByteArrayOutputStream()).write(content);
                answer = new JsonObject();
                answer.addProperty("session_id", id);
            }
            case "/2/files/upload_session/append_v2" -> {
                final ByteArrayOutputStream session = session(arg.getAsJsonObject("cursor"), false);
                if (appendsToLose > 0) {
                    appendsToLose--;
                } else {
                    session.write(content);
                }
                return "null".getBytes(UTF_8);
            }
            case "/2/files/upload_session/finish" -> {
                final ByteArrayOutputStream session = session(arg.getAsJsonObject("cursor"), true);
                answer = commit(arg.getAsJsonObject("commit"), content, session, null);
                sessions.values().remove(session);
            }
            default -> throw new Failure(404, "unknown route " + route, tag("other", null));
        }
        return answer.toString().getBytes(UTF_8);
    }

    /** A session whose data reaches the cursor's offset. */
    private ByteArrayOutputStream session(final JsonObject cursor, final boolean finish) throws Failure {
        final ByteArrayOutputStream session = sessions.get(cursor.get("session_id").getAsString());
        if (session == null) {
            throw finish ? error("lookup_failed", "not_found") : error("not_found");
        }
        if (session.size() != cursor.get("offset").getAsLong()) {
            final JsonObject offset = tag("incorrect_offset", null);
            offset.addProperty("correct_offset", session.size());
            final String summary = "incorrect_offset/";
            throw new Failure(409, finish ? "lookup_failed/" + summary : summary,
                finish ? tag("lookup_failed", offset) : offset);
        }
        return session;
    }

    /** Writes the data to the commit's path: a file of other content there is a conflict, unless overwritten. */
    private JsonObject commit(final JsonObject commit, final byte[] content, final ByteArrayOutputStream data,
        final String errorTag) throws Failure, IOException {
        data.write(content);
        final Path file = resolve(path(commit, "path"));
        // Only a mode whose JSON contains overwrite replaces different content; update mode with a
        // rev is handled like add instead of overwriting when the rev matches, and autorename is
        // ignored, so a conflict comes back where Dropbox would store the file under a new name.
        final boolean overwrite = commit.has("mode") && commit.get("mode").toString().contains("overwrite");
        if (Files.isDirectory(file) || Files.exists(file) && !overwrite
            && !contentHash(Files.readAllBytes(file)).equals(contentHash(data.toByteArray()))) {
            final JsonObject conflict = tag("conflict", tag(Files.isDirectory(file) ? "folder" : "file", null));
            final JsonObject reason = new JsonObject();
            reason.add("reason", conflict);
            reason.addProperty("upload_session_id", "");
            throw new Failure(409, "path/conflict/", tag("path", errorTag == null ? conflict : reason));
        }
        Files.createDirectories(file.getParent());
        Files.write(file, data.toByteArray());
        if (commit.has("client_modified")) {
            Files.setLastModifiedTime(file, FileTime.from(Instant.parse(commit.get("client_modified").getAsString())));
        }
        return metadata(file);
    }

    private JsonObject account() {
        final JsonObject name = new JsonObject();
        final String given = account.getProperty("given_name");
        final String surname = account.getProperty("surname");
        name.addProperty("given_name", given);
        name.addProperty("surname", surname);
        name.addProperty("familiar_name", given);
        name.addProperty("display_name", given + " " + surname);
        name.addProperty("abbreviated_name", given.substring(0, 1) + surname.substring(0, 1));
        final JsonObject rootInfo = tag("user", null);
        // Both namespace ids are one fixed value for every account here, whereas Dropbox returns
        // the account's own ids.
        rootInfo.addProperty("root_namespace_id", "3235641");
        rootInfo.addProperty("home_namespace_id", "3235641");
        final JsonObject answer = new JsonObject();
        answer.addProperty("account_id", account.getProperty("account_id"));
        answer.add("name", name);
        answer.addProperty("email", account.getProperty("email"));
        answer.addProperty("email_verified", true);
        answer.addProperty("disabled", false);
        answer.addProperty("locale", "en");
        answer.addProperty("referral_link", "https://db.tt/stand-in");
        answer.addProperty("is_paired", false);
        answer.add("account_type", tag("basic", null));
        answer.add("root_info", rootInfo);
        return answer;
    }

    private JsonObject list(final String path, final int offset) throws Failure, IOException {
        final Path folder = existing(path, "path");
        if (!Files.isDirectory(folder)) {
            throw error("path", "not_folder");
        }
        final List<Path> entries;
        try (Stream<Path> children = Files.list(folder)) {
            entries = children.sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase())).toList();
        }
        return page(entries, offset, PAGE, "entries", p -> metadata(p), path, "");
    }

    private JsonObject search(final String path, final String query, final int max, final int offset)
        throws Failure, IOException {
        final Path folder = existing(path, "path");
        final List<Path> matches;
        try (Stream<Path> tree = Files.walk(folder)) {
            // Matching is a case-insensitive substring test on names only, options such as
            // filename_only and file_extensions are not read, and results come sorted by path,
            // whereas Dropbox orders matches by relevance and can also match file content.
            matches = tree.filter(p -> !p.equals(folder))
                .filter(p -> p.getFileName().toString().toLowerCase().contains(query.toLowerCase()))
                .sorted(Comparator.comparing(p -> display(p).toLowerCase())).toList();
        }
        return page(matches, offset, max, "matches", p -> {
            final JsonObject match = new JsonObject();
            match.add("metadata", tag("metadata", metadata(p)));
            return match;
        }, path, query + "\n" + max);
    }

    /** Entry to JSON, throwing as the routes do. */
    @FunctionalInterface
    private interface Mapper {
        JsonObject map(Path path) throws IOException;
    }

    /** One page of the entries from the offset, with a cursor for the next: path, offset and the rest. */
    private static JsonObject page(final List<Path> entries, final int offset, final int size, final String key,
        final Mapper mapper, final String path, final String rest) throws IOException {
        final JsonArray page = new JsonArray();
        for (final Path entry : entries.subList(Math.min(offset, entries.size()), Math.min(offset + size, entries.size()))) {
            page.add(mapper.map(entry));
        }
        final JsonObject answer = new JsonObject();
        answer.add(key, page);
        // A cursor only encodes the path, the next offset and the search query and limit, so
        // continuing re-lists the folder from that offset: with 25 entries, pages start at 0, 10
        // and 20, and the third has has_more false because 30 is not below 25. Files added or
        // removed between calls shift entries across pages, and continuing past the last page
        // gives an empty page. Dropbox's list_folder/continue reports changes since the cursor,
        // deleted entries included.
        answer.addProperty("cursor", Base64.getUrlEncoder()
            .encodeToString((path + "\n" + (offset + size) + "\n" + rest).getBytes(UTF_8)));
        answer.addProperty("has_more", offset + size < entries.size());
        return answer;
    }

    private static String[] cursor(final JsonObject arg) {
        return new String(Base64.getUrlDecoder().decode(arg.get("cursor").getAsString()), UTF_8).split("\n", -1);
    }

    private JsonObject relocate(final JsonObject arg, final boolean move) throws Failure, IOException {
        final Path from = existing(path(arg, "from_path"), "from_lookup");
        final Path to = resolve(path(arg, "to_path"));
        if (from.equals(root) || to.equals(root)) {
            throw error("from_lookup", "malformed_path");
        }
        if (Files.exists(to)) {
            throw error("to", "conflict", Files.isDirectory(to) ? "folder" : "file");
        }
        Files.createDirectories(to.getParent());
        if (move) {
            Files.move(from, to);
        } else {
            try (Stream<Path> tree = Files.walk(from)) {
                for (final Path p : tree.toList()) {
                    Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return wrap(metadata(to));
    }

    private JsonObject createFolder(final String path) throws Failure, IOException {
        final Path folder = resolve(path);
        if (folder.equals(root) || Files.exists(folder)) {
            throw error("path", "conflict", Files.isDirectory(folder) ? "folder" : "file");
        }
        Files.createDirectories(folder);
        return wrap(metadata(folder));
    }

    private JsonObject delete(final String path) throws Failure, IOException {
        // parent_rev is not read, so a delete never fails for a stale revision as it can on
        // Dropbox.
        final Path target = existing(path, "path_lookup");
        if (target.equals(root)) {
            throw error("path_lookup", "malformed_path");
        }
        final JsonObject metadata = metadata(target);
        try (Stream<Path> tree = Files.walk(target)) {
            for (final Path p : tree.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
        return wrap(metadata);
    }

    private static JsonObject wrap(final JsonObject metadata) {
        final JsonObject answer = new JsonObject();
        answer.add("metadata", metadata);
        return answer;
    }

    private static String path(final JsonObject arg, final String key) {
        return arg.has(key) && !arg.get(key).isJsonNull() ? arg.get(key).getAsString() : "";
    }

    /** The file of a Dropbox path, each name matched without regard to case. */
    private Path resolve(final String path) {
        Path current = root;
        for (final String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            Path next = current.resolve(name);
            if (!Files.exists(next) && Files.isDirectory(current)) {
                try (Stream<Path> children = Files.list(current)) {
                    next = children.filter(c -> c.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(next);
                } catch (final IOException e) {
                    // keep the name as given
                }
            }
            current = next;
        }
        return current;
    }

    private Path existing(final String path, final String errorTag) throws Failure {
        final Path file = resolve(path);
        if (!Files.exists(file)) {
            throw error(errorTag, "not_found");
        }
        return file;
    }

    private String display(final Path file) {
        return "/" + root.relativize(file).toString().replace('\\', '/');
    }

    private JsonObject metadata(final Path file) throws IOException {
        final boolean folder = Files.isDirectory(file);
        final JsonObject metadata = tag(folder ? "folder" : "file", null);
        final String display = display(file);
        metadata.addProperty("name", file.getFileName().toString());
        // The id is a hash of the lower-case path, so it changes on every move or rename and is
        // shared by anything later stored at the same path, whereas Dropbox keeps a file's id
        // across moves.
        metadata.addProperty("id", "id:" + HexFormat.of().formatHex(sha256().digest(display.toLowerCase().getBytes(UTF_8))).substring(0, 22));
        metadata.addProperty("path_lower", display.toLowerCase());
        metadata.addProperty("path_display", display);
        if (!folder) {
            final byte[] content = Files.readAllBytes(file);
            final String modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
            metadata.addProperty("client_modified", modified);
            // server_modified repeats the file's modification time, whereas Dropbox sets it to
            // when the upload reached its servers.
            metadata.addProperty("server_modified", modified);
            // rev depends only on modification time and size; for example, 1000 ms and 5 bytes
            // give 1000 XOR 5 = 1005, which is 0000000000003ed. A rewrite of the same length with
            // the same time therefore keeps its rev, whereas Dropbox gives every revision a new
            // one.
            metadata.addProperty("rev", String.format("%015x", Files.getLastModifiedTime(file).toMillis() ^ content.length));
            metadata.addProperty("size", content.length);
            metadata.addProperty("is_downloadable", true);
            metadata.addProperty("content_hash", contentHash(content));
        }
        return metadata;
    }

    /** Dropbox's content hash: SHA-256 of the SHA-256 hashes of the 4 MiB blocks. */
    static String contentHash(final byte[] content) {
        final MessageDigest overall = sha256();
        for (int offset = 0; offset < content.length; offset += BLOCK) {
            final MessageDigest block = sha256();
            block.update(content, offset, Math.min(BLOCK, content.length - offset));
            overall.update(block.digest());
        }
        return HexFormat.of().formatHex(overall.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON with every character past ASCII escaped, as an HTTP header carries it. */
    private static String ascii(final String json) {
        final StringBuilder text = new StringBuilder();
        json.chars().forEach(c -> text.append(c < 128 ? String.valueOf((char)c) : String.format("\\u%04x", c)));
        return text.toString();
    }
}
