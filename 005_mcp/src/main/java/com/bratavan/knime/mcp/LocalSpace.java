/*
 * Resolves workflows and folders in the local workspace tree, reading it only through a Listing
 * callback that returns one folder's children at a time. find cleans the query and dispatches: a
 * query with a slash is walked folder by folder from the root, while a bare name is searched
 * breadth-first across the tree within an entry budget. child does the per-folder name match,
 * exact before case-insensitive. folder and list reuse the same callback for folder paths and
 * bounded listings. Nothing is cached, so every call lists again each folder it visits.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * KNIME's local workspace in a shape an assistant can navigate: folders and
 * workflows, reachable by clean slash-separated paths, addressable by their
 * KNIME handle. The tree is read through a {@link Listing}.
 */
final class LocalSpace {

    /** The id of the local workspace's root folder. */
    static final String ROOT_ID = "root";

    /** How many entries a path-less {@link #find} scans before it stops looking. */
    static final int MAX_SCANNED = 5_000;

    /** One entry of the tree: a workflow or a folder. */
    record Item(String path, String name, String id, boolean folder) {}

    /** Lists the direct children of one folder: its id in KNIME and its display path. */
    @FunctionalInterface
    interface Listing {
        /**
         * The folder's display path travels with its id. Each returned Item carries its own path,
         * which later calls hand back in.
         */
        List<Item> list(String folderId, String folderPath) throws Exception;
    }

    /**
     * Where {@link #find} came down: the workflow it found, the path and the
     * folder it was looked for under, and whether the scan hit its bound — the
     * difference between "there is no such workflow" and "I stopped looking".
     */
    record Place(Item workflow, String path, String folderId, String leafName, boolean searchCut) {}

    private LocalSpace() {}

    /**
     * Resolves a workflow by save-path ({@code Projects/Sales/Forecast}) or by
     * bare name. A bare name is unique or it is not an answer: {@link #find}
     * scans the tree level by level, stopping once {@link #MAX_SCANNED} entries
     * are read — a match found by then is trusted like any other, a miss is
     * marked as a cut search.
     *
     * @throws IllegalArgumentException when the name is empty or ambiguous, or
     *         a folder on the path does not exist
     */
    static Place find(String query, Listing list) throws Exception {
        return find(query, list, MAX_SCANNED);
    }

    static Place find(String query, Listing list, int scanLimit) throws Exception {
        // Whitespace is trimmed first, then leading and trailing slashes are stripped, so "
        // /Projects/Sales/ " becomes "Projects/Sales".
        var q = query.trim().replaceAll("^/+|/+$", "");
        if (q.isEmpty()) {
            throw new IllegalArgumentException("The workflow name is empty");
        }
        // The last slash splits folders from the leaf. For "Projects/Sales/Forecast", cut is 14,
        // the folders are "Projects" and "Sales", and the leaf is "Forecast".
        var cut = q.lastIndexOf('/');
        if (cut >= 0) {
            return findByPath(q, cut, list);
        }
        return findByName(q, list, scanLimit);
    }

    /** Walks a full save-path and looks the leaf up among the folder's children. */
    private static Place findByPath(String q, int cut, Listing list) throws Exception {
        var folderId = ROOT_ID;
        var folderPath = "";
        for (var segment : q.substring(0, cut).split("/")) {
            // Every segment before the leaf must resolve to a folder, and a missing one throws
            // with its parent's path. A missing leaf does not throw.
            var folder = child(list.list(folderId, folderPath), segment, true);
            if (folder == null) {
                throw new IllegalArgumentException("No folder \"" + segment + "\" in \""
                        + (folderPath.isEmpty() ? "/" : folderPath) + "\"; knime_workflows lists what exists.");
            }
            folderId = folder.id();
            folderPath = folder.path();
        }
        var leaf = q.substring(cut + 1);
        var hit = child(list.list(folderId, folderPath), leaf, false);
        // A missing leaf gives a Place with a null workflow and the query as its path. folderId
        // and leafName still name the folder it was looked for in, and searchCut stays false
        // because a path lookup is not bounded.
        return new Place(hit, hit == null ? q : hit.path(), folderId, leaf, false);
    }

