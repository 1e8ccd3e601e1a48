package org.cef.browser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for JCEF's CefBrowser: one page target of chromium, spoken to over its DevTools WebSocket; the
 * DevTools client hands each call on as it is.
 */
public class CefBrowser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final AtomicInteger IDENTIFIERS = new AtomicInteger();

    private final int identifier = IDENTIFIERS.incrementAndGet();

    private final String targetId;

    private final Supplier<JsonNode> targets;

    private final Runnable close;

    private final WebSocket socket;

    private final AtomicInteger calls = new AtomicInteger();

    private final Map<Integer, CompletableFuture<String>> pending = new ConcurrentHashMap<>();

    private volatile boolean closed;

    public CefBrowser(final String targetId, final String webSocket, final HttpClient http,
        final Supplier<JsonNode> targets, final Runnable close) {
        this.targetId = targetId;
        this.targets = targets;
        this.close = close;
        socket = http.newWebSocketBuilder().buildAsync(URI.create(webSocket), new WebSocket.Listener() {
            private final StringBuilder message = new StringBuilder();

            @Override
            public CompletionStage<?> onText(final WebSocket ws, final CharSequence data, final boolean last) {
                message.append(data);
                if (last) {
                    answer(message.toString());
                    message.setLength(0);
                }
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(final WebSocket ws, final int status, final String reason) {
                gone();
                return null;
            }

            @Override
            public void onError(final WebSocket ws, final Throwable error) {
                gone();
            }
        }).join();
    }

    private void answer(final String text) {
        try {
            final JsonNode message = MAPPER.readTree(text);
            // Messages that carry no id of a pending call, such as DevTools events, are dropped,
            // so nothing can listen for them, whereas JCEF's DevTools client passes events to
            // registered listeners.
            final CompletableFuture<String> call = message.has("id") ? pending.remove(message.get("id").asInt()) : null;
            if (call != null && message.has("error")) {
                call.completeExceptionally(new IllegalStateException(message.get("error").path("message").asText()));
            } else if (call != null) {
                call.complete(MAPPER.writeValueAsString(message.get("result")));
            }
        } catch (final Exception e) {
            // not a DevTools message
        }
    }

    private void gone() {
        closed = true;
        pending.values().forEach(call -> call.completeExceptionally(new IllegalStateException("The page closed")));
    }

    public int getIdentifier() {
        return identifier;
    }

    /** The URL the page shows now. */
    public String getURL() {
        for (final JsonNode target : targets.get()) {
            if (targetId.equals(target.path("id").asText())) {
                return target.path("url").asText();
            }
        }
        return "";
    }

    public boolean isClosedOrClosing() {
        return closed;
    }

    public void loadURL(final String url) {
        getDevToolsClient().executeDevToolsMethod("Page.navigate", MAPPER.createObjectNode().put("url", url).toString());
    }

    public void reload() {
        getDevToolsClient().executeDevToolsMethod("Page.reload", "{}");
    }

    public void close(final boolean force) {
        // force is not read: the target is closed at once through the DevTools HTTP interface,
        // whereas in JCEF a false force lets the page's beforeunload handling run first.
        closed = true;
        close.run();
    }

    public CefDevToolsClient getDevToolsClient() {
        return new CefDevToolsClient() {
            @Override
            public CompletableFuture<String> executeDevToolsMethod(final String method, final String parametersAsJson) {
                return execute(method, parametersAsJson);
            }
        };
    }

    private CompletableFuture<String> execute(final String method, final String parametersAsJson) {
        final CompletableFuture<String> call = new CompletableFuture<>();
        if (closed) {
            call.completeExceptionally(new IllegalStateException("The page closed"));
            return call;
        }
        final int id = calls.incrementAndGet();
        pending.put(id, call);
        try {
            final ObjectNode request = MAPPER.createObjectNode().put("id", id).put("method", method);
            request.set("params", MAPPER.readTree(parametersAsJson == null ? "{}" : parametersAsJson));
            synchronized (socket) {
                socket.sendText(request.toString(), true).join();
            }
        } catch (final Exception e) {
            pending.remove(id);
            call.completeExceptionally(e);
        }
        return call;
    }
}
