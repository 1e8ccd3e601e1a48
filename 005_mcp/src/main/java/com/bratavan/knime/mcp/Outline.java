/*
 * Turns two kinds of UI description into compact text outlines with short uids. For Chrome, page
 * indexes CDP accessibility nodes by nodeId and walks depth-first from every root. describePage
 * writes one line per kept node and mints uids from a shared counter, each mapped to a backend DOM
 * node id. For native widgets, nativeTree walks a nested map and uses a prefixed node path as the
 * uid. It adds item lines, option lists and table rows, capped at MAX_ITEMS and MAX_ROWS. toolkit
 * and path split those uid prefixes apart again.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Condenses Chrome's accessibility tree into a screen-reader-style outline the
 * agent can navigate, and labels native widgets in the same register - the two
 * toolkit worlds this plugin reads, collected once.
 */
final class Outline {

    // ----- Chrome ------------------------------------------------------------

    /** The navigation proxy a read hands back: a condensed outline plus the
     * uid -> backend node id map that lets a later click speak the uid. */
    record PageOutline(String text, Map<String, Integer> uids) {}

    private Outline() {}

    /**
     * Tells toolkits apart by uid prefix: "s:3" gives "swt", "j:3" gives "swing", and any other
     * uid, such as a page uid "e12", gives "page".
     */
    static String toolkit(String uid) {
        return uid.startsWith("s:") ? "swt" : uid.startsWith("j:") ? "swing" : "page";
    }

    /**
     * Expects a native uid with the two-character prefix that nativeTree writes; the result is the
     * node path. A uid shorter than two characters throws StringIndexOutOfBoundsException.
     */
    static String path(String uid) {
        return uid.substring(2);
    }

    // Roles that say nothing, and properties agents never act on, drop out. The
    // parent name repeated inside its StaticText child is not news, so it drops
    // out too.
    private static final Set<String> SKIPPED_ROLES =
            Set.of("generic", "none", "InlineTextBox", "LineBreak", "presentation");
    /**
     * Whitelist of CDP properties. describePage also drops null, false and empty values, so
     * "focused" appears only while it is true.
     */
    private static final Set<String> SHOWN_PROPERTIES = Set.of(
            "checked", "disabled", "expanded", "focused", "selected", "required",
            "readonly", "level", "url", "pressed");

