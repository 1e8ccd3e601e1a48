/*
 * Drives the MCP server end to end from the test process. One server is started under a temporary
 * directory before all tests and stopped after them, so every test shares it, and any test that
 * stops it or changes its token or port must restore it. Requests go through Mcp.http, whose
 * result has the status line first and the body second, or through Mcp.rpc and Mcp.tool for
 * JSON-RPC calls. The last tests use McpProtocol, Json and Arguments directly, without HTTP.
 */
package com.bratavan.knime.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's start, stop, token and port, and the protocol over HTTP. */
class ServerTest {

    /**
     * JUnit fills this static field once for the class, so the handshake file and the stored token
     * of every test land under the same directory.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Mcp.start(dir);
    }

    @AfterAll
    static void stop() {
        Mcp.stop();
    }

    /**
     * The handshake file is expected under the instances folder, named by this process's id.
     */
    private static Path handshake() {
        return dir.resolve(".bratavan/mcp/instances/" + ProcessHandle.current().pid() + ".json");
    }

    @Test
    void theEnabledPropertyStartsItWithTheGivenTokenAndAHandshakeThatStopRemoves() throws Exception {
        // The server started in start() must already be running with the token taken from the
        // property and marked as given rather than generated.
        final ServerComponent.Running running = ServerComponent.running();
        assertEquals("t0k", running.token());
        assertTrue(running.tokenGiven());
        // A plain text match is used, so the URL must appear exactly as the url field of the
        // handshake JSON.
        assertTrue(Files.readString(handshake()).contains("\"url\":\"" + running.url() + "\""));

        // Stopping must also delete the handshake file. The restart keeps the server running for
        // the later tests, and the ping with the same token shows it still accepts that token.
        assertTrue(ServerComponent.apply(false));
        assertNull(ServerComponent.running());
        assertFalse(Files.exists(handshake()));
        assertTrue(ServerComponent.apply(true));
        // The status line's second word is the code, so "HTTP/1.1 200 OK" yields "200".
        assertEquals("200", Mcp.http("POST", null, "t0k", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}")[0]
            .split(" ")[1]);
    }

    @Test
    void aStoredTokenIsOwnerOnlyAndRenewableAndATakenDefaultPortFallsBackToAFreeOne() throws Exception {
        // With neither property set, the server has to generate and store its own token and try
        // the default port.
        System.clearProperty("com.bratavan.knime.mcp.token");
        System.clearProperty("com.bratavan.knime.mcp.port");
        ServerSocket taken = null;
        try {
            // Binding the default port on loopback forces the fallback. If another program already
            // holds the port, the bind throws and that program forces the fallback instead.
            try {
                taken = new ServerSocket(Settings.DEFAULT_PORT, 0, java.net.InetAddress.getLoopbackAddress());
            } catch (final IOException alreadyTaken) {
                // taken by another program: the server must fall back all the same
            }
            ServerComponent.apply(false);
            // Restarting makes the server read the cleared properties.
            assertTrue(ServerComponent.apply(true));
            final ServerComponent.Running running = ServerComponent.running();
            assertFalse(running.tokenGiven());
            assertTrue(running.fellBackToFreePort());
            final Path tokenFile = dir.resolve(".bratavan/mcp/token");
            // The token file holds exactly the token, with no newline, and is readable and
            // writable by the owner only; this check needs a POSIX file system.
            assertEquals(running.token(), Files.readString(tokenFile));
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(tokenFile)));

