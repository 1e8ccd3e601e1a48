/*
 * Carries out the actions behind the tools: saving a workflow, deleting and wiring nodes, reading
 * and writing node settings, describing and searching nodes, recording or comparing baselines,
 * reading logs and diagnosing a workflow. Most actions pick one of two routes. When KNIME's modern
 * UI is active and the project counts as modern, requests go to Gateway as workflow commands or
 * service calls. Otherwise the engine objects are driven by reflection through JavaInspector.
 * Writes take a workflow snapshot first and another afterwards, so Evidence can report a delta or
 * read back what was applied. diagnose combines workflow problems, JVM health and the tails of
 * both logs.
 */
package com.bratavan.knime.mcp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Workflow, settings, node search, baseline and log operations behind the tools. */
final class Operations {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private Operations() {
    }

    /**
     * JavaInspector.manager answers an array in which index 0 is the engine workflow and index 1
     * the resolved project id. Projects that are not modern are saved directly on the engine;
     * modern ones are saved through the desktop call and then checked through the workflow's
     * "dirty" flag.
     */
    static Object save(final String projectId) throws Exception {
        final Object[] found = JavaInspector.manager(projectId);
        final String project = (String) found[1];
        if (!JavaInspector.isModernProject(project)) {
            return engineSave(found[0], project);
        }
        final Object saved = Gateway.desktop("saveProject", List.of(project, false), true);
        // Poll until the workflow no longer reports itself dirty.
        boolean clean = false;
        // At most 20 checks, each followed by a 150 ms sleep while still dirty, so the wait is
        // capped at about 3 seconds; "saved" then reports whether the flag cleared in that time.
        for (int i = 0; i < 20 && !clean; i++) {
            clean = !Boolean.TRUE.equals(workflow(project).get("dirty"));
            if (!clean) {
                Thread.sleep(150);
            }
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("projectId", project);
        result.put("saved", clean);
        // When the flag never clears, the hint carries the desktop's raw answer so the caller can
        // look for a pending dialog.
        if (!clean) {
            result.put("hint", "KNIME answered " + saved
                    + "; knime_ui shows whether a dialog asks something.");
        }
        return result;
    }

    /**
     * Saves through the workflow's own save method into the folder it was loaded from, reporting
     * success whenever the reflective call returns without throwing.
     */
    private static Object engineSave(final Object workflow, final String project) throws Exception {
        final java.io.File dir = locationOf(workflow);
        if (dir == null) {
            throw new IllegalStateException("The workflow " + project
                    + " has no location on disk, so it cannot be saved");
        }
        // A fresh ExecutionMonitor is created by its no-argument constructor, and its runtime
        // class is used to look up the save signature.
        final Object monitor = JavaInspector.loadClass("org.knime.core.node.ExecutionMonitor")
                .getConstructor().newInstance();
        workflow.getClass().getMethod("save", java.io.File.class, monitor.getClass(), boolean.class)
                .invoke(workflow, dir, monitor, true);
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("projectId", project);
        result.put("saved", true);
        return result;
    }

    /**
     * Answers null when no location is known, which makes engineSave refuse to save.
     */
    static java.io.File locationOf(final Object workflow) throws Exception {
        // Tries the working directory first, then the workflow context, then the older context.
        final Object working = JavaInspector.call(workflow, "getWorkingDir");
        // A working directory wins outright; the context lookups run only when it is null.
        if (working != null) {
            return (java.io.File) JavaInspector.call(working, "getFile");
        }
        try {
            final Object path = JavaInspector.call(JavaInspector.call(JavaInspector
                    .call(workflow, "getContextV2"), "getExecutorInfo"), "getLocalWorkflowPath");
            // A null path from the newer context returns null at once, without trying the older
            // context.
            return path == null ? null : ((java.nio.file.Path) path).toFile();
        } catch (Exception ignored) {
            final Object context = JavaInspector.call(workflow, "getContext");
            return context == null ? null
                    : (java.io.File) JavaInspector.call(context, "getCurrentLocation");
        }
    }

    /**
     * The map carries at least "projectId", "dirty" and "nodes", which the methods here read.
     */
    private static Map<?, ?> workflow(final String projectId) throws Exception {
        return (Map<?, ?>) JavaInspector.workflow(projectId);
    }

    /**
     * The project id is taken from the snapshot rather than from the argument, so every later call
     * uses the resolved id. On the modern route, deletion, then each connection, then the single
     * command are sent as separate workflow commands. Each is applied as soon as it is sent, so if
     * a later one throws, the earlier ones stay done.
     */
    static Object edit(final String projectId, final String workflowId,
            final Map<?, ?> delete, final List<?> connect, final Map<?, ?> command)
            throws Exception {
        final Map<?, ?> before = workflow(projectId);
        final String project = String.valueOf(before.get("projectId"));
        // Both conditions are needed: an active modern UI with a project that is not modern still
        // takes the engine route.
        if (WorkflowActions.modernUiActive() && JavaInspector.isModernProject(project)) {
            if (!delete.isEmpty()) {
                final Map<String, Object> deletion = new LinkedHashMap<>();
                deletion.put("kind", "delete");
                // Missing id lists become empty lists, so the delete command always carries all
                // three keys; annotations are never deleted here.
                deletion.put("nodeIds", delete.get("nodeIds") == null ? List.of() : delete.get("nodeIds"));
                deletion.put("connectionIds", delete.get("connectionIds") == null
                        ? List.of() : delete.get("connectionIds"));
                deletion.put("annotationIds", List.of());
                Gateway.workflowCommand(project, workflowId, deletion);
            }
            for (final Object item : connect) {
                final Arguments wire = new Arguments(Tools.asMap(item));
                final Map<String, Object> connection = new LinkedHashMap<>();
                connection.put("kind", "connect");
                connection.put("sourceNodeId", wire.requiredString("from"));
                // Ports default to 1 when the wire gives none.
                connection.put("sourcePortIdx", wire.integer("fromPort", Tools.FIRST_DATA_PORT));
                connection.put("destinationNodeId", wire.requiredString("to"));
                connection.put("destinationPortIdx", wire.integer("toPort", Tools.FIRST_DATA_PORT));
                Gateway.workflowCommand(project, workflowId, connection);
            }
            Object answer = null;
            if (!command.isEmpty()) {
                // Adding nodes is refused here, and the message points to the building tool
                // instead.
                if ("add_node".equals(command.get("kind"))) {
                    throw new IllegalArgumentException("Add nodes with knime_build_workflow.");
                }
                answer = Gateway.workflowCommand(project, workflowId, Tools.asMap(command));
            }
            final Map<String, Object> result = new LinkedHashMap<>();
            // The workflow is read again after the commands, and the delta between the two
            // snapshots shows what actually changed.
            result.put("delta", Evidence.delta(before, workflow(project)));
            if (answer != null) {
                result.put("result", answer);
            }
            return result;
        }
        // Reached when the modern UI is inactive or the project is not a modern one.
        return engineEdit(project, workflowId, delete, connect, command, before);
    }

    /**
     * Wiring and deletion through the engine for the classic UI.
     */
    private static Object engineEdit(final String project, final String workflowId,
            final Map<?, ?> delete, final List<?> connect, final Map<?, ?> command,
            final Map<?, ?> before) throws Exception {
        // The engine route knows only deletion and wiring, so any command fails before anything
        // changes.
        if (!command.isEmpty()) {
            throw new IllegalArgumentException("Only delete and connect work without KNIME's "
                    + "modern UI; this command needs it (knime_switch_ui modern).");
        }
        // The top-level manager's id is the prefix connectionOf uses to turn engine node ids into
        // the ids the caller sees.
        final Object top = JavaInspector.manager(project)[0];
        final String prefix = String.valueOf(JavaInspector.call(top, "getID"));
        // A null, blank or "root" workflow id means the top level. Connections are removed and
        // added in wfm, while each node is removed through its own parent as found by
        // JavaInspector.container.
        final boolean nested = workflowId != null && !workflowId.isBlank() && !"root".equals(workflowId);
        final Object wfm = nested ? JavaInspector.workflowOf(project, workflowId) : top;
        // Connection ids are resolved before any node is removed, while their end nodes still
        // exist. A value that is not a list is ignored without error.
        if (delete.get("connectionIds") instanceof List<?> ids) {
            for (final Object id : ids) {
                JavaInspector.call(wfm, "removeConnection", connectionOf(wfm, prefix, String.valueOf(id)));
            }
        }
        if (delete.get("nodeIds") instanceof List<?> ids) {
            for (final Object id : ids) {
                // From the container lookup, index 1 yields the parent through getParent, and
                // index 2 is the value the parent's remove calls take.
                final Object[] found = JavaInspector.container(project, String.valueOf(id));
                final Object parent = JavaInspector.call(found[1], "getParent");
                // Each node is checked before removal; a refusal throws, but nodes removed earlier
                // in this loop stay removed.
                if (!Boolean.TRUE.equals(JavaInspector.call(parent, "canRemoveNode", found[2]))) {
                    throw new IllegalStateException("Node " + id
                            + " cannot be deleted now (it may be running or locked)");
                }
                JavaInspector.call(parent, "removeNode", found[2]);
            }
        }
        for (final Object item : connect) {
            final Arguments wire = new Arguments(Tools.asMap(item));
            // Both ends are resolved through the project, yet the connection is added in wfm, so
            // the ends are expected to sit in the workflow that workflowId names.
            final Object from = JavaInspector.container(project, wire.requiredString("from"))[2];
            final Object to = JavaInspector.container(project, wire.requiredString("to"))[2];
            final int fromPort = wire.integer("fromPort", Tools.FIRST_DATA_PORT);
            final int toPort = wire.integer("toPort", Tools.FIRST_DATA_PORT);
            // The engine's own check covers port type and an occupied target; a failure stops the
            // loop, keeping the connections already added.
            if (!Boolean.TRUE.equals(JavaInspector.call(wfm, "canAddConnection",
                    from, fromPort, to, toPort))) {
                throw new IllegalArgumentException("Cannot connect " + wire.requiredString("from")
                        + ":" + fromPort + " to " + wire.requiredString("to") + ":" + toPort
                        + "; the ports do not fit or the target port is taken");
            }
            JavaInspector.call(wfm, "addConnection", from, fromPort, to, toPort);
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("delta", Evidence.delta(before, workflow(project)));
        return result;
    }

    /**
     * Finds a connection by either of two id forms, using the first match. For a connection from
     * source S port 1 into destination D port 2, both "D_2" and "S:1 -> D:2" match, where S and D
     * are the ids gatewayId gives under the prefix.
     */
    private static Object connectionOf(final Object wfm, final String prefix, final String id)
            throws Exception {
        for (final Object connection : (Collection<?>) JavaInspector.call(wfm, "getConnectionContainers")) {
            final String destination = JavaInspector.gatewayId(JavaInspector.call(connection, "getDest"), prefix)
                    + "_" + JavaInspector.call(connection, "getDestPort");
            final String canonical = JavaInspector.gatewayId(JavaInspector.call(connection, "getSource"), prefix)
                    + ":" + JavaInspector.call(connection, "getSourcePort")
                    + " -> "
                    + JavaInspector.gatewayId(JavaInspector.call(connection, "getDest"), prefix)
                    + ":" + JavaInspector.call(connection, "getDestPort");
            if (id.equals(destination) || id.equals(canonical)) {
                return connection;
            }
        }
        // No match is an error rather than a silent skip, so a mistyped id never passes unnoticed.
        throw new IllegalArgumentException("No connection " + id + "; knime_workflow lists them.");
    }

    /** The workflow a colon-joined id lives in; "root" for the top level. */
    static String parentOf(final String nodeId) {
        // The id is cut at its last colon: "3:7:2" gives "3:7", and "3" gives "root".
        final int cut = nodeId.lastIndexOf(':');
        return cut < 0 ? "root" : nodeId.substring(0, cut);
    }

    /** Sends one request to a node dialog and unwraps the gateway's envelope. */
    private static Object dialogRequest(final String projectId, final String nodeId,
            final String serviceType, final String request) throws Exception {
        // Builds the parameters for one dialog data-service call on the node's current state, in
        // the workflow that parentOf derives from the node id.
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("projectId", projectId);
        params.put("workflowId", parentOf(nodeId));
        params.put("versionId", "current-state");
        params.put("nodeId", nodeId);
        params.put("extensionType", "dialog");
        params.put("serviceType", serviceType);
        params.put("dataServiceRequest", request);
        final Object result = Gateway.call("NodeService.callNodeDataService", params);
        // The gateway may answer with JSON text or with a parsed map; text is parsed first.
        final Object parsed = result instanceof String text ? Json.parse(text) : result;
        // An answer wrapped in a map with a "result" key is unwrapped; any other answer comes back
        // as parsed.
        return parsed instanceof Map<?, ?> map && map.containsKey("result") ? map.get("result") : parsed;
    }

    /**
     * Reads a node's settings, or writes them; a web dialog in the modern UI
     * is read and written through the node's own dialog.
     */
    static Object configure(final String projectId, final String nodeId,
            final Map<?, ?> values, final boolean raw, final Set<String> paths) throws Exception {
        // Only the resolved project id from the manager lookup is used.
        final String project = (String) JavaInspector.manager(projectId)[1];
        // A null dialog type becomes the string "null", which is not "web" and so leads to the
        // stored route.
        final String dialogType = String.valueOf(JavaInspector.dialogTypeOf(project, nodeId));
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("node", nodeId);
        // The dialog is used only for a web dialog under the active modern UI, and only when raw
        // is off; raw always reads or writes the stored tree.
        if (raw || !"web".equals(dialogType) || !WorkflowActions.modernUiActive()) {
            result.put("via", "stored settings");
            return configureStored(project, nodeId, values, raw, result);
        }
        result.put("via", "dialog");
        // Empty values mean a read; otherwise the values are written through the dialog.
        if (values.isEmpty()) {
            // The dialog describes the settings; when it describes none, the
            // stored model is shown instead.
            try {
                result.putAll(Evidence.summarizeDialog(
                        (Map<String, Object>) dialogRequest(project, nodeId, "initial_data", ""), paths));
            } catch (IllegalStateException failed) {
                throw new IllegalStateException("The dialog of " + nodeId
                        + " failed to load its settings, which is what a user would hit: "
                        + failed.getMessage()
                        + ". The stored settings are still readable with raw: true.", failed);
            }
            if (result.get("settings") instanceof List<?> settings && settings.isEmpty()) {
                // A dialog with its own editor describes no settings; the
                // stored model is read instead.
                result.put("via", "stored settings");
                result.put("hint", "This dialog has its own editor and describes no settings;"
                        + " these are its stored settings, which values change the same way.");
                @SuppressWarnings("unchecked")
                final Object own = ((Map<String, Object>) JavaInspector.nodeConfig(project, nodeId)).get("model");
                // A node without a "model" subtree shows an empty settings map rather than
                // failing.
                result.put("settings", Evidence.flattenConfig(own instanceof Map<?, ?> m ? m : Map.of(), "", true));
            }
            return result;
        }
        // "applied" holds the values as the dialog reads them back after the write.
        result.put("applied", applyDialog(project, nodeId, values));
        return result;
    }

    /** Reads or writes the stored settings directly. */
    private static Object configureStored(final String project, final String nodeId,
            final Map<?, ?> values, final boolean raw,
            final Map<String, Object> result) throws Exception {
        // Keys are relative to the model subtree unless raw is set: key "column" is written to
        // "model.column", while raw writes the key exactly as given.
        final String prefix = raw ? "" : "model.";
        if (values.isEmpty()) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> tree = (Map<String, Object>) JavaInspector.nodeConfig(project, nodeId);
            // A raw read shows the whole stored tree; a normal read shows only the model subtree.
            final Object own = raw ? tree : tree.get("model");
            result.put("settings", Evidence.flattenConfig(
                    own instanceof Map<?, ?> m ? m : Map.of(), "", true));
            return result;
        }
        final Map<String, Object> full = new LinkedHashMap<>();
        // Every key gets the prefix, and the whole set is sent as one JSON document; the call
        // answers the tree as stored after the write.
        values.forEach((key, value) -> full.put(prefix + key, value));
        final Map<String, Object> tree;
        try {
            tree = (Map<String, Object>) JavaInspector.setNodeConfig(project, nodeId, Json.write(full));
        } catch (Exception e) {
            throw new IllegalArgumentException("KNIME did not accept the settings for " + nodeId
                    + ": " + (e.getCause() != null ? e.getCause() : e)
                    + ". Read the settings first to check the paths.", e);
        }
        // Both flattenings of the stored tree are built: the first is checked for each key's own
        // path, and the second is scanned for entries beneath it.
        final Map<String, Object> after = Evidence.flattenConfig(tree, "", true);
        final Map<String, Object> dotted = Evidence.flattenConfig(tree, "", false);
        final Map<String, Object> applied = new LinkedHashMap<>();
        // Results are keyed by the caller's key, without the prefix.
        for (final Object key : values.keySet()) {
            final String path = prefix + key;
            if (after.containsKey(path)) {
                // A leaf reads back at its own path.
                applied.put(String.valueOf(key), after.get(path));
            } else {
                // A value that is itself a tree reads back under its path.
                final Map<String, Object> group = new LinkedHashMap<>();
                // For key "filter", entries such as "model.filter.include" come back as "include"
                // in the group. A path with no entries at all reads back as an empty group.
                dotted.forEach((entry, value) -> {
                    if (entry.startsWith(path + ".")) {
                        group.put(entry.substring(path.length() + 1), value);
                    }
                });
                applied.put(String.valueOf(key), group);
            }
        }
        result.put("applied", applied);
        return result;
    }

    /** Changes settings by way of the node's own dialog. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> applyDialog(final String project, final String nodeId,
            final Map<?, ?> values) throws Exception {
        // The dialog's initial data must carry a "model" map under "data"; without one there is
        // nothing to edit.
        final Map<String, Object> initial = (Map<String, Object>) dialogRequest(project, nodeId, "initial_data", "");
        final Object data = initial.get("data");
        if (!(data instanceof Map<?, ?> dataMap) || !(dataMap.get("model") instanceof Map<?, ?>)) {
            throw new IllegalStateException("Node " + nodeId + " has no dialog settings to change.");
        }
        final Map<String, Object> model = (Map<String, Object>) dataMap.get("model");
        // The paths the dialog describes, for setByPath to check against.
        final Set<String> known = new HashSet<>();
        if (Evidence.summarizeDialog(initial).get("settings") instanceof List<?> settings) {
            settings.forEach(setting -> known.add(String.valueOf(((Map<?, ?>) setting).get("path"))));
        }
        // setByPath gets the model map taken out of data, so the data sent next carries the edits;
        // the known paths are passed along for its checks.
        values.forEach((key, value) -> Evidence.setByPath(model, String.valueOf(key), value, known));
        // The whole data object, with the edited model inside, goes back under the key "data".
        final Object answer = dialogRequest(project, nodeId, "apply_data",
                Json.write(Map.of("data", data)));
        final Object parsed = answer instanceof String text ? Json.parse(text) : answer;
        // Only an explicit false for "isApplied" counts as a rejection; an answer without that key
        // is taken as accepted.
        if (parsed instanceof Map<?, ?> map && Boolean.FALSE.equals(map.get("isApplied"))) {
            throw new IllegalArgumentException("KNIME rejected the settings for " + nodeId
                    + ": " + Json.write(map) + ". Read them with knime_configure and check the values.");
        }
        // Read the written values back through the dialog.
        final Map<String, Object> readBack = new LinkedHashMap<>();
        final Set<String> written = new HashSet<>();
        values.keySet().forEach(key -> written.add(String.valueOf(key)));
        // The dialog is read again, limited to the written keys, so the result shows what it now
        // holds rather than what was sent.
        final Object after = Evidence.summarizeDialog(
                (Map<String, Object>) dialogRequest(project, nodeId, "initial_data", ""), written).get("settings");
        // Each key takes the value of the last setting whose path matches it, or null when the
        // dialog no longer describes that path.
        for (final Object path : values.keySet()) {
            Object value = null;
            for (final Object setting : (List<?>) after) {
                if (String.valueOf(path).equals(((Map<?, ?>) setting).get("path"))) {
                    value = ((Map<?, ?>) setting).get("value");
                }
            }
            readBack.put(String.valueOf(path), value);
        }
        return readBack;
    }

    /** One node's description, by factory id. */
    @SuppressWarnings("unchecked")
    static Object nodeDescription(final String factory) throws Exception {
        // The node repository is only reachable once the environment has started.
        Environment.requireStarted();
        // The provider's getNodeFactory answers an Optional, which is empty for an unknown factory
        // id.
        final java.util.Optional<?> node = (java.util.Optional<?>) JavaInspector.call(
                JavaInspector.loadClass("org.knime.core.node.extension.NodeFactoryProvider")
                        .getMethod("getInstance").invoke(null), "getNodeFactory", factory);
        if (node.isEmpty()) {
            throw new IllegalArgumentException("No description for " + factory
                    + "; knime_node_search gives the factory id.");
        }
        // The description is read as an XML element, parsed by FactoryDescription and then
        // summarized.
        final Object xml = JavaInspector.call(node.get(), "getXMLDescription");
        final Map<String, Object> description = FactoryDescription.read((org.w3c.dom.Element) xml);
        // The description file names no port types; the node repository's spec of the factory has
        // them, in the same order, and the summary reads them as typeId.
        final Object spec = ((Map<?, ?>) JavaInspector.call(JavaInspector.loadClass(
                "org.knime.core.node.extension.NodeSpecCollectionProvider").getMethod("getInstance").invoke(null),
                "getActiveNodes")).get(factory);
        if (spec != null) {
            typeIds(description.get("inPorts"), JavaInspector.call(JavaInspector.call(spec, "ports"), "inputPorts"));
            typeIds(description.get("outPorts"), JavaInspector.call(JavaInspector.call(spec, "ports"), "outputPorts"));
        }
        return Evidence.summarizeNodeDescription(factory, description);
    }

    @SuppressWarnings("unchecked")
    private static void typeIds(final Object described, final Object specified) {
        if (described instanceof List<?> ports && specified instanceof List<?> types) {
            for (int i = 0; i < Math.min(ports.size(), types.size()); i++) {
                ((Map<String, Object>) ports.get(i)).put("typeId", ((Map<?, ?>) types.get(i)).get("type"));
            }
        }
    }

    /** Nodes by name, from the running workbench. */
    static Object nodeSearch(final String query, final String extension, final boolean summary,
            final int limit, final List<?> tags) throws Exception {
        // The source follows the UI mode: KNIME's own search in the modern UI, and a scan of the
        // installed nodes otherwise.
        final Map<?, ?> result = WorkflowActions.modernUiActive()
                ? gatewaySearch(query, tags) : repositorySearch(query);
        // Summary mode counts matches per extension; otherwise Evidence applies the extension
        // filter and the caller's limit.
        return summary ? Evidence.countByExtension(result, extension)
                : Evidence.summarizeNodeSearch(result, extension, limit);
    }

    /** Asks KNIME's own node search through the gateway. */
    private static Map<?, ?> gatewaySearch(final String query, final List<?> tags) throws Exception {
        final Map<String, Object> params = new LinkedHashMap<>();
        // A null query becomes an empty one.
        params.put("q", query == null ? "" : query);
        // Without tags, both tag parameters are sent as null; with tags, a node must carry all of
        // them.
        params.put("tags", tags.isEmpty() ? null : tags);
        params.put("allTagsMatch", tags.isEmpty() ? null : true);
        params.put("offset", 0);
        // One page of up to 5000 results is fetched from offset 0; the caller's limit is applied
        // later by Evidence.
        params.put("limit", 5000);
        params.put("fullTemplateInfo", true);
        params.put("portTypeId", null);
        params.put("nodeRelation", null);
        return (Map<?, ?>) Gateway.call("NodeRepositoryService.searchNodes", params);
    }

    /** Reads the installed nodes from the repository for the classic UI. */
    private static Map<?, ?> repositorySearch(final String query) throws Exception {
        Environment.requireStarted();
        final Object provider = JavaInspector.loadClass(
                "org.knime.core.node.extension.NodeSpecCollectionProvider").getMethod("getInstance").invoke(null);
        // The query is lower-cased and split on whitespace. "Row Filter" gives ["row", "filter"].
        // An empty or null query gives [""], which every text contains, so it matches all nodes.
        final String[] words = (query == null ? "" : query).toLowerCase(java.util.Locale.ROOT).trim().split("\\s+");
        final List<Object> nodes = new java.util.ArrayList<>();
        for (final Object spec : ((Map<?, ?>) JavaInspector.call(provider, "getActiveNodes")).values()) {
            final Object metadata = JavaInspector.call(spec, "metadata");
            final String id = String.valueOf(JavaInspector.call(JavaInspector.call(spec, "factory"), "className"));
            final String name = String.valueOf(JavaInspector.call(metadata, "nodeName"));
            // Name, factory class, category path and keywords are searched together, lower-cased.
            final String haystack = (name + " " + id + " " + JavaInspector.call(metadata, "categoryPath")
                    + " " + JavaInspector.call(metadata, "keywords")).toLowerCase(java.util.Locale.ROOT);
            // A node matches only when every word occurs somewhere in that text as a substring, in
            // any order.
            if (!java.util.Arrays.stream(words).allMatch(haystack::contains)) {
                continue;
            }
            final Map<String, Object> node = new LinkedHashMap<>();
            node.put("name", name);
            node.put("id", id);
            node.put("type", String.valueOf(JavaInspector.call(spec, "type")));
            node.put("extension", extension(metadata));
            node.put("inPorts", JavaInspector.call(JavaInspector.call(spec, "ports"), "inputPorts"));
            node.put("outPorts", JavaInspector.call(JavaInspector.call(spec, "ports"), "outputPorts"));
            nodes.add(node);
        }
        // Matches are sorted by name; every match is kept, since no limit applies here.
        nodes.sort(java.util.Comparator.comparing(candidate -> String.valueOf(((Map<?, ?>) candidate).get("name"))));
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("nodes", nodes);
        result.put("totalNumNodesFound", nodes.size());
        return result;
    }

    /**
     * Builds the extension entry from the vendor's feature, in the same name-and-vendor shape that
     * node results carry.
     */
    private static Map<String, Object> extension(final Object metadata) {
        final Map<String, Object> extension = new LinkedHashMap<>();
        try {
            // A failure part way through keeps whatever was set before it, so the map can hold a
            // name without a vendor.
            final Object vendor = JavaInspector.call(metadata, "vendor");
            final Object feature = JavaInspector.call(vendor, "feature");
            extension.put("name", JavaInspector.call(feature, "getName"));
            extension.put("vendor", Map.of("name", String.valueOf(JavaInspector.call(feature, "getVendor"))));
        } catch (Exception ignore) {
            // Without a readable feature the extension stays empty.
        }
        return extension;
    }

    /**
     * Records the workflow's node states and output tables to a file, or
     * compares them with a recorded file.
     */
    static Object baseline(final String projectId, final String mode, final String file,
            final int rows) throws Exception {
        // Relative paths are refused before the workflow is read.
        final java.nio.file.Path path = java.nio.file.Path.of(file);
        if (!path.isAbsolute()) {
            throw new IllegalArgumentException("Give the baseline file as an absolute path, "
                    + "e.g. in the project's test folder.");
        }
        final Map<?, ?> workflow = workflow(projectId);
        final Map<String, Object> outputs = new LinkedHashMap<>();
        for (final Object item : (List<?>) workflow.get("nodes")) {
            final Map<?, ?> node = (Map<?, ?>) item;
            // Only nodes in the EXECUTED state contribute a table, read from output port 1 and
            // capped at the given number of rows.
            if (!"EXECUTED".equals(node.get("state"))) {
                continue;
            }
            try {
                final Map<?, ?> table = (Map<?, ?>) JavaInspector.output(
                        String.valueOf(workflow.get("projectId")), String.valueOf(node.get("id")), Tools.FIRST_DATA_PORT, rows);
                // Only answers carrying "columns" count as tables, and only the columns, row count
                // and rows are kept.
                if (table.containsKey("columns")) {
                    final Map<String, Object> kept = new LinkedHashMap<>();
                    kept.put("columns", table.get("columns"));
                    kept.put("rowCount", table.get("rowCount"));
                    kept.put("rows", table.get("rows"));
                    outputs.put(String.valueOf(node.get("id")), kept);
                }
            } catch (Exception ignore) {
                // Nodes without a readable table are left out of the outputs.
            }
        }
        // The snapshot combines the node states from the workflow with the kept tables.
        final Map<String, Object> now = Evidence.baseline(workflow, outputs);
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("file", file);
        // "record" writes the snapshot; any other mode compares it with the file and writes
        // nothing.
        if ("record".equals(mode)) {
            // Missing parent folders are created, and an existing file is overwritten.
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(path, Json.write(now) + "\n", StandardCharsets.UTF_8);
            result.put("nodes", ((Map<?, ?>) now.get("nodes")).size());
            result.put("tables", outputs.size());
            return result;
        }
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("No baseline at " + file + "; record one first.");
        }
        // The recorded JSON is parsed and compared with the current snapshot; the file must
        // already exist.
        result.putAll(Evidence.compareBaseline(
                (Map<String, Object>) Json.parse(Files.readString(path, StandardCharsets.UTF_8)), now, 20));
        return result;
    }

