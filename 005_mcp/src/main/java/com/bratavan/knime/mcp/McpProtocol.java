/*
 * The MCP methods over JSON-RPC 2.0: initialize (protocol version, the tools capability, server
 * info with the icons), ping, tools/list and tools/call. Notifications get no answer. A tool's
 * result becomes its content: text as text, images as images, anything else as JSON text; a
 * failing tool answers with isError and its message. In read-only mode only tools that leave the
 * workspace be are listed and callable. Handlers run on the calling (request) thread.
 */
package com.bratavan.knime.mcp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.eclipse.swt.SWTError;
import org.osgi.framework.FrameworkUtil;

/** Answers one JSON-RPC message of an MCP client. */
final class McpProtocol {

    static final String PROTOCOL_VERSION = "2025-06-18";

    private static final Set<String> VERSIONS = Set.of("2024-11-05", "2025-03-26", PROTOCOL_VERSION);

    private final boolean readOnly;

    McpProtocol(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The answer to a request, or null for a notification. */
    Object handle(final Object message) {
        if (!(message instanceof Map<?, ?> request) || !"2.0".equals(request.get("jsonrpc"))
                || !(request.get("method") instanceof String method)) {
            return error(message instanceof Map<?, ?> m ? m.get("id") : null, -32600, "Invalid Request");
        }
        if (!request.containsKey("id")) {
            return null;
        }
        final Object id = request.get("id");
        final Map<?, ?> params = request.get("params") instanceof Map<?, ?> p ? p : Map.of();
        return switch (method) {
            case "initialize" -> result(id, initialize(params));
            case "ping" -> result(id, Map.of());
            case "tools/list" -> result(id, Map.of("tools", tools().stream().map(Tool::listing).toList()));
            case "tools/call" -> call(id, params);
            default -> error(id, -32601, "Method not found: " + method);
        };
    }

    private static Map<String, Object> initialize(final Map<?, ?> params) {
        final Object requested = params.get("protocolVersion");
        final var bundle = FrameworkUtil.getBundle(McpProtocol.class);
        final Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", ClientSetup.SERVER_NAME);
        info.put("title", "BrataVan MCP for KNIME");
        info.put("version", bundle == null ? "0" : bundle.getVersion().toString());
        if (bundle != null) {
            info.put("icons", Icons.load(bundle));
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("protocolVersion", VERSIONS.contains(requested) ? requested : PROTOCOL_VERSION);
        result.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
        result.put("serverInfo", info);
        return result;
    }

    private List<Tool> tools() {
        return Tools.all().stream().filter(tool -> !readOnly || Tools.allowedWhenReadOnly(tool)).toList();
    }

    private Object call(final Object id, final Map<?, ?> params) {
        final Object name = params.get("name");
        final Tool tool = tools().stream().filter(t -> t.name().equals(name)).findFirst().orElse(null);
        if (tool == null) {
            return error(id, -32602, "Unknown tool: " + name + (readOnly ? " (the server only reads)" : ""));
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> arguments = params.get("arguments") instanceof Map<?, ?> a
                ? (Map<String, Object>) a : Map.of();
        final List<Map<String, Object>> content = new ArrayList<>();
        try {
            final Object value = tool.handler().handle(new Arguments(arguments));
            if (value instanceof String text) {
                content.add(text(text));
            } else if (value instanceof Tool.Image image) {
                content.add(image(image));
            } else if (value instanceof List<?> list && !list.isEmpty()
                    && list.stream().allMatch(Tool.Image.class::isInstance)) {
                list.forEach(image -> content.add(image((Tool.Image) image)));
            } else {
                content.add(text(Json.write(value)));
            }
            return result(id, Map.of("content", content, "isError", false));
        } catch (final Exception | LinkageError | SWTError failure) {
            Throwable cause = failure;
            while ((cause instanceof InvocationTargetException || cause instanceof ExecutionException
                    || cause instanceof UndeclaredThrowableException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            content.add(text(cause.getMessage() != null ? cause.getMessage() : cause.toString()));
            return result(id, Map.of("content", content, "isError", true));
        }
    }

    private static Map<String, Object> text(final String text) {
        return Map.of("type", "text", "text", text);
    }

    private static Map<String, Object> image(final Tool.Image image) {
        return Map.of("type", "image", "data", Base64.getEncoder().encodeToString(image.data()), "mimeType",
                image.mimeType());
    }

    private static Map<String, Object> result(final Object id, final Object result) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jsonrpc", "2.0");
        answer.put("id", id);
        answer.put("result", result);
        return answer;
    }

    private static Map<String, Object> error(final Object id, final int code, final String message) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jsonrpc", "2.0");
        answer.put("id", id);
        answer.put("error", Map.of("code", code, "message", message));
        return answer;
    }
}
