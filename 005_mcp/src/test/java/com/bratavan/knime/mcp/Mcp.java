package com.bratavan.knime.mcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.stub.Host;

import stubs.bratavan.BrataVanServer;

/** Test helper: the program started with the MCP server on, and raw HTTP to it. */
final class Mcp {

    static BrataVanServer bratavan;

    /** The server's port when the program runs in a process of its own; 0 for the one in this process. */
    static int port;

    private Mcp() {}

    /** Starts the host with this part, the BrataVan stand-in and the MCP server (token t0k, a free port). */
    static void start(final Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        System.setProperty("com.bratavan.knime.mcp.enabled", "true");
        System.setProperty("com.bratavan.knime.mcp.token", "t0k");
        System.setProperty("com.bratavan.knime.mcp.port", "0");
        bratavan = new BrataVanServer(0);
        final Path customization = dir.resolve("customization.ini");
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + bratavan.url() + "\n");
        Host.start("-data", dir.resolve("ws").toString(), "-pluginCustomization", customization.toString());
    }

    static void stop() {
        Host.stop();
        bratavan.stop();
        for (final String key : List.of("enabled", "token", "port")) {
            System.clearProperty("com.bratavan.knime.mcp." + key);
        }
    }

    /** Status line and body of a raw HTTP request to the server. */
    static String[] http(final String method, final String host, final String token, final String body)
        throws IOException {
        final int port = Mcp.port != 0 ? Mcp.port : ServerComponent.running().port();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            final byte[] content = body.getBytes(StandardCharsets.UTF_8);
            final OutputStream out = socket.getOutputStream();
            out.write((method + " /mcp HTTP/1.1\r\nHost: " + (host == null ? "127.0.0.1:" + port : host) + "\r\n"
                + (token == null ? "" : "Authorization: Bearer " + token + "\r\n") + "Content-Length: "
                + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            // Read as long as Content-Length says: a child process that the program starts (the browser's) may
            // hold the connection open.
            final InputStream in = socket.getInputStream();
            final ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
                final int next = in.read();
                if (next < 0) {
                    throw new IOException("Closed before the headers' end: " + head);
                }
                head.write(next);
            }
            final String headers = head.toString(StandardCharsets.UTF_8);
            final Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(headers);
            final byte[] answer = length.find() ? in.readNBytes(Integer.parseInt(length.group(1))) : new byte[0];
            return new String[]{headers.substring(0, headers.indexOf("\r\n")), new String(answer, StandardCharsets.UTF_8)};
        }
    }

    /** The JSON answer to a JSON-RPC request. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> rpc(final String method, final Object params) throws IOException {
        final String[] answer = http("POST", null, "t0k",
            Json.write(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params)));
        return (Map<String, Object>)Json.parse(answer[1]);
    }

    /** A tool's text content; the tool's error as an AssertionError. */
    @SuppressWarnings("unchecked")
    static String tool(final String name, final String arguments) throws IOException {
        final Map<String, Object> result =
            (Map<String, Object>)rpc("tools/call", Map.of("name", name, "arguments", Json.parse(arguments))).get("result");
        final String text = (String)((List<Map<String, Object>>)result.get("content")).get(0).get("text");
        if (Boolean.TRUE.equals(result.get("isError"))) {
            throw new AssertionError(name + ": " + text);
        }
        return text;
    }
}
