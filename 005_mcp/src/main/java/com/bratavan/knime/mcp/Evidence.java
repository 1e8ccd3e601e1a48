/*
 * Condenses the raw maps and strings that describe a KNIME workflow and its surroundings into
 * small, insertion-ordered maps and lists. The private helpers nodes and connections read
 * snapshots and turn missing or wrongly typed entries into empty lists. delta, problems and
 * baseline build on those helpers. problems then feeds verdict, together with a JVM health map and
 * log lines from logProblems or eclipseLogProblems. baseline produces the shape that
 * compareBaseline later reads back through the null-tolerant map helper. flattenConfig and
 * summarizeDialog read settings trees, setByPath writes one value into a nested model, and the
 * node-search methods reduce search results; no state is kept, and each call builds fresh
 * collections.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads workflow snapshots, logs, JVM health, baselines, settings trees, dialogs and node
 * search results, and condenses them into small maps and lists.
 *
 * <p>This class contains pure logic only.
 */
final class Evidence {
    /**
     * The constructor is private, so the class only holds static methods and is never
     * instantiated.
     */
    private Evidence() {
    }

    /**
     * Copies each map item of the snapshot's "nodes" list into a new LinkedHashMap with String
     * keys, so callers can use get("id") whatever the original key type. Non-map items are
     * skipped, and a missing or non-list "nodes" yields an empty list. The copy is shallow: values
     * are put in as they are.
     */
    private static List<Map<String, Object>> nodes(final Map<?, ?> workflow) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        if (workflow.get("nodes") instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> node) {
                    Map<String, Object> copy = new LinkedHashMap<>();
                    // Keys are normalised with String.valueOf; two keys with the same text
                    // collapse, and the one met later in iteration wins.
                    node.forEach((key, value) -> copy.put(String.valueOf(key), value));
                    nodes.add(copy);
                }
            }
        }
        return nodes;
    }

    /**
     * Each connection becomes its String.valueOf text, which is what delta compares and what
     * problems matches against the "a:1 -> b:0" form.
     */
    private static List<String> connections(final Map<?, ?> workflow) {
        List<String> connections = new ArrayList<>();
        if (workflow.get("connections") instanceof List<?> list) {
            list.forEach(connection -> connections.add(String.valueOf(connection)));
        }
        return connections;
    }

    /**
     * Only the returned copy loses "position"; the caller's node map is left untouched.
     */
    private static Map<String, Object> withoutPosition(final Map<String, Object> node) {
        Map<String, Object> copy = new LinkedHashMap<>(node);
        copy.remove("position");
        return copy;
    }

    // ----- Delta: what changed between two snapshots --------------------------------

    /**
     * Computes what changed between two snapshots: the added, removed, and changed nodes,
     * the connections that appeared or vanished, and the dirty flag of the later snapshot.
     *
     * <p>A node is in {@code changed} when its state, error, or warning differs between
     * the snapshots.
     */
    static Map<String, Object> delta(final Map<?, ?> before, final Map<?, ?> after) {
        // Earlier nodes are indexed by id text; a node without an id is filed under "null", and
        // duplicate ids keep the last node.
        Map<String, Map<String, Object>> was = new LinkedHashMap<>();
        nodes(before).forEach(node -> was.put(String.valueOf(node.get("id")), node));
        // Holds every id of the later snapshot, so the ids that vanished can be found after the
        // loop.
        Set<String> now = new HashSet<>();

        List<Object> added = new ArrayList<>();
        List<Object> changed = new ArrayList<>();
        for (Map<String, Object> node : nodes(after)) {
            String id = String.valueOf(node.get("id"));
            now.add(id);
            Map<String, Object> old = was.get(id);
            // A node with no earlier entry counts as added. A node that only moved appears in
            // neither list, because position is never compared.
            if (old == null) {
                added.add(withoutPosition(node));
            } else if (!Objects.equals(old.get("state"), node.get("state"))
                    || !Objects.equals(old.get("error"), node.get("error"))
                    || !Objects.equals(old.get("warning"), node.get("warning"))) {
                changed.add(withoutPosition(node));
            }
        }
        List<Object> removed = new ArrayList<>();
        // Removed entries are bare id strings in the earlier snapshot's order, unlike added and
        // changed, which carry the node map.
        was.keySet().stream().filter(id -> !now.contains(id)).forEach(removed::add);

        List<String> beforeConnections = connections(before);
        List<String> afterConnections = connections(after);
        Map<String, Object> delta = new LinkedHashMap<>();
        delta.put("added", added);
        delta.put("removed", removed);
        delta.put("changed", changed);
        // Example: before [A:1 -> B:0], after [A:1 -> B:0, B:1 -> C:0] gives connected [B:1 ->
        // C:0] and disconnected [].
        delta.put("connected", afterConnections.stream().filter(c -> !beforeConnections.contains(c)).toList());
        delta.put("disconnected", beforeConnections.stream().filter(c -> !afterConnections.contains(c)).toList());
        // The dirty flag is copied as it is, and is null when the later snapshot has none.
        delta.put("dirty", after.get("dirty"));
        return delta;
    }

    // ----- Problems: the names behind warnings and errors ---------------------------

    private static final Pattern CONNECTION = Pattern.compile("^(\\S+?):\\d+ -> (\\S+?):\\d+$");

    /**
     * Returns the nodes with problems in one snapshot, each with the ids of the nodes
     * directly connected to its inputs.
     *
     * <p>A node with an {@code error} counts as failed; one with a {@code warning} whose
     * state is not {@code EXECUTED} counts as not ready.
     */
    static List<Map<String, Object>> problems(final Map<?, ?> workflow) {
        List<Map<String, Object>> problems = new ArrayList<>();
        for (Map<String, Object> node : nodes(workflow)) {
            // An error takes priority: a node with both error and warning is reported once, with
            // severity error and the error text.
            boolean failed = node.get("error") != null;
            // A warning on a node whose state is exactly EXECUTED is ignored; the comparison is
            // case-sensitive.
            boolean unconfigured = node.get("warning") != null && !"EXECUTED".equals(node.get("state"));
            if (!failed && !unconfigured) {
                continue;
            }
            String id = String.valueOf(node.get("id"));
            List<String> upstream = new ArrayList<>();
            // Example: connection "7:1 -> 12:0" checked for id "12" adds "7" as upstream. Strings
            // not in the "source:port -> target:port" form are ignored.
            for (String connection : connections(workflow)) {
                Matcher match = CONNECTION.matcher(connection);
                if (match.matches() && match.group(2).equals(id)) {
                    upstream.add(match.group(1));
                }
            }
            Map<String, Object> problem = new LinkedHashMap<>();
            problem.put("id", id);
            problem.put("name", node.get("name"));
            problem.put("state", node.get("state"));
            // verdict reads this severity: "warning" gives the not-ready wording, anything else
            // the failed wording.
            problem.put("severity", failed ? "error" : "warning");
            problem.put("message", failed ? node.get("error") : node.get("warning"));
            problem.put("upstream", upstream);
            problems.add(problem);
        }
        return problems;
    }

    // ----- Logs: warning and error lines ---------------------------------------------

    private static final Pattern PROBLEM_LINE = Pattern.compile("\\b(ERROR|WARN)\\b|^!(ENTRY|MESSAGE)");

    /**
     * Pulls the latest distinct problem lines out of a log: {@code ERROR}/{@code WARN} and
     * {@code !ENTRY}/{@code !MESSAGE}, at most {@code limit}, in log order.
     */
    static List<String> logProblems(final String log, final int limit) {
        List<String> lines = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // An empty log splits into one empty line, which never matches, so the result is empty.
        String[] all = log.split("\n");
        for (int i = all.length - 1; i >= 0 && lines.size() < limit; i--) {
            String line = all[i];
            // ERROR and WARN must stand as whole words anywhere in the line, so "WARNING" does not
            // match. !ENTRY and !MESSAGE count only at the line start.
            if (PROBLEM_LINE.matcher(line).find()) {
                // Truncation to 240 characters happens before deduplication, so two lines that
                // differ only after that point count as one.
                String shortLine = line.length() > 240 ? line.substring(0, 240) + "…" : line;
                // Because the scan starts at the end, only the latest copy of a repeated line is
                // kept.
                if (seen.add(shortLine)) {
                    lines.add(0, shortLine);
                }
            }
        }
        return lines;
    }

    /**
     * Collects the {@code !MESSAGE} lines of Eclipse log entries whose {@code !ENTRY}
     * severity is {@code 2} or {@code 4}; the last {@code limit} distinct ones are returned.
     */
    static List<String> eclipseLogProblems(final String log, final int limit) {
        List<String> messages = new ArrayList<>();
        boolean relevant = false;
        for (String line : log.split("\n")) {
            // The third space-separated token of an !ENTRY line is its severity; 2 and 4 are the
            // Eclipse status codes for warning and error. The flag stays set until the next
            // !ENTRY, so every !MESSAGE line under a matching entry is collected.
            if (line.startsWith("!ENTRY ")) {
                String[] parts = line.split(" ");
                relevant = parts.length > 2 && (parts[2].equals("2") || parts[2].equals("4"));
            } else if (relevant && line.startsWith("!MESSAGE ")) {
                String message = line.length() > 240 ? line.substring(0, 240) + "…" : line;
                // Removing before adding moves a repeated message to the end. Example: A, B, A
                // yields [B, A], so the tail taken below holds the most recent distinct messages.
                messages.remove(message);
                messages.add(message);
            }
        }
        // A limit larger than the list returns the whole list, and a limit of 0 returns an empty
        // one.
        return messages.subList(Math.max(0, messages.size() - limit), messages.size());
    }

    /**
     * When the top UI frames mention Display.sleep or readAndDispatch, the thread is taken to be
     * waiting in its event loop, and no note is written.
     */
    private static final Pattern IDLE_UI = Pattern.compile("Display\\.(sleep|readAndDispatch)");

    /**
     * Turns the collected signals into readable notes: JVM deadlocks first, a busy UI thread
     * second, the problem nodes third, and a pointer to the log when nothing else was found.
     *
     * <p>Pass {@code null} in {@code health} when the JVM snapshot could not be taken.
     */
    static List<String> verdict(List<Map<String, Object>> problems, Map<?, ?> health, List<String> log) {
        List<String> notes = new ArrayList<>();
        // Each deadlock entry is cast to a map and named by its "name" value; the names are joined
        // in list order.
        if (health != null && health.get("deadlocks") instanceof List<?> deadlocks && !deadlocks.isEmpty()) {
            List<String> names = new ArrayList<>();
            deadlocks.forEach(frame -> names.add(String.valueOf(((Map<?, ?>) frame).get("name"))));
            notes.add("JVM deadlock between " + String.join(", ", names) + ". See jvm.deadlocks.");
        }
        if (health != null && health.get("uiThread") instanceof Map<?, ?> ui && ui.get("stack") instanceof List<?> stack
                && !stack.isEmpty()) {
            // Only the top three frames are joined and searched, so an idle-loop frame further
            // down does not hide a busy thread.
            String top = String.join(" ",
                    stack.subList(0, Math.min(3, stack.size())).stream().map(String::valueOf).toList());
            if (!IDLE_UI.matcher(top).find()) {
                notes.add("The UI thread is busy or stuck in " + stack.get(0)
                        + ". A modal dialog or a long task blocks the screen tools.");
            }
        }
        // Problem notes follow the order of the problems list, after any JVM notes.
        for (Map<String, Object> problem : problems) {
            String node = problem.get("id") + " " + problem.get("name");
            notes.add("warning".equals(problem.get("severity"))
                    ? node + " is not ready: " + problem.get("message") + ". Configure it, or check what feeds it."
                    : node + " failed: " + problem.get("message"));
        }
        // The log note appears only when no deadlock, busy-UI or problem note was written. log
        // must be non-null here, even when empty.
        if (notes.isEmpty() && !log.isEmpty()) {
            notes.add("No failing node or hang found; the log has warnings or errors, see log.");
        }
        // Ensures the result is never an empty list.
        if (notes.isEmpty()) {
            notes.add("Nothing wrong found.");
        }
        return notes;
    }

    // ----- Baseline: a session baseline and what drifted between two ----------------

    /**
     * Compresses a workflow snapshot into a baseline: name and state per node id, and the
     * given {@code outputs}, which map a node id to a table summary with {@code columns},
     * {@code rowCount} and {@code rows}.
     */
    static Map<String, Object> baseline(Map<?, ?> workflow, Map<String, Object> outputs) {
        // Nodes are keyed by id text, and duplicate ids keep the last node. outputs is stored as
        // passed in, next to a fixed version number 1.
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Map<String, Object> node : nodes(workflow)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", node.get("name"));
            entry.put("state", node.get("state"));
            nodes.put(String.valueOf(node.get("id")), entry);
        }
        Map<String, Object> baseline = new LinkedHashMap<>();
        baseline.put("version", 1);
        baseline.put("nodes", nodes);
        baseline.put("outputs", outputs);
        return baseline;
    }

    /**
     * Anything that is not a map, null included, becomes an empty immutable map, so callers can
     * chain get calls without checks.
     */
    private static Map<?, ?> map(final Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    /**
     * Lists what moved between a stored baseline and a fresh one: nodes that changed state,
     * were renamed, appeared, or vanished, and outputs whose columns, row count, or leading
     * rows differ. Capped at {@code limit} lines.
     */
    static Map<String, Object> compareBaseline(Map<?, ?> expected, Map<?, ?> actual, int limit) {
        List<String> differences = new ArrayList<>();
        Map<?, ?> expectedNodes = map(expected.get("nodes"));
        Map<?, ?> actualNodes = map(actual.get("nodes"));
        // Ids are matched with Map.get, so both baselines must use keys of equal type and value
        // for a node to line up.
        expectedNodes.forEach((id, value) -> {
            Map<?, ?> node = map(value);
            Map<?, ?> now = map(actualNodes.get(id));
            // An id whose actual entry is absent, is not a map, or is an empty map is reported as
            // missing.
            if (now.isEmpty()) {
                differences.add(id + " " + node.get("name") + " is missing");
            } else if (!Objects.equals(now.get("state"), node.get("state"))
                    || !Objects.equals(now.get("name"), node.get("name"))) {
                // A state change and a name change both end up here, as one line per node.
                differences.add(id + " " + node.get("name") + ": state " + node.get("state") + " → "
                        + now.get("state"));
            }
        });
        // New nodes are listed after all expected nodes, in the actual baseline's order.
        actualNodes.forEach((id, value) -> {
            if (!expectedNodes.containsKey(id)) {
                differences.add(id + " " + map(value).get("name") + " is new");
            }
        });
        Map<?, ?> actualOutputs = map(actual.get("outputs"));
        // Only the expected outputs are walked, so an output that exists only in the actual
        // baseline is not reported.
        map(expected.get("outputs")).forEach((id, value) -> {
            Map<?, ?> table = map(value);
            Map<?, ?> now = map(actualOutputs.get(id));
            if (now.isEmpty()) {
                differences.add(id + ": no output table now");
                return;
            }
            if (!Objects.equals(table.get("columns"), now.get("columns"))) {
                differences.add(id + ": columns " + Json.write(table.get("columns"))
                        + " → " + Json.write(now.get("columns")));
            }
            // Row counts are compared as text, so Integer 5 and Long 5 count as equal.
            if (!Objects.equals(String.valueOf(table.get("rowCount")), String.valueOf(now.get("rowCount")))) {
                differences.add(id + ": " + table.get("rowCount") + " rows → " + now.get("rowCount"));
            }
            List<?> rows = table.get("rows") instanceof List<?> l ? l : List.of();
            List<?> nowRows = now.get("rows") instanceof List<?> l ? l : List.of();
            // Rows are compared pairwise up to the longer list, with null standing in on the
            // shorter side. Only the first differing row of each output is reported. Example:
            // expected rows [r1, r2] against [r1] reports row 2 against null.
            for (int i = 0; i < Math.max(rows.size(), nowRows.size()); i++) {
                Object row = i < rows.size() ? rows.get(i) : null;
                Object nowRow = i < nowRows.size() ? nowRows.get(i) : null;
                if (!Objects.equals(row, nowRow)) {
                    differences.add(id + ": first rows differ at row " + (i + 1) + ": " + Json.write(row)
                            + " → " + Json.write(nowRow));
                    break;
                }
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        // "ok" reflects every difference, including those hidden beyond the limit.
        result.put("ok", differences.isEmpty());
        // Example: limit 2 with 5 differences shows two lines plus "… 3 more".
        List<String> shown = new ArrayList<>(differences.subList(0, Math.min(limit, differences.size())));
        if (differences.size() > limit) {
            shown.add("… " + (differences.size() - limit) + " more");
        }
        result.put("differences", shown);
        return result;
    }

    // ----- Config flattening and dialog summarization -------------------------------

    private static final Pattern BOOKKEEPING = Pattern.compile("_Internals$|^SettingsModelID$|^EnabledStatus$");
    /**
     * Caps the JSON text of a dialog value in summaries; the "cut" note quotes the same number.
     */
    private static final int MAX_VALUE_CHARS = 160;

    /**
     * Flattens a KNIME settings tree into one map of dotted paths to values: bookkeeping
     * entries are dropped and groups become dotted prefixes. With {@code collapseLists},
     * an array group of plain values becomes one list value.
     */
    static Map<String, Object> flattenConfig(Map<?, ?> tree, String prefix, boolean collapseLists) {
        Map<String, Object> flat = new LinkedHashMap<>();
        tree.forEach((key, value) -> {
            String name = String.valueOf(key);
            // Skips keys ending in _Internals and keys exactly SettingsModelID or EnabledStatus,
            // together with everything beneath them.
            if (BOOKKEEPING.matcher(name).find()) {
                return;
            }
            // Example: prefix "model" and key "column" give "model.column"; an empty prefix gives
            // just "column".
            String path = prefix.isEmpty() ? name : prefix + "." + name;
            if (value instanceof Map<?, ?> group) {
                // A group is collapsed only when asList recognises a plain array. Otherwise it is
                // recursed into, so array indexes "0", "1" become path segments.
                if (collapseLists && asList(group) != null) {
                    flat.put(path, asList(group));
                } else {
                    // putAll lets a later key overwrite an earlier one that produced the same
                    // dotted path, such as a key "a.b" next to group a holding b.
                    flat.putAll(flattenConfig(group, path, collapseLists));
                }
            } else {
                flat.put(path, value);
            }
        });
        return flat;
    }

    /**
     * Recognises a numeric "array-size" n followed by values at "0" to "n-1", returning null if
     * any item is a map or the key count is not n + 1. Example: {array-size 2, "0" x, "1" y} gives
     * [x, y]; one extra key makes the size 4 rather than 3, so the result is null.
     */
    private static List<Object> asList(final Map<?, ?> group) {
        if (!(group.get("array-size") instanceof Number size)) {
            return null;
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < size.intValue(); i++) {
            Object item = group.get(String.valueOf(i));
            if (item instanceof Map) {
                return null;
            }
            items.add(item);
        }
        return group.size() == size.intValue() + 1 ? items : null;
    }

    /**
     * Turns a node dialog's initial data into a list of settings fields, each with its path,
     * title, type, value, and a one-line description. Long values are cut with a note on how
     * to read them in full.
     */
    static Map<String, Object> summarizeDialog(Map<?, ?> initialData) {
        // An empty set means no filter: every field is listed, with long values cut at
        // MAX_VALUE_CHARS.
        return summarizeDialog(initialData, Set.of());
    }

    /**
     * Like {@link #summarizeDialog(Map)}, but when {@code paths} is not empty only those
     * fields are returned, with their values in full.
     */
    static Map<String, Object> summarizeDialog(Map<?, ?> initialData, Set<String> paths) {
        Object data = initialData.get("data");
        // Data and schema may wrap the settings under "model". When that key is present only its
        // content is summarised, and siblings such as view settings are skipped.
        Object model = map(data).containsKey("model") ? map(data).get("model") : data;
        Map<?, ?> schema = map(initialData.get("schema"));
        Map<?, ?> modelSchema = map(map(schema.get("properties"))).containsKey("model")
                ? map(map(schema.get("properties")).get("model")) : schema;
        List<Object> settings = new ArrayList<>();
        // The one-element array lets the recursion in collectFields report back that some value
        // was cut.
        boolean[] cut = new boolean[1];
        collectFields(modelSchema, model, "", paths, cut, settings);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("settings", settings);
        if (cut[0]) {
            result.put("cut", "Values longer than " + MAX_VALUE_CHARS
                    + " characters end with …; pass their paths to read them in full.");
        }
        // Only the number of flow-variable entries is reported, not their content.
        result.put("flowVariableSettings", map(initialData.get("flowVariableSettings")).size());
        return result;
    }

    /**
     * Walks the schema's properties depth-first in schema order and looks up data under the same
     * key. The schema decides which fields exist, so data keys without a schema entry are never
     * listed, and a missing data value gives null.
     */
    private static void collectFields(final Map<?, ?> schema, final Object data, final String path,
            final Set<String> paths, final boolean[] cut, final List<Object> out) {
        map(schema.get("properties")).forEach((key, value) -> {
            Map<?, ?> node = map(value);
            Object here = map(data).get(key);
            String at = path.isEmpty() ? String.valueOf(key) : path + "." + key;
            // A property with its own properties is a group. The method recurses into it with a
            // longer path, and the group itself never becomes a field, so filter paths must name
            // leaves.
            if (node.containsKey("properties")) {
                collectFields(node, here, at, paths, cut, out);
                return;
            }
            // With a filter, only leaves whose full dotted path is listed exactly are kept.
            if (!paths.isEmpty() && !paths.contains(at)) {
                return;
            }
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("path", at);
            field.put("title", node.get("title") == null ? key : node.get("title"));
            field.put("type", node.get("type") == null ? "unknown" : node.get("type"));
            // Length is measured on the JSON text, and values are cut only when no filter is
            // given. Example: a 200-character text becomes its first 160 characters plus "…", a
            // string rather than the original object, and the cut flag is set.
            String text = Json.write(here);
            if (paths.isEmpty() && text.length() > MAX_VALUE_CHARS) {
                field.put("value", text.substring(0, MAX_VALUE_CHARS) + "…");
                cut[0] = true;
            } else {
                field.put("value", here);
            }
            if (node.get("description") instanceof String description) {
                field.put("description", firstSentence(description));
            }
            out.add(field);
        });
    }

    /**
     * Trims the text, then takes it up to and including the first period, stopping earlier at a
     * newline, and caps the result at 120 characters plus "…". Example: "Sets the column. Used
     * later" gives "Sets the column.".
     */
    static String firstSentence(final String text) {
        Matcher match = Pattern.compile("^[^.\\n]*\\.?").matcher(text.trim());
        String sentence = match.find() ? match.group() : "";
        return sentence.length() > 120 ? sentence.substring(0, 120) + "…" : sentence;
    }

    /** Sets {@code value} at a dotted {@code path} inside a nested settings {@link Map}. */
    @SuppressWarnings("unchecked")
    static void setByPath(final Map<String, Object> model, final String path, final Object value,
            final Set<String> known) {
        // Splits on every dot, so a key that itself contains a dot cannot be addressed. known is
        // checked against the whole path, never against a prefix.
        String[] keys = path.split("\\.");
        Map<String, Object> current = model;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = current.get(keys[i]);
            // A known path may create the groups that are missing on the way to it.
            if (next == null && known.contains(path)) {
                next = new LinkedHashMap<>();
                current.put(keys[i], next);
            }
            // Anything that is not a map on the way fails with the prefix reached. Example:
            // "model.x" is named for path "model.x.y" when x is missing and the path is unknown.
            if (!(next instanceof Map)) {
                throw new IllegalArgumentException("No setting group \""
                        + String.join(".", List.of(keys).subList(0, i + 1)) + "\" in \"" + path + "\"");
            }
            current = (Map<String, Object>) next;
        }
        String last = keys[keys.length - 1];
        // An unknown path may only replace an existing leaf, whatever that leaf's type; the error
        // lists the sibling keys in the group.
        if (!current.containsKey(last) && !known.contains(path)) {
            throw new IllegalArgumentException("No setting \"" + path + "\". Settings in this group: "
                    + String.join(", ", current.keySet()) + ".");
        }
        current.put(last, value);
    }

    /**
     * Filters a node search result by extension and caps it at {@code limit} entries of name,
     * id, type, extension, vendor, and port counts.
     */
    static Map<String, Object> summarizeNodeSearch(Map<?, ?> result, String extension, int limit) {
        // The filter is a case-insensitive substring match on extension name plus vendor name, and
        // null means no filter.
        List<Map<?, ?>> all = new ArrayList<>();
        if (result.get("nodes") instanceof List<?> nodes) {
            for (Object node : nodes) {
                if (extension != null && !matchesExtension(map(node), extension)) {
                    continue;
                }
                all.add(map(node));
            }
        }
        List<Object> shown = new ArrayList<>();
        // The limit applies after filtering. Example: 30 matches with limit 10 shows 10 and adds
        // "… 20 more".
        for (Map<?, ?> node : all.subList(0, Math.min(limit, all.size()))) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", node.get("name"));
            entry.put("id", node.get("id"));
            entry.put("type", node.get("type"));
            entry.put("extension", map(node.get("extension")).get("name"));
            entry.put("vendor", map(map(node.get("extension")).get("vendor")).get("name"));
            // Port counts are null, not zero, when the port lists are absent.
            entry.put("inPorts", node.get("inPorts") instanceof List<?> in ? in.size() : null);
            entry.put("outPorts", node.get("outPorts") instanceof List<?> out ? out.size() : null);
            shown.add(entry);
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        // Without a filter the total is the result's totalNumNodesFound field, which can exceed
        // the nodes listed; with one it is the number of filtered hits in this result.
        summary.put("totalNodes",
                extension == null ? result.get("totalNumNodesFound") : all.size());
        if (all.size() > shown.size()) {
            summary.put("more", "… " + (all.size() - shown.size()) + " more, raise limit or narrow the query");
        }
        summary.put("nodes", shown);
        return summary;
    }

    /** Tallies every hit per extension and vendor instead of listing it; the extension filter narrows what is counted. */
    static List<Object> countByExtension(Map<?, ?> result, String filter) {
        Map<String, Map<String, Object>> counts = new LinkedHashMap<>();
        if (result.get("nodes") instanceof List<?> nodes) {
            for (Object item : nodes) {
                Map<?, ?> node = map(item);
                if (filter != null && !matchesExtension(node, filter)) {
                    continue;
                }
                // A missing extension or vendor name becomes the text "null" and is grouped like
                // any other name.
                String extension = String.valueOf(map(node.get("extension")).get("name"));
                String vendor = String.valueOf(map(map(node.get("extension")).get("vendor")).get("name"));
                // The "|" in the key keeps an extension name from two vendors counted separately.
                Map<String, Object> entry = counts.computeIfAbsent(extension + "|" + vendor, key -> {
                    Map<String, Object> fresh = new LinkedHashMap<>();
                    fresh.put("extension", extension);
                    fresh.put("vendor", vendor);
                    fresh.put("nodes", 0);
                    return fresh;
                });
                entry.put("nodes", (int) entry.get("nodes") + 1);
            }
        }
        List<Object> sorted = new ArrayList<>(counts.values());
        // Sorts by descending count; List.sort is stable, so ties keep the order in which they
        // were first seen.
        sorted.sort((a, b) -> Integer.compare((int) ((Map<?, ?>) b).get("nodes"), (int) ((Map<?, ?>) a).get("nodes")));
        return sorted;
    }

    private static boolean matchesExtension(final Map<?, ?> node, final String needle) {
        Map<?, ?> extension = map(node.get("extension"));
        // Example: needle "base" matches an extension named "Base Nodes". A missing name becomes
        // "null" in this text.
        String text = ((extension.get("name") + " " + map(extension.get("vendor")).get("name"))
                .toLowerCase(Locale.ROOT));
        return text.contains(needle.toLowerCase(Locale.ROOT));
    }

    /** Reduces a node description to its factory, short description, description, options, and ports as plain text. */
    static Map<String, Object> summarizeNodeDescription(final String factory, final Map<?, ?> description) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("factory", factory);
        summary.put("summary", plainText(description.get("shortDescription")));
        summary.put("description", plainText(description.get("description")));
        List<Object> options = new ArrayList<>();
        if (description.get("options") instanceof List<?> sections) {
            for (Object section : sections) {
                // Each section and field is cast directly, so a non-map item throws
                // ClassCastException.
                Map<?, ?> sectionMap = (Map<?, ?>) section;
                String name = String.valueOf(sectionMap.get("sectionName"));
                if (sectionMap.get("fields") instanceof List<?> fields) {
                    for (Object field : fields) {
                        Map<?, ?> fieldMap = (Map<?, ?>) field;
                        Map<String, Object> option = new LinkedHashMap<>();
                        option.put("section", name);
                        option.put("name", fieldMap.get("name"));
                        option.put("description", plainText(fieldMap.get("description")));
                        // The optional flag is written only when true and left out otherwise.
                        if (Boolean.TRUE.equals(fieldMap.get("optional"))) {
                            option.put("optional", true);
                        }
                        options.add(option);
                    }
                }
            }
        }
        summary.put("options", options);
        summary.put("inPorts", ports(description.get("inPorts")));
        summary.put("outPorts", ports(description.get("outPorts")));
        return summary;
    }

    /**
     * Each port becomes its name, a plain-text description, and its typeId stored under "type";
     * each port item must be a map.
     */
    private static List<Object> ports(final Object ports) {
        List<Object> result = new ArrayList<>();
        if (ports instanceof List<?> list) {
            for (Object port : list) {
                Map<?, ?> portMap = (Map<?, ?>) port;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", portMap.get("name"));
                entry.put("description", plainText(portMap.get("description")));
                entry.put("type", portMap.get("typeId"));
                result.add(entry);
            }
        }
        return result;
    }

    /** Converts HTML to plain text; list items come out as one {@code - item} line each. */
    static String plainText(final Object html) {
        if (html == null) {
            return "";
        }
        // Order matters here. Source whitespace is collapsed first, so newlines come only from
        // tags: br gives one, block tags give two, list wrappers vanish and each li starts "- ".
        // Other tags are then stripped. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather
        // than "<".
        String text = String.valueOf(html)
                .replaceAll("\\s+", " ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</?(p|div|h[1-6])[^>]*>", "\n\n")
                .replaceAll("(?i)</?(ul|ol)[^>]*>", "")
                .replaceAll("(?i)<li[^>]*>", "\n- ")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        // Squeezes spaces, drops spaces around newlines and limits blank runs to one empty line.
        // Example: "<p>A</p><ul><li>x</li></ul>" first becomes "\n\nA\n\n\n- x", then "A\n\n- x".
        return text.replaceAll("[ \\t]+", " ").replaceAll(" ?\\n ?", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }
}
