/*
 * One tool of the server: its name, what it does, the JSON schema of its arguments, whether it
 * only reads, and the handler that runs it. described gives the same tool with the title and the
 * hints a client shows. The static helpers build the schemas: an object with required names and
 * properties, a typed property, a bounded whole number, a boolean and a choice of texts. Image is
 * a picture a handler returns.
 */
package com.bratavan.knime.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A tool the MCP server offers. */
final class Tool {

    /** Runs the tool with the client's arguments; the result becomes the tool's content. */
    @FunctionalInterface
    interface Handler {
        Object handle(Arguments arguments) throws Exception;
    }

    /** A picture a tool returns, as bytes of its MIME type. */
    record Image(byte[] data, String mimeType) {

        static Image png(final byte[] data) {
            return new Image(data, "image/png");
        }
    }

    private final String name;
    private final String description;
    private final Map<String, Object> inputSchema;
    private final boolean readOnly;
    private final Handler handler;
    private final Map<String, Object> annotations;

    /**
     * @param touchesUi whether the tool works through KNIME's screens; it changes nothing here, as
     *            every handler runs on the request thread and those that touch widgets move there
     *            themselves
     */
    Tool(final String name, final String description, final Map<String, Object> inputSchema,
            final boolean readOnly, final boolean touchesUi, final Handler handler) {
        this(name, description, inputSchema, readOnly, handler, Map.of("readOnlyHint", readOnly));
    }

    private Tool(final String name, final String description, final Map<String, Object> inputSchema,
            final boolean readOnly, final Handler handler, final Map<String, Object> annotations) {
        this.name = name;
        this.description = description;
        this.inputSchema = inputSchema;
        this.readOnly = readOnly;
        this.handler = handler;
        this.annotations = annotations;
    }

    String name() {
        return name;
    }

    boolean readOnly() {
        return readOnly;
    }

    Handler handler() {
        return handler;
    }

    /** The same tool with the title and the hints a client shows for it. */
    Tool described(final String title, final boolean destructive, final boolean idempotent,
            final boolean openWorld) {
        final Map<String, Object> hints = new LinkedHashMap<>();
        hints.put("title", title);
        hints.put("readOnlyHint", readOnly);
        hints.put("destructiveHint", destructive);
        hints.put("idempotentHint", idempotent);
        hints.put("openWorldHint", openWorld);
        return new Tool(name, description, inputSchema, readOnly, handler, hints);
    }

    /** The tool as tools/list shows it. */
    Map<String, Object> listing() {
        final Map<String, Object> listing = new LinkedHashMap<>();
        listing.put("name", name);
        if (annotations.containsKey("title")) {
            listing.put("title", annotations.get("title"));
        }
        listing.put("description", description);
        listing.put("inputSchema", inputSchema);
        listing.put("annotations", annotations);
        return listing;
    }

    /** An object schema: the required property names, then name and property pairs. */
    static Map<String, Object> schema(final List<String> required, final Object... properties) {
        final Map<String, Object> byName = new LinkedHashMap<>();
        for (int i = 0; i + 1 < properties.length; i += 2) {
            byName.put((String) properties[i], properties[i + 1]);
        }
        final Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", byName);
        if (!required.isEmpty()) {
            schema.put("required", required);
        }
        return schema;
    }

    static Map<String, Object> property(final String type, final String description) {
        final Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", type);
        property.put("description", description);
        return property;
    }

    /** An array property with the schema of its items. */
    static Map<String, Object> property(final String type, final String description, final Map<String, Object> items) {
        final Map<String, Object> property = property(type, description);
        property.put("items", items);
        return property;
    }

    static Map<String, Object> integer(final String description, final int defaultValue, final int minimum,
            final int maximum) {
        final Map<String, Object> property = property("integer", description);
        property.put("default", defaultValue);
        property.put("minimum", minimum);
        property.put("maximum", maximum);
        return property;
    }

    /** A whole number with a lower bound only. */
    static Map<String, Object> integer(final String description, final int defaultValue, final int minimum) {
        final Map<String, Object> property = property("integer", description);
        property.put("default", defaultValue);
        property.put("minimum", minimum);
        return property;
    }

    static Map<String, Object> bool(final String description, final boolean defaultValue) {
        final Map<String, Object> property = property("boolean", description);
        property.put("default", defaultValue);
        return property;
    }

    static Map<String, Object> enumProperty(final String description, final String... values) {
        final Map<String, Object> property = property("string", description);
        property.put("enum", List.of(values));
        return property;
    }
}
