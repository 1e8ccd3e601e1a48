package org.cef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for JCEF's CefApp, the embedded Chromium of KNIME's modern UI. No renderer is rebuilt: the
 * application is Debian's chromium (the command in the system property chromium.command, default chromium),
 * started headless with remote debugging on a free loopback port; each browser is one of its page targets.
 */
public class CefApp {

    /** The states of the application. */
    public enum CefAppState {
        /**
         * Only these three states occur here, each set at once, whereas JCEF's state also passes
         * through intermediate values such as INITIALIZING and SHUTTING_DOWN.
         */
        NONE, INITIALIZED, TERMINATED
    }

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static CefApp instance;

    private static CefAppState state = CefAppState.NONE;

    private final Set<CefClient> clients_ = new HashSet<>();

    private final Process process;

    private final String devTools;

    private final HttpClient http = HttpClient.newHttpClient();

    private CefApp() throws IOException, InterruptedException {
        final var profile = Files.createTempDirectory("chromium");
        process = new ProcessBuilder(System.getProperty("chromium.command", "chromium"), "--headless", "--no-sandbox",
            "--disable-gpu", "--no-first-run", "--password-store=basic", "--remote-debugging-address=127.0.0.1",
            "--remote-debugging-port=0", "--window-size=1400,900", "--user-data-dir=" + profile, "about:blank").start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final CompletableFuture<String> listening = new CompletableFuture<>();
        final Thread reader = new Thread(() -> {
            final Pattern line = Pattern.compile("DevTools listening on ws://([^/]+)/");
            try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                for (String text; (text = err.readLine()) != null;) {
                    final Matcher m = line.matcher(text);
                    if (m.find()) {
                        listening.complete("http://" + m.group(1));
                    }
                }
            } catch (final IOException e) {
                // chromium ended
            }
            listening.completeExceptionally(new IllegalStateException("chromium ended before it listened"));
        }, "chromium output");
        reader.setDaemon(true);
        reader.start();
        try {
            devTools = listening.get(30, TimeUnit.SECONDS);
        } catch (final Exception e) {
            process.destroyForcibly();
            throw new IllegalStateException("Could not start chromium: " + e.getMessage(), e);
        }
    }

    public static synchronized CefAppState getState() {
        return state;
    }

    /** The application, starting chromium on first use. */
    public static synchronized CefApp getInstance() {
        if (instance == null) {
            try {
                instance = new CefApp();
            } catch (final IOException e) {
                throw new IllegalStateException("Could not start chromium: " + e.getMessage(), e);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            state = CefAppState.INITIALIZED;
        }
        return instance;
    }

    public synchronized CefClient createClient() {
        final CefClient client = new CefClient(this);
        clients_.add(client);
        return client;
    }

    /** Closes every browser and ends chromium. */
    public void dispose() {
        synchronized (CefApp.class) {
            instance = null;
            // The state is TERMINATED before chromium has exited, since destroy does not wait,
            // whereas in JCEF dispose reports SHUTTING_DOWN until shutdown has finished.
            state = CefAppState.TERMINATED;
        }
        process.destroy();
    }

    /** One call of chromium's DevTools HTTP interface; its JSON answer. */
    JsonNode devTools(final String method, final String path) {
        try {
            final HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(devTools + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            return answer.body().startsWith("{") || answer.body().startsWith("[") ? MAPPER.readTree(answer.body())
                : MAPPER.createObjectNode();
        } catch (final IOException e) {
            throw new IllegalStateException("chromium does not answer: " + e.getMessage(), e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    HttpClient http() {
        return http;
    }
}