    /**
     * Anything that is not a map, null included, becomes an empty map, so chained get calls in the
     * walkers need no null checks.
     */
    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> m ? m : Map.of();
    }

    /**
     * null becomes "", strings pass through, maps and lists are serialized as JSON, and other
     * values use String.valueOf, so 3 becomes "3" and true becomes "true".
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String s) {
            return s;
        }
        return value instanceof Map<?, ?> || value instanceof List<?>
                ? Json.write(value)
                : String.valueOf(value);
    }

    private static String name(Map<?, ?> node) {
        // CDP wraps the accessible name as {"value": ...}. Newlines become spaces and the ends are
        // trimmed, so a missing name yields "".
        return text(map(node.get("name")).get("value")).replace('\n', ' ').trim();
    }

    /** The tree renders as an indented outline instead of JSON. uids (backend
     * node ids, valid until the next read) travel beside the text and speak
     * back to click. */
    static PageOutline page(List<?> nodes, String prefix) {
        Map<String, Map<?, ?>> byId = new HashMap<>();
        for (Object n : nodes) {
            // Keys by the string form of nodeId so that lookups through parentId and childIds
            // match whether the ids arrive as numbers or strings.
            byId.put(String.valueOf(map(n).get("nodeId")), map(n));
        }
        Map<String, Integer> uids = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();
        // A one-element array works as a mutable counter shared through the recursion, so uids run
        // e1, e2, ... across all roots in visiting order.
        int[] next = {0};
        for (Object n : nodes) {
            Map<?, ?> node = map(n);
            Object parent = node.get("parentId");
            // A root is a node with no parentId or whose parent is absent from the list, so
            // orphaned subtrees of a partial tree still render.
            if (parent == null || !byId.containsKey(String.valueOf(parent))) {
                visitPage(node, 0, "", byId, uids, lines, next, prefix);
            }
        }
        return new PageOutline(String.join("\n", lines), uids);
    }

    private static void visitPage(Map<?, ?> node, int depth, String parentName,
            Map<String, Map<?, ?>> byId, Map<String, Integer> uids, List<String> lines,
            int[] next, String prefix) {
        String line = describePage(node, parentName, uids, next, prefix);
        // A null line means the node is hidden, yet its children are still visited below at the
        // same depth, so skipped wrappers add no indentation.
        if (line != null) {
            lines.add("  ".repeat(depth) + line);
        }
        // Children receive the nearest non-empty ancestor name, which is what lets describePage
        // drop a StaticText that repeats its parent's label.
        String ownName = name(node);
        if (node.get("childIds") instanceof List<?> children) {
            for (Object id : children) {
                Map<?, ?> child = byId.get(String.valueOf(id));
                // Child ids that have no node in byId are passed over silently.
                if (child != null) {
                    visitPage(child, line == null ? depth : depth + 1,
                            ownName.isEmpty() ? parentName : ownName,
                            byId, uids, lines, next, prefix);
                }
            }
        }
    }

    private static String describePage(Map<?, ?> node, String parentName,
            Map<String, Integer> uids, int[] next, String prefix) {
        String role = text(map(node.get("role")).get("value"));
        String name = name(node);
        // Ignored nodes and skipped roles produce neither a line nor a uid.
        if (Boolean.TRUE.equals(node.get("ignored")) || SKIPPED_ROLES.contains(role)) {
            return null;
        }
        // The test is containment, not equality, so StaticText "Save" under a button named "Save
        // file" is dropped.
        if (role.equals("StaticText") && !name.isEmpty() && parentName.contains(name)) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        // Only nodes with a numeric backendDOMNodeId get a uid. The pre-increment makes the first
        // uid prefix + "1"; with prefix "e", the third uid minted is "e3".
        if (node.get("backendDOMNodeId") instanceof Number backend) {
            uids.put(prefix + ++next[0], backend.intValue());
            parts.add("uid=" + prefix + next[0]);
        }
        parts.add(role.isEmpty() ? "unknown" : role);
        if (!name.isEmpty()) {
            // The name is JSON-quoted, so spaces and quotes inside it stay unambiguous on the
            // line.
            parts.add(Json.write(name));
        }
        String value = text(map(node.get("value")).get("value"));
        if (!value.isEmpty()) {
            parts.add("value=" + Json.write(value));
        }
        if (node.get("properties") instanceof List<?> props) {
            for (Object p : props) {
                Map<?, ?> prop = map(p);
                String pname = String.valueOf(prop.get("name"));
                Object v = map(prop.get("value")).get("value");
                if (!SHOWN_PROPERTIES.contains(pname) || v == null
                        || Boolean.FALSE.equals(v) || "".equals(v)) {
                    continue;
                }
                // True flags print bare, such as "focused"; other values print as name=JSON, such
                // as level=2. A finished line reads like: uid=e4 button "Save" focused.
                parts.add(Boolean.TRUE.equals(v) ? pname : pname + "=" + Json.write(v));
            }
        }
        return String.join(" ", parts);
    }

    // ----- Native ------------------------------------------------------------

    private static final Pattern ACTIONABLE = Pattern.compile(
        "Button|Text|Field|Combo|List|Tree|Table|Check|Radio|Spinner|"
            + "Slider|Tab|Link|Canvas|Browser|Shell|Editor|Area|Scale|DateTime");
    /**
     * Because patterns are matched with find, "^Aqua" anchors to the start of the class name while
     * the other alternatives match anywhere. An INTERNAL match hides the widget even when it has
     * text, but its children are still visited.
     */
    private static final Pattern INTERNAL = Pattern.compile(
        "^Aqua|^Metal|^Basic|ScrollBar|Divider|Gutter|LineNumber|RowHeader|Filler|CellRendererPane");
    /**
     * Caps entries per item level and per options list; each nested item level gets its own cap of
     * 40.
     */
    private static final int MAX_ITEMS = 40;
    /**
     * Caps the table rows printed, independent of the reported rowCount.
     */
    private static final int MAX_ROWS = 10;

    private static String quote(String value) {
        // swt labels carry mnemonics as '&'
        return Json.write(value.replace('\n', ' ').replaceAll("&(?!&)", "").trim());
    }

    /**
     * A native window in the accessibility tree's register: actionable names a
     * click can speak, rows and items beside the widgets that carry them. The
     * node path serves as uid.
     */
    static String nativeTree(Map<?, ?> tree, String toolkit) {
        List<String> lines = new ArrayList<>();
        // "swt" gives the prefix "s:" and any other toolkit gives "j:", matching what toolkit()
        // decodes.
        visitNative(tree, toolkit.equals("swt") ? "s:" : "j:", 0, lines);
        return String.join("\n", lines);
    }

    private static void visitNative(Map<?, ?> node, String prefix, int depth, List<String> lines) {
        // Only an explicit visible=false prunes the widget and its whole subtree; a missing flag
        // counts as visible.
        if (Boolean.FALSE.equals(node.get("visible"))) {
            return;
        }
        String cls = String.valueOf(node.get("class"));
        boolean bare = isBlank(node.get("text")) && isBlank(node.get("value"))
                && node.get("tabs") == null && node.get("items") == null && node.get("table") == null;
        // A bare JPanel is skipped, while a bare JButton stays because "Button" matches
        // ACTIONABLE.
        boolean skip = INTERNAL.matcher(cls).find() || (bare && !ACTIONABLE.matcher(cls).find());
        String indent = "  ".repeat(depth);
        // A skipped widget leaves childDepth unchanged, so its children move up into its place
        // instead of being indented under nothing.
        int childDepth = depth;
        if (!skip) {
            lines.add(indent + describeNative(node, prefix));
            childDepth = depth + 1;
            List<Object> items = new ArrayList<>();
            if (node.get("items") instanceof List<?> list) {
                // Only map entries become item lines here; string entries in the same list are
                // shown as options by describeNative.
                list.stream().filter(i -> i instanceof Map<?, ?>).forEach(items::add);
            }
            itemLines(items, depth + 1, lines);
            if (node.get("table") instanceof Map<?, ?> table) {
                List<?> rows = table.get("rows") instanceof List<?> r ? r : List.of();
                // The reported rowCount wins over the number of rows shipped, so "rows=" gives the
                // full size. With rowCount 250 and 10 rows, ten row lines are followed by "… 240
                // more rows".
                int rowCount = table.get("rowCount") instanceof Number n ? n.intValue() : rows.size();
                lines.add(indent + "  table columns="
                        + Json.write(table.get("columns") == null ? List.of() : table.get("columns"))
                        + " rows=" + rowCount);
                // Each row is cast to a List, and every cell goes through quote.
                for (Object row : rows.subList(0, Math.min(MAX_ROWS, rows.size()))) {
                    List<String> cells = new ArrayList<>();
                    ((List<?>) row).forEach(cell -> cells.add(quote(String.valueOf(cell))));
                    lines.add(indent + "  row " + String.join(" | ", cells));
                }
                if (rowCount > MAX_ROWS) {
                    lines.add(indent + "  … " + (rowCount - MAX_ROWS) + " more rows");
                }
            }
        }
        // Children are visited whether or not this widget was skipped.
        if (node.get("children") instanceof List<?> children) {
            for (Object c : children) {
                visitNative(map(c), prefix, childDepth, lines);
            }
        }
    }

    private static boolean isBlank(Object value) {
        // A whitespace-only value such as " " counts as not blank.
        return value == null || String.valueOf(value).isEmpty();
    }

    private static void itemLines(List<?> items, int depth, List<String> lines) {
        for (Object i : items.subList(0, Math.min(MAX_ITEMS, items.size()))) {
            Map<?, ?> item = map(i);
            List<String> flags = new ArrayList<>();
            if (Boolean.TRUE.equals(item.get("expanded"))) flags.add("expanded");
            if (Boolean.TRUE.equals(item.get("selected"))) flags.add("selected");
            // SWT trees expand lazily: lines without loaded children point at
            // the expand toggle rather than pretending the tree ends here.
            if (item.get("childCount") instanceof Number n && n.intValue() > 0
                    && item.get("children") == null) {
                // For a childCount of 5 with no children key, the flag reads "(5 children, expand
                // to load)".
                flags.add("(" + n + " children, expand to load)");
            }
            // Prints the item key raw and the text quoted, so an entry could read: item=3 "Nodes"
            // expanded selected.
            lines.add("  ".repeat(depth) + "item=" + item.get("item")
                + " " + quote(String.valueOf(item.get("text")))
                + (flags.isEmpty() ? "" : " " + String.join(" ", flags)));
            if (item.get("children") instanceof List<?> kids) {
                itemLines(kids, depth + 1, lines);
            }
        }
        // With 55 items, 40 lines are printed, then "… 15 more items" at the same depth.
        if (items.size() > MAX_ITEMS) {
            lines.add("  ".repeat(depth) + "… " + (items.size() - MAX_ITEMS) + " more items");
        }
    }

    private static String describeNative(Map<?, ?> node, String prefix) {
        List<String> parts = new ArrayList<>();
        // The uid is the toolkit prefix followed directly by the path value, so nativeTree output
        // and toolkit()/path() agree.
        parts.add("uid=" + prefix + node.get("path"));
        parts.add(String.valueOf(node.get("class")));
        if (!isBlank(node.get("text"))) {
            parts.add(quote(String.valueOf(node.get("text"))));
        }
        // Edit fields expose their contents -- the ground truth for
        // "is my input actually in the field?".
        if (!isBlank(node.get("value"))) {
            parts.add("value=" + quote(String.valueOf(node.get("value"))));
        }
        // Disabled is shown only for an explicit false; a missing flag means enabled.
        if (Boolean.FALSE.equals(node.get("enabled"))) parts.add("disabled");
        if (Boolean.TRUE.equals(node.get("selected"))) parts.add("selected");
        if (Boolean.TRUE.equals(node.get("hasMenu"))) parts.add("menu");
        if (node.get("tabs") != null) {
            parts.add("tabs=" + Json.write(node.get("tabs")));
            if (node.get("selectedTab") != null) {
                parts.add("selectedTab=" + node.get("selectedTab"));
            }
        }
        List<String> entries = new ArrayList<>();
        if (node.get("items") instanceof List<?> list) {
            list.stream().filter(i -> i instanceof String).forEach(i -> entries.add((String) i));
        }
        if (!entries.isEmpty()) {
            // With 45 string entries, the first 40 are listed, followed by " (+5)".
            parts.add("options=" + Json.write(entries.subList(0, Math.min(MAX_ITEMS, entries.size())))
                + (entries.size() > MAX_ITEMS ? " (+" + (entries.size() - MAX_ITEMS) + ")" : ""));
            // Negative indexes are left out; selectedIndex is shown only when there is an options
            // list.
            if (node.get("selectedIndex") instanceof Number idx && idx.intValue() >= 0) {
                parts.add("selectedIndex=" + idx);
            }
        }
        return String.join(" ", parts);
    }
}
