package stubs.bratavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the BrataVan web site and REST API on loopback: the home page and
 * GET /api/plugin/configuration, answered from the data files beside this class. Start: BrataVanServer [port].
 */
public final class BrataVanServer {

    private final HttpServer server;

    public BrataVanServer(final int port) throws IOException {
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

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath();
        if ("/".equals(path)) {
            send(exchange, 200, "text/html; charset=utf-8", data("index.html"));
        } else if ("/api/plugin/configuration".equals(path) && "GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "application/json", data("configuration.json"));
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes());
        }
    }

    private static byte[] data(final String name) throws IOException {
        try (InputStream in = BrataVanServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
        throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    public static void main(final String[] args) throws IOException {
        final BrataVanServer server = new BrataVanServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
