package com.bratavan.knime.mcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Streamable-HTTP transport for the MCP protocol: a single POST endpoint
 * that answers JSON-RPC, with no streams and no sessions.
 *
 * Safety comes in three independent layers: a bind to loopback only, an
 * Origin/Host check against DNS rebinding, and a per-instance Bearer token.
 */
final class McpHttpServer {

    // Largest accepted request body: 16 MiB.
    private static final int MAX_BODY = 16 * 1024 * 1024;

    private final McpProtocol protocol;
    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * volatile so a token swapped by setToken is seen by the handler threads without locking.
     */
    private volatile byte[] token;

    /**
     * @param port 0 lets the system choose; {@link #port()} reports the actual one
     */
    McpHttpServer(int port, String token, McpProtocol protocol) throws IOException {
        // The token is validated first, so a blank one fails before any socket is bound.
        setToken(token);
        this.protocol = protocol;
        // A backlog of 0 asks HttpServer for the system default.
        this.http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 0);
        // Cached pool: sequential requests reuse a thread, concurrent ones run
        // in parallel.
        this.executor = Executors.newCachedThreadPool(task -> {
            var t = new Thread(task, "knime-mcp");
            // Daemon threads do not keep the JVM running after the rest of the program ends.
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/mcp", this::handle);
    }

    /** Swaps the token. */
    void setToken(String token) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("BrataVan MCP for KNIME needs a token");
        }
        this.token = token.getBytes(StandardCharsets.UTF_8);
    }

    void start() {
        http.start();
    }

    void stop() {
        // stop(0) does not wait for running exchanges, and shutdownNow interrupts the worker
        // threads.
        http.stop(0);
        executor.shutdownNow();
    }

    int port() {
        // This reports the actual bound port, which is what callers need when the constructor got
        // 0.
        return http.getAddress().getPort();
    }

    // --- protection layers -------------------------------------------

    /** Host header guards against DNS rebinding: only the literal loopback forms pass. */
    static boolean allowedHost(String host, int port) {
        // The port must be present and match exactly: for port 8080, "localhost:8080" passes but
        // "localhost" or "localhost:80" does not.
        return host != null && (host.equals("127.0.0.1:" + port)
                || host.equals("localhost:" + port)
                || host.equals("[::1]:" + port));
    }

    /** An absent Origin (clients that are not a browser) passes; only loopback origins pass otherwise. */
    static boolean allowedOrigin(String origin) {
        if (origin == null) {
            return true;
        }
        // The literal origin "null", which browsers send from opaque contexts, is rejected rather
        // than treated as absent.
        if ("null".equals(origin)) {
            return false;
        }
        try {
            // URI.getHost keeps the brackets of an IPv6 literal, hence "[::1]". The origin's port
            // is not checked. An origin without a scheme, such as "localhost:3000", has no host
            // and fails.
            var host = URI.create(origin).getHost();
            return "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** Bearer token, compared in constant time. */
    boolean authorized(String header) {
        // The scheme match is case-sensitive and needs the single space.
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        // Surrounding spaces around the token are trimmed before comparing.
        var presented = header.substring("Bearer ".length()).trim()
                .getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual protects against timing attacks.
        return MessageDigest.isEqual(token, presented);
    }

    // --- HTTP handler --------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            var headers = ex.getRequestHeaders();

            // Host and Origin are checked before the token, and the token before the method. A
            // request from a foreign origin gets 403 even with a valid token, and a wrong method
            // is only reported to authorized callers.
            if (!allowedHost(headers.getFirst("Host"), port())
                    || !allowedOrigin(headers.getFirst("Origin"))) {
                send(ex, 403, "text/plain", "Forbidden");
                return;
            }
            if (!authorized(headers.getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                send(ex, 401, "text/plain", "Missing or wrong token");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, "text/plain", "Only POST");
                return;
            }

            Object message;
            try {
                // readBody's size error is also an IllegalArgumentException, so an oversized body
                // gets the same 400 Parse error as invalid JSON.
                message = Json.parse(readBody(ex));
            } catch (IllegalArgumentException badJson) {
                // The error carries no id because none could be read from an unparsable body.
                send(ex, 400, "application/json", Json.write(Map.of(
                        "jsonrpc", "2.0",
                        "error", Map.<String, Object>of("code", -32700, "message", "Parse error"))));
                return;
            }

            Object response;
            if (message instanceof List<?> batch) {
                // A batch answers with an array; a batch of notifications not at all.
                var answers = new ArrayList<>();
                for (var single : batch) {
                    // A null result from protocol.handle means the message needs no reply, as for
                    // a notification.
                    var answer = protocol.handle(single);
                    if (answer != null) {
                        answers.add(answer);
                    }
                }
                // An empty batch array also ends up as null and gets the bodiless 202.
                response = answers.isEmpty() ? null : answers;
            } else {
                response = protocol.handle(message);
            }

            if (response == null) {
                // Only notifications: no body, per the spec.
                ex.sendResponseHeaders(202, -1);
                ex.close();
            } else {
                send(ex, 200, "application/json", Json.write(response));
            }
        } catch (RuntimeException crash) {
            // A handler crash must not leave the client hanging.
            send(ex, 500, "text/plain", String.valueOf(crash));
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (var in = ex.getRequestBody()) {
            // Reading one byte past the limit separates a body of exactly 16 MiB, which is
            // allowed, from a larger one without reading the rest.
            var bytes = in.readNBytes(MAX_BODY + 1);
            if (bytes.length > MAX_BODY) {
                throw new IllegalArgumentException("The request is too large");
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, String body)
            throws IOException {
        var data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        // The body is fully encoded before headers are sent, so its exact length is declared.
        ex.sendResponseHeaders(status, data.length);
        try (var out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