    /** The log file a knime_logs source reads. */
    static java.nio.file.Path logFile(final String source) {
        // "eclipse" selects the workspace's .metadata/.log; any other source, such as "knime.log",
        // selects .metadata/knime/knime.log.
        final java.nio.file.Path metadata = java.nio.file.Path.of(Environment.workspace(), ".metadata");
        return "eclipse".equals(source)
                ? metadata.resolve(".log") : metadata.resolve("knime").resolve("knime.log");
    }

    /**
     * The last lines of a log, read from the end of the file so a large log
     * is not read whole.
     */
    static String tail(final String source, final int lines, final String filter) throws java.io.IOException {
        // A missing log answers a message rather than throwing.
        final java.nio.file.Path file = logFile(source);
        if (!Files.exists(file)) {
            return "No log at " + file + ".";
        }
        // At most the last two megabytes of the log are read.
        final long window = 2 * 1024 * 1024;
        final List<String> matching = new java.util.ArrayList<>();
        // A null filter keeps every line; otherwise lines are kept that contain it, ignoring case.
        for (final String line : readTail(file, window).split("\n")) {
            if (filter == null || line.toLowerCase(java.util.Locale.ROOT)
                    .contains(filter.toLowerCase(java.util.Locale.ROOT))) {
                matching.add(line);
            }
        }
        return String.join("\n", matching.subList(Math.max(0, matching.size() - lines), matching.size()));
    }