            // After renewal the old token must be refused with 401 and the new one accepted.
            ServerComponent.renewToken();
            final String renewed = ServerComponent.running().token();
            assertNotEquals(running.token(), renewed);
            final String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
            assertTrue(Mcp.http("POST", null, running.token(), ping)[0].contains(" 401 "));
            assertTrue(Mcp.http("POST", null, renewed, ping)[0].contains(" 200 "));
        } finally {
            // Releases the port and restores the token and port 0 before a restart, so the
            // remaining tests find the server as start() left it; port 0 lets the system pick a
            // free port.
            if (taken != null) {
                taken.close();
            }
            System.setProperty("com.bratavan.knime.mcp.token", "t0k");
            System.setProperty("com.bratavan.knime.mcp.port", "0");
            ServerComponent.apply(false);
            ServerComponent.apply(true);
        }
    }

    @Test
    void httpLayersGuardTheProtocol() throws Exception {
        // Each request differs from a valid ping in one respect only, so each status can be traced
        // to a single check.
        final String ping = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"ping\"}";
        // A foreign Host value is refused with 403 even when the token is right.
        assertTrue(Mcp.http("POST", "evil.example:80", "t0k", ping)[0].contains(" 403 "));
        // A missing token and a wrong token both give 401.
        assertTrue(Mcp.http("POST", null, null, ping)[0].contains(" 401 "));
        assertTrue(Mcp.http("POST", null, "wrong", ping)[0].contains(" 401 "));
        assertTrue(Mcp.http("GET", null, "t0k", "")[0].contains(" 405 "));
        // Malformed JSON must give HTTP 400 and the JSON-RPC parse error code -32700 in the body,
        // which is printed if the check fails.
        final String[] bad = Mcp.http("POST", null, "t0k", "{bad");
        assertTrue(bad[0].contains(" 400 ") && bad[1].contains("-32700"), bad[1]);
        // A message without an id is a notification, so no reply body is due and the server
        // answers 202.
        assertTrue(Mcp.http("POST", null, "t0k", "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}")[0]
            .contains(" 202 "));
        // A batch answers with an array that holds only the ping's response; the second entry has
        // no id, so it gets no entry even though its method is unknown.
        assertEquals("[{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{}}]",
            Mcp.http("POST", null, "t0k", "[" + ping + ",{\"jsonrpc\":\"2.0\",\"method\":\"x\"}]")[1]);
    }

    @Test
    @SuppressWarnings("unchecked")
    void initializeListAndCallAnswerAsMcpSays() throws Exception {
        // The initialize result must echo the requested protocol version and declare the tools
        // capability with listChanged set to false.
        final Map<String, Object> init =
            (Map<String, Object>)Mcp.rpc("initialize", Map.of("protocolVersion", "2025-03-26")).get("result");
        assertEquals("2025-03-26", init.get("protocolVersion"));
        assertEquals(Map.of("tools", Map.of("listChanged", false)), init.get("capabilities"));
        assertEquals("knime", ((Map<String, Object>)init.get("serverInfo")).get("name"));

        final List<Object> tools = (List<Object>)((Map<String, Object>)Mcp.rpc("tools/list", Map.of()).get("result"))
            .get("tools");
        // This count must change whenever a tool is added or removed.
        assertEquals(26, tools.size());
        // An unknown method gives -32601, and a tools/call naming an unknown tool gives -32602.
        assertEquals(-32601, ((Map<String, Object>)Mcp.rpc("nope", Map.of()).get("error")).get("code"));
        assertEquals(-32602,
            ((Map<String, Object>)Mcp.rpc("tools/call", Map.of("name", "nope")).get("error")).get("code"));
        // Mcp.tool turns a tool error into an AssertionError, whose message must name the missing
        // argument.
        final AssertionError failed = assertThrows(AssertionError.class, () -> Mcp.tool("knime_configure", "{}"));
        assertTrue(failed.getMessage().contains("Missing argument: nodeId"), failed.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void readOnlyOffersOnlyToolsThatLeaveTheWorkspaceBe() {
        // The read-only protocol is built directly, and handle takes a request map and returns the
        // response map.
        final McpProtocol readOnly = new McpProtocol(true);
        final List<Map<String, Object>> tools = (List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)readOnly
            .handle(Map.of("jsonrpc", "2.0", "id", 1, "method", "tools/list"))).get("result")).get("tools");
        final List<Object> names = tools.stream().map(t -> t.get("name")).map(Object.class::cast).toList();
        assertTrue(names.contains("knime_status") && names.contains("knime_workflows"), names.toString());
        assertFalse(names.contains("knime_save") || names.contains("knime_call") || names.contains("knime_configure"),
            names.toString());
        // A write tool is not only left out of the list but also refused with an error when called
        // by name.
        final Map<String, Object> refused = (Map<String, Object>)readOnly.handle(Map.of("jsonrpc", "2.0", "id", 2,
            "method", "tools/call", "params", Map.of("name", "knime_save")));
        assertTrue(String.valueOf(refused.get("error")).contains("only reads"), String.valueOf(refused));
    }

    @Test
    void jsonKeepsOrderAndTypesNumbersAndArgumentsConvert() {
        // Key order b before a must survive the round trip. A number that fits an int parses as
        // Integer, 2147483648 (one above Integer.MAX_VALUE) parses as Long, and 1.5 parses as
        // Double.
        final Object parsed = Json.parse("{\"b\":1,\"a\":[2147483648,1.5,\"x\\n\",true,null]}");
        assertEquals("{\"b\":1,\"a\":[2147483648,1.5,\"x\\n\",true,null]}", Json.write(parsed));
        final List<?> values = (List<?>)((Map<?, ?>)parsed).get("a");
        assertEquals(Integer.class, ((Map<?, ?>)parsed).get("b").getClass());
        assertEquals(Long.class, values.get(0).getClass());
        assertEquals(Double.class, values.get(1).getClass());
        // A key with no value and trailing content after the top-level value are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{\"a\":}"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("[1] 2"));

        // Arguments converts between types: "12" becomes 12, "true" becomes true and the number 3
        // becomes "3". Missing keys yield the default, null or an empty collection, requiredString
        // throws, and "true" is not accepted as an integer.
        final Arguments arguments = new Arguments(Map.of("n", "12", "b", "true", "s", 3));
        assertEquals(12, arguments.integer("n", 0));
        assertEquals(5, arguments.integer("missing", 5));
        assertTrue(arguments.bool("b", false));
        assertEquals("3", arguments.string("s"));
        assertNull(arguments.string("missing"));
        assertTrue(arguments.list("missing").isEmpty() && arguments.map("missing").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> arguments.requiredString("missing"));
        assertThrows(IllegalArgumentException.class, () -> arguments.integer("b", 0));
    }
}
