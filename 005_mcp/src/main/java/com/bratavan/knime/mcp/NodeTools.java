/*
 * Defines the five MCP tools that work on a single node. Each Tool carries a name, a description
 * for the client, a schema of its arguments, two flags and a handler. The handlers unpack
 * Arguments with the same defaults the schemas advertise and pass them on to Operations or
 * JavaInspector. Reading an output table clamps the row count and offset before asking
 * JavaInspector, and withMore then adds a note that tells the caller how to page through the rest
 * of the table.
 */
package com.bratavan.knime.mcp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The MCP tools around single nodes: search, description, settings, output tables, and baselines. */
final class NodeTools {

    /** A ceiling on the table rows one request returns. */
    static final int MAX_ROWS = 1000;

    /** Matches per node search if unspecified. */
    private static final int SEARCH_LIMIT = 10;

    /** Rows per output table if unspecified. */
    private static final int OUTPUT_ROWS = 20;

    /** Table rows per node in a baseline if unspecified. */
    private static final int BASELINE_ROWS = 5;

    /**
     * Only static members are used, and the private constructor prevents instances.
     */
    private NodeTools() {
    }

    /** The node tools, in the order a list shows them: search, description, configure, output, baseline. */
    static List<Tool> all() {
        // Each schema default is the same constant the handler passes to Arguments; limit, for
        // example, is SEARCH_LIMIT (10) in both places, so a client reading the schema learns what
        // an omitted argument means. List.of returns an unmodifiable list in the order written.
        return List.of(
            new Tool(
                "knime_node_search",
                "Searches the node repository: name, factory id (for knime_build_workflow), type, ports, extension. "
                    + "Optionally filtered by extension name. The repository warms up lazily, so an empty result right "
                    + "after start can mean retry.",
                Tool.schema(List.of(),
                    "query", Tool.property("string", "Search text; empty lists every node"),
                    "extension", Tool.property("string", "Only nodes whose extension or vendor name contains this"),
                    "summary", Tool.bool("Node counts per extension instead of nodes", false),
                    "limit", Tool.integer("Maximum nodes to list", SEARCH_LIMIT, 1, 500),
                    "tags", Tool.property("array", "Tags", Map.of("type", "string"))),
                true, false,
                arguments -> Operations.nodeSearch(arguments.string("query"), arguments.string("extension"),
                    arguments.bool("summary", false), arguments.integer("limit", SEARCH_LIMIT),
                    arguments.list("tags"))),
            new Tool(
                "knime_node_description",
                "What a node does and what each of its settings means, with its ports: the text KNIME shows for a "
                    + "node, as plain text. Use it before configuring a node you do not know; the setting names "
                    + "are the titles knime_configure shows.",
                Tool.schema(List.of("factory"), "factory", Tool.property("string", "Factory id from knime_node_search")),
                true, false,
                arguments -> Operations.nodeDescription(arguments.requiredString("factory"))),
            new Tool(
                "knime_configure",
                "The settings of any node, whatever kind of dialog it has. Without values it reads them: each "
                    + "setting with its path and value (modern dialogs add label, type, and description). With "
                    + "values (path to value) it changes them and returns the values read back. A modern dialog is "
                    + "asked through its own service, so a failure here is what a user would hit. A list setting "
                    + "reads and writes as an array. raw: true reads or writes the complete stored settings "
                    + "instead, which also works for classic dialogs that ignore changes made by a program. Paths: "
                    + "a modern dialog's start below its model (readTimeout); raw ones name the top group too "
                    + "(model.readTimeout), as the read shows them. A modern dialog's long values are cut; paths "
                    + "reads just those settings in full.",
                Tool.schema(List.of("nodeId"),
                    "nodeId", Tool.property("string", "Node id such as root:2"),
                    "values", Tool.property("object", "Path to new value"),
                    "raw", Tool.bool("The complete stored settings", false),
                    "paths", Tool.property("array", "Read only these settings, in full", Map.of("type", "string")),
                    "projectId", Tools.PROJECT),
                false, false, arguments -> Operations.configure(arguments.string("projectId"),
                    arguments.requiredString("nodeId"), arguments.map("values"), arguments.bool("raw", false),
                    paths(arguments.list("paths")))),
            new Tool(
                "knime_node_output",
                "The table on an output port of an executed node: columns with types, row count, and the first "
                    + "rows as text. Port 0 gives the flow variables.",
                Tool.schema(List.of("nodeId"),
                    "nodeId", Tool.property("string", "Node id such as root:2"),
                    "port", Tool.integer("Data port; 0 gives the flow variables", Tools.FIRST_DATA_PORT, 0),
                    "rows", Tool.integer("Rows to return", OUTPUT_ROWS, 0, MAX_ROWS),
                    "offset", Tool.integer("Rows to skip, to read on", 0, 0),
                    "projectId", Tools.PROJECT),
                true, false, NodeTools::output),
            new Tool(
                "knime_baseline",
                "Keeps a verified workflow as a regression test. record saves every node's state and the head of "
                    + "each executed table to a file (keep it next to the plug-in). verify compares the workflow "
                    + "now with that file and lists exactly what differs. Execute the workflow first.",
                Tool.schema(List.of("mode", "file"),
                    "mode", Tool.enumProperty("What to do", "record", "verify"),
                    "file", Tool.property("string", "Absolute path of the baseline file"),
                    "rows", Tool.integer("Table rows kept per node", BASELINE_ROWS, 1, MAX_ROWS),
                    "projectId", Tools.PROJECT),
                false, false, arguments -> Operations.baseline(arguments.string("projectId"),
                    arguments.requiredString("mode"), arguments.requiredString("file"),
                    arguments.integer("rows", BASELINE_ROWS))));
    }

