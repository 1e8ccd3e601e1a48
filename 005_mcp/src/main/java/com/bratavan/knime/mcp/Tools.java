/*
 * Assembles the catalog of tools the server offers. all() gathers the tools of five area classes
 * in a fixed order, then gives each tool whose name appears in META that entry's title and its
 * destructive, idempotent and open-world flags. The reads, adds and changes helpers fix the flag
 * pattern for each kind of tool, so only knime_call needs a Meta built by hand. The class also
 * holds small pieces the area classes share: argument conversion, the common projectId property, a
 * default timeout, the first data port index, the read-only filter and the set of tools that act
 * through windows.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The catalog of tools the MCP server exposes, gathered from one class per
 * area, together with how each tool presents itself.
 */
final class Tools {

    /** How a tool presents itself to the client, beside its code-side facts. */
    record Meta(String title, boolean destructive, boolean idempotent, boolean openWorld) {}

    /**
     * Holds only static members and is never instantiated.
     */
    private Tools() {}

    /** For tools that only look. */
    private static Meta reads(String title) {
        // Looking leaves the workspace as it was, so the tool is never destructive, is always
        // idempotent and is not open-world.
        return new Meta(title, false, true, false);
    }

    /** For tools that add things; idempotent when calling them twice changes nothing further. */
    private static Meta adds(String title, boolean idempotent) {
        // Adding removes nothing, so destructive stays false; e.g. adds("Open Workflow", true)
        // gives Meta("Open Workflow", false, true, false).
        return new Meta(title, false, idempotent, false);
    }

    /** For tools that change or remove something that was there. */
    private static Meta changes(String title, boolean idempotent) {
        // Always marks the tool destructive, while idempotence is chosen per tool: in META, saving
        // is true and deleting a workflow is false.
        return new Meta(title, true, idempotent, false);
    }

    /**
     * Presentation for every tool by name, the title included; a tool without
     * an entry keeps its own description.
     */
    static final Map<String, Meta> META = Map.ofEntries(
            Map.entry("knime_status", reads("KNIME Status")),
            Map.entry("knime_plugins", reads("Installed Plug-ins")),
            Map.entry("knime_preferences", changes("Plug-in Preferences", true)),
            Map.entry("knime_views", adds("Application Views", true)),
            Map.entry("knime_logs", reads("KNIME Logs")),
            Map.entry("knime_diagnose", reads("Diagnose Problems")),
            Map.entry("knime_workflows", reads("List Workflows")),
            Map.entry("knime_workflow", reads("Read Workflow")),
            Map.entry("knime_open_workflow", adds("Open Workflow", true)),
            Map.entry("knime_close_workflow", changes("Close Workflow", false)),
            Map.entry("knime_delete_workflow", changes("Delete Workflow", false)),
            Map.entry("knime_build_workflow", adds("Build Workflow", false)),
            Map.entry("knime_execute", changes("Execute Nodes", false)),
            Map.entry("knime_save", changes("Save Workflow", true)),
            Map.entry("knime_edit_workflow", changes("Edit Workflow", false)),
            Map.entry("knime_node_search", reads("Search Nodes")),
            Map.entry("knime_configure", changes("Configure Node", true)),
            Map.entry("knime_node_output", reads("Read Node Output")),
            Map.entry("knime_node_description", reads("Node Description")),
            Map.entry("knime_baseline", changes("Workflow Baseline", true)),
            Map.entry("knime_ui", reads("Read Screen")),
            Map.entry("knime_ui_act", changes("Act on Screen", false)),
            Map.entry("knime_switch_ui", adds("Switch UI", true)),
            Map.entry("knime_api", reads("Search KNIME APIs")),
            Map.entry("knime_call", new Meta("Call KNIME API", true, false, true)),
            Map.entry("knime_recipe", reads("Recipes")));

    /** Tools that work through KNIME's windows. */
    static final Set<String> WINDOW_TOOLS = Set.of("knime_ui", "knime_ui_act", "knime_switch_ui", "knime_views",
            "knime_preferences", "knime_open_workflow", "knime_close_workflow", "knime_delete_workflow");

    /** Whether a tool may run while the server reads only: only tools that leave the workspace be. */
    static boolean allowedWhenReadOnly(final Tool tool) {
        // readOnly() alone does not decide: knime_call is refused by name whatever its own flag
        // says, and its META entry is the only one marked open-world.
        return tool.readOnly() && !"knime_call".equals(tool.name());
    }

    /** The full catalog, with the descriptions the tools themselves state. */
    static List<Tool> all() {
        // The order of concatenation sets the catalog order: application, workflow, node, UI, then
        // API tools.
        final var defined = new ArrayList<Tool>();
        defined.addAll(ApplicationTools.all());
        defined.addAll(WorkflowTools.all());
        defined.addAll(NodeTools.all());
        defined.addAll(UiTools.all());
        defined.addAll(ApiTools.all());

        final var tools = new ArrayList<Tool>();
        // A tool without a META entry passes through unchanged; one with an entry is replaced by
        // what described() returns for that entry's title and flags.
        for (final var tool : defined) {
            final var meta = META.get(tool.name());
            tools.add(meta == null ? tool
                    : tool.described(meta.title(), meta.destructive(), meta.idempotent(), meta.openWorld()));
        }
        return tools;
    }

    /** The elements of a list, all as text. */
    static List<String> strings(final List<?> values) {
        // Each element goes through String.valueOf, so a null element becomes the text "null";
        // e.g. [1, true] gives ["1", "true"].
        return values.stream().map(String::valueOf).toList();
    }

    /** A value the caller passed as an object, by name. */
    static Map<String, Object> asMap(final Object value) {
        // Only the check that the value is a Map is made; its entries pass through as they are.
        // Anything else, null included, is rejected with the value in the message.
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException("Expected an object, got " + value);
    }

    // ──────────────────────────── shared ────────────────────────────

    /** The projectId property the tools share; the active project when absent. */
    static final Map<String, Object> PROJECT = Tool.property("string",
            "Project id; default the active project");

    /** How long a waiting tool waits by default. */
    static final long DEFAULT_TIMEOUT_MS = 120_000;

    /** Index of the first data port. */
    static final int FIRST_DATA_PORT = 1;
}
