/*
 * The MCP server as part of the plug-in's life. The bundle's start hands its context to the
 * inspectors and starts the server when -Dcom.bratavan.knime.mcp.enabled or, without it, the
 * stored switch says so; the bundle's stop stops it. The token comes from
 * -Dcom.bratavan.knime.mcp.token or else from the token file, made on first use; the port from
 * -Dcom.bratavan.knime.mcp.port, or else 7287 and a free port when 7287 is taken. While it runs, a
 * handshake file tells others where it listens.
 */
package com.bratavan.knime.mcp;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.knime.core.node.NodeLogger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Starts, stops and reports the MCP server. */
public final class ServerComponent implements BundleActivator {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerComponent.class);

    /** The running server's address, token and where they came from. */
    record Running(String url, int port, String token, boolean tokenGiven, boolean fellBackToFreePort) {}

    private static McpHttpServer server;

    private static Running running;

    private static Settings settings;

    @Override
    public void start(final BundleContext context) {
        Environment.setContext(context);
        JavaInspector.setContext(context);
        EclipseInspector.setContext(context);
        if (Settings.from(System.getProperties(), Preferences.enabled()).enabled()) {
            apply(true);
        }
    }

    @Override
    public void stop(final BundleContext context) {
        apply(false);
    }

    /** The running server, or null while it is off. */
    static synchronized Running running() {
        return running;
    }

    /** Starts or stops the server; false when it should run but could not start. */
    static synchronized boolean apply(final boolean wanted) {
        if (wanted == (server != null)) {
            return true;
        }
        if (!wanted) {
            server.stop();
            Handshake.delete(settings.instancesDir(), ProcessHandle.current().pid());
            server = null;
            running = null;
            LOGGER.info("MCP server stopped");
            return true;
        }
        McpHttpServer http = null;
        try {
            settings = Settings.from(System.getProperties(), true);
            final boolean given = settings.token() != null;
            final String token = given ? settings.token() : storedToken(settings.tokenFile());
            final McpProtocol protocol = new McpProtocol(settings.readOnly());
            boolean fellBack = false;
            if (settings.port() != null) {
                http = new McpHttpServer(settings.port(), token, protocol);
            } else {
                try {
                    http = new McpHttpServer(Settings.DEFAULT_PORT, token, protocol);
                } catch (final BindException taken) {
                    http = new McpHttpServer(0, token, protocol);
                    fellBack = true;
                }
            }
            http.start();
            server = http;
            running = new Running("http://127.0.0.1:" + http.port() + "/mcp", http.port(), token, given, fellBack);
            writeHandshake();
            LOGGER.info("MCP server listens on " + running.url());
            return true;
        } catch (final IOException | RuntimeException e) {
            LOGGER.error("The MCP server could not start: " + e.getMessage(), e);
            if (http != null) {
                http.stop();
            }
            server = null;
            running = null;
            return false;
        }
    }

    /** Replaces the stored token; clients with the old one are refused from now on. */
    static synchronized void renewToken() throws IOException {
        if (running == null || running.tokenGiven()) {
            throw new IllegalStateException("The token can only be renewed while the server runs with a stored token");
        }
        final String token = newToken();
        SecureFile.write(settings.tokenFile(), token);
        server.setToken(token);
        running = new Running(running.url(), running.port(), token, false, running.fellBackToFreePort());
        writeHandshake();
    }

    private static void writeHandshake() throws IOException {
        final long pid = ProcessHandle.current().pid();
        Handshake.write(settings.instancesDir(), pid, Handshake.contents(pid, running.port(), running.token(),
                Environment.workspace(), Environment.knimeVersion(), Environment.hasUi()));
    }

    private static String storedToken(final Path file) throws IOException {
        if (Files.exists(file)) {
            final String token = Files.readString(file).trim();
            if (!token.isEmpty()) {
                return token;
            }
        }
        final String token = newToken();
        SecureFile.write(file, token);
        return token;
    }

    private static String newToken() {
        final byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