    /**
     * Reads at most the final window bytes of the file. For a 5 MiB log and a 2 MiB window,
     * reading starts at 3 MiB and takes 2 MiB; a smaller file is read whole from offset 0.
     */
    @SuppressWarnings("try")
    private static String readTail(final java.nio.file.Path file, final long window) throws java.io.IOException {
        try (var channel = Files.newByteChannel(file)) {
            final long size = channel.size();
            channel.position(Math.max(0, size - window));
            // The buffer is never larger than the window, so the int cast holds for the 2 MiB
            // window that tail passes.
            final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate((int) Math.min(size, window));
            // The loop stops when the buffer is full or a read answers zero or end of file.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // Fill the window or the file.
            }
            // The first line may be cut off where the window starts.
            return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
        }
    }

    /** The one call that says what is wrong, and follows it to the evidence. */
    @SuppressWarnings("unchecked")
    static Object diagnose(final String projectId) throws Exception {
        // A workflow that cannot be read is reported in the result rather than
        // as an exception, so the logs and the JVM state are still returned.
        final Map<String, Object> result = new LinkedHashMap<>();
        // Defaults used when the workflow cannot be read: no problems and no input table.
        List<Map<String, Object>> problems = List.of();
        Object input = null;
        try {
            // Only an IllegalStateException is caught here; other exceptions still abort the
            // diagnosis.
            final Map<?, ?> workflow = workflow(projectId);
            problems = Evidence.problems(workflow);
            // Only the first problem is followed, to the first of its upstream nodes, whose port 1
            // output is read for three rows.
            if (!problems.isEmpty() && problems.get(0).get("upstream") instanceof List<?> upstream
                    && !upstream.isEmpty()) {
                try {
                    input = JavaInspector.output(String.valueOf(workflow.get("projectId")),
                            String.valueOf(upstream.get(0)), Tools.FIRST_DATA_PORT, 3);
                } catch (Exception ignored) {
                    // Without the output the node and its log still say enough.
                }
            }
        } catch (IllegalStateException readFailed) {
            result.put("workflow", readFailed.getMessage());
        }
        final Map<?, ?> health = (Map<?, ?>) HealthInspector.health();
        // The last 2000 lines of the KNIME log, unfiltered, are searched for problems.
        final List<String> log = Evidence.logProblems(tail("knime.log", 2000, null), 12);
        // The verdict weighs workflow problems, JVM health and log problems together.
        result.put("verdict", Evidence.verdict(problems, health, log));
        result.put("problems", problems);
        if (input != null) {
            result.put("inputOfFirstProblem", input);
        }
        result.put("log", log);
        // The Eclipse log is searched the same way, over its last 1000 lines.
        result.put("eclipseLog", Evidence.eclipseLogProblems(tail("eclipse", 1000, null), 8));
        result.put("jvm", health);
        return result;
    }
}