    /**
     * Finds a workflow by leaf name, one tree level at a time, until the scan
     * limit of entries is reached; the name is unique within its folder but not
     * across the tree, and an ambiguous one is reported rather than guessed.
     */
    private static Place findByName(String q, Listing list, int scanLimit) throws Exception {
        // The search runs one depth at a time: every folder at a depth is listed before matches
        // are judged. A unique match at a shallower depth therefore wins over same-named workflows
        // further down.
        Deque<Item> pending = new ArrayDeque<>();
        pending.add(new Item("", "", ROOT_ID, true));
        var scanned = 0;
        while (!pending.isEmpty()) {
            var exact = new ArrayList<Item>();
            var folded = new ArrayList<Item>();
            var deeper = new ArrayList<Item>();
            for (var folder : pending) {
                for (var child : list.list(folder.id(), folder.path())) {
                    // Every child counts, folders included. The limit is only checked after a
                    // whole depth is read, so the scan can overshoot: with a limit of 5,000 and a
                    // depth holding 6,000 entries, all 6,000 are read and matched first.
                    scanned++;
                    if (child.folder()) {
                        deeper.add(child);
                    } else if (child.name().equals(q)) {
                        exact.add(child);
                    } else if (child.name().equalsIgnoreCase(q)) {
                        folded.add(child);
                    }
                }
            }
            // Exact-case matches hide case-insensitive ones at the same depth. For query "sales"
            // with "Sales" and "sales" side by side, only "sales" is a candidate.
            var candidates = exact.isEmpty() ? folded : exact;
            if (candidates.size() == 1) {
                return new Place(candidates.get(0), candidates.get(0).path(), ROOT_ID, q, false);
            } else if (candidates.size() > 1) {
                throw new IllegalArgumentException("Several workflows are called \"" + q + "\": "
                        + candidates.stream().map(Item::path).toList()
                        + ". Pass the path of the one you mean.");
            }
            // The bound only ends the search when this depth had no match, and it marks the result
            // as cut rather than absent.
            if (scanned >= scanLimit) {
                return new Place(null, q, ROOT_ID, q, true);
            }
            pending.clear();
            pending.addAll(deeper);
        }
        // The queue only empties after the whole tree was read, so this miss is definite.
        return new Place(null, q, ROOT_ID, q, false);
    }

    /** The child with the name, exact first, ignoring case as a fallback. */
    private static Item child(List<Item> children, String name, boolean folder) {
        // An exact match returns at once wherever it sits; folded keeps the last case-insensitive
        // match as the fallback.
        Item folded = null;
        for (var child : children) {
            if (child.folder() != folder) {
                continue;
            }
            if (child.name().equals(name)) {
                return child;
            }
            if (child.name().equalsIgnoreCase(name)) {
                folded = child;
            }
        }
        return folded;
    }

    /** Resolves a folder by path; the empty path is the root. */
    static Item folder(String dir, Listing list) throws Exception {
        // A null or blank dir resolves to the root.
        var q = dir == null ? "" : dir.trim().replaceAll("^/+|/+$", "");
        // The root is a synthetic folder Item with an empty path and name, so join and the error
        // text treat it as "/".
        var folder = new Item("", "", ROOT_ID, true);
        if (q.isEmpty()) {
            return folder;
        }
        for (var segment : q.split("/")) {
            var inner = child(list.list(folder.id(), folder.path()), segment, true);
            if (inner == null) {
                throw new IllegalArgumentException("No folder \"" + segment + "\" in \""
                        + (folder.path().isEmpty() ? "/" : folder.path()) + "\"");
            }
            folder = inner;
        }
        return folder;
    }

    /**
     * Lists a folder breadth-first, descending into subfolders when recursive.
     *
     * @param limit at most this many entries are listed
     */
    static List<Item> list(Item folder, boolean recursive, int limit, Listing list) throws Exception {
        var out = new ArrayList<Item>();
        Deque<Item> pending = new ArrayDeque<>();
        pending.add(folder);
        // The limit is checked before each folder and each child, so the result never exceeds it.
        // A limit of 0 or less returns empty without listing anything. Entries appear
        // breadth-first: the folder's own children, then each subfolder's in the order found.
        while (!pending.isEmpty() && out.size() < limit) {
            var current = pending.poll();
            for (var child : list.list(current.id(), current.path())) {
                if (out.size() >= limit) {
                    break;
                }
                out.add(child);
                if (recursive && child.folder()) {
                    pending.add(child);
                }
            }
        }
        return out;
    }

    /** Joins a display path and a name into the clean form echoed to the caller. */
    static String join(String folderPath, String name) {
        // The root's empty path adds no leading slash: join("", "Sales") is "Sales", and
        // join("Projects", "Sales") is "Projects/Sales".
        return folderPath.isEmpty() ? name : folderPath + "/" + name;
    }
}