    private static Object output(final Arguments arguments) throws Exception {
        // Clamps the values even when a client ignores the schema: rows of 5000 becomes MAX_ROWS
        // (1000), rows of -3 becomes 0, and a negative offset becomes 0. The port defaults to 1
        // because port 0 gives the flow variables.
        final var rows = Math.max(0, Math.min(arguments.integer("rows", OUTPUT_ROWS), MAX_ROWS));
        final var offset = Math.max(0, arguments.integer("offset", 0));
        final var result = JavaInspector.output(arguments.string("projectId"), arguments.requiredString("nodeId"),
            arguments.integer("port", Tools.FIRST_DATA_PORT), offset, rows);
        // withMore receives the clamped offset, so its arithmetic matches the rows that were
        // actually requested.
        return withMore(result, offset);
    }

    /**
     * Names the remaining rows when the returned rows do not reach the end of the table, so the caller knows to read
     * on with "offset".
     */
    static Object withMore(final Object result, final int offset) {
        // Adds "more" only when the result is a map with a numeric rowCount and a list of rows,
        // and rows remain past offset plus those shown. With rowCount 120, offset 20 and 20 rows
        // shown, 120 > 40 holds, so the note says 80 more rows and that offset 40 reads on.
        if (result instanceof Map<?, ?> map && map.get("rowCount") instanceof Number count
            && map.get("rows") instanceof List<?> shown && count.longValue() > offset + shown.size()) {
            // The copy keeps the original entries in their iteration order and leaves the map it
            // was given unchanged.
            final Map<Object, Object> more = new LinkedHashMap<>(map);
            more.put("more", "… " + (count.longValue() - offset - shown.size()) + " more rows; offset "
                + (offset + shown.size()) + " reads on");
            return more;
        }
        // A result that is not such a map, or one whose rows already reach the end of the table,
        // is returned as it is.
        return result;
    }

    /** Keeps the order the caller named the settings in. */
    private static Set<String> paths(final List<?> list) {
        // Each element becomes its String.valueOf text, so a null element becomes "null". A
        // duplicate is dropped and keeps its first position, so ["b", "a", "b"] yields b, a.
        final Set<String> paths = new LinkedHashSet<>();
        list.forEach(path -> paths.add(String.valueOf(path)));
        return paths;
    }
}
