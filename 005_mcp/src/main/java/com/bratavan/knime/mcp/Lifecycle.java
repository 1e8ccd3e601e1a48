/*
 * Closes an open KNIME project and permanently deletes a workflow from the local space. close
 * resolves the project through JavaInspector.manager and hands it to closeWorkflow. closeWorkflow
 * picks one of three routes: a desktop call for modern projects, closing the editor tab when a UI
 * is up, or removing the project from the root otherwise. It then polls until the project no
 * longer shows as open. delete checks the confirmation, resolves the workflow through
 * LocalSpace.find and closes any open copy first. Only then does it remove the workflow, through
 * SpaceService or deleteTree, and check that the directory is gone.
 */
package com.bratavan.knime.mcp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

/**
 * Closing and deleting workflows: close an open project, and delete a
 * workflow for good. Reading a project's state stays in {@link JavaInspector};
 * acting on a space stays in {@link WorkflowActions}.
 */
final class Lifecycle {

    /** How long KNIME gets to close a project before we report it has not. */
    private static final long CLOSE_TIMEOUT_MS = 15_000;

    private Lifecycle() {}

    /**
     * Closes the workflow; a dirty one is only closed when its changes are
     * discarded.
     */
    static Object close(String workflow, boolean discardChanges) throws Exception {
        // found[0] is the workflow manager and found[1] the project id, so closeWorkflow gets both
        // without resolving them again.
        var found = JavaInspector.manager(workflow);
        var project = (String) found[1];
        closeWorkflow(found[0], project, discardChanges);
        var out = new LinkedHashMap<String, Object>();
        out.put("closed", project);
        return out;
    }

    /**
     * Closes the opened workflow, refuses a dirty one unless its changes are
     * discarded, and waits until KNIME reports it closed.
     *
     * @param project the project id, when the caller already resolved it
     */
    private static void closeWorkflow(Object manager, String project, boolean discardChanges)
            throws Exception {
        // The dirty check runs before any closing route, so a project with unsaved changes is
        // closed only when the caller agreed to drop them.
        if (Boolean.TRUE.equals(JavaInspector.call(manager, "isDirty")) && !discardChanges) {
            throw new IllegalStateException("Workflow " + project
                    + " has unsaved changes; knime_save keeps them, discard: true drops them.");
        }
        // Modern projects close through the desktop API: forceCloseProjects when discarding,
        // closeProject otherwise.
        if (JavaInspector.isModernProject(project)) {
            if (discardChanges) {
                Gateway.desktop("forceCloseProjects", List.of(List.of(project)), true);
            } else {
                // Arrays.asList is used because List.of rejects the null second argument.
                Gateway.desktop("closeProject", Arrays.asList(project, null), true);
            }
        } else if (Environment.hasUi()) {
            closeEditor(manager);
        } else {
            // With no UI there is no editor tab, so the project is removed from the root by the
            // manager's id.
            JavaInspector.call(JavaInspector.root(), "removeProject", JavaInspector.call(manager, "getID"));
        }
        // The close is confirmed by polling rather than assumed: isOpen is checked every 200 ms,
        // and after 15 s (about 75 checks) the call fails instead of waiting forever.
        var deadline = System.currentTimeMillis() + CLOSE_TIMEOUT_MS;
        while (JavaInspector.isOpen(manager, project)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("KNIME did not close " + project
                        + "; knime_ui shows whether it asks.");
            }
            Thread.sleep(200);
        }
    }

    private static void closeEditor(Object manager) throws Exception {
        // The tab title may be either "id: name" or the bare name, so the filter below accepts
        // both forms.
        var name = String.valueOf(JavaInspector.call(manager, "getName"));
        var tab = JavaInspector.call(manager, "getID") + ": " + name;
        // Workbench access goes through SwtInspector.onUi; the lambda returns null only because it
        // must return a value.
        SwtInspector.onUi(() -> {
            var tabs = new ArrayList<String>();
            var closed = 0;
            for (var window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (var page : window.getPages()) {
                    var open = Arrays
                            .stream(page.getEditorReferences())
                            .filter(editorReference -> tab.equals(editorReference.getTitle()) || name.equals(editorReference.getTitle()))
                            .toArray(IEditorReference[]::new);
                    tabs.addAll(Arrays.stream(page.getEditorReferences())
                            .map(IWorkbenchPartReference::getTitle).toList());
                    // false closes without a save prompt; the dirty check in closeWorkflow has
                    // already decided whether closing is allowed. A page without the tab is passed.
                    page.closeEditors(open, false);
                    closed += open.length;
                }
            }
            // The error lists the titles the pages do have, which shows which title form is
            // actually in use.
            if (closed == 0) {
                throw new IllegalStateException("No editor tab of " + tab + "; tabs: " + tabs);
            }
            return null;
        });
    }

    /**
     * Deletes a workflow permanently, only when confirm repeats its path.
     */
    static Object delete(String path, String confirm) throws Exception {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("Name the workflow to delete, e.g. Projects/Sales");
        }
        // Both sides are trimmed before comparing, and a null confirm stays null, which never
        // equals a path. For example, path " Projects/Sales " with confirm "Projects/Sales"
        // passes, while a missing confirm always refuses.
        if (!path.trim().equals(confirm == null ? null : confirm.trim())) {
            throw new IllegalArgumentException(
                    "Nothing was deleted: pass confirm with the same path (\"" + path.trim()
                            + "\") to delete it for good.");
        }
        // When the modern UI is active, the open project is found by item id and the deletion goes
        // through SpaceService instead of the file system.
        var modern = WorkflowActions.modernUiActive();
        if (modern) {
            WorkflowActions.requireModernUi();
        }
        var listing = WorkflowActions.localListing();
        var place = LocalSpace.find(path.trim(), listing);
        // A miss from a cut search lands here too and is reported the same way as a workflow that
        // does not exist.
        if (place.workflow() == null) {
            throw new IllegalArgumentException("No workflow \"" + path.trim()
                    + "\"; knime_workflows lists what exists.");
        }
        var root = FileSpace.root();
        var directory = new File(root, place.workflow().path());
        // Two kinds of open copy are closed: the project the modern UI opened for this item id and
        // any project opened from the directory. Both close without discarding, so unsaved changes
        // abort the deletion before anything is removed.
        var openAs = modern ? WorkflowActions.openProjectOf(place.workflow().id()) : null;
        if (openAs != null) {
            closeWorkflow(JavaInspector.manager(openAs)[0], openAs, false);
        }
        var project = FileSpace.openProject(directory);
        if (project != null) {
            closeWorkflow(project, JavaInspector.projectIdOf(project), false);
        }
        if (modern) {
            // softDelete false makes the removal permanent rather than a move to a bin.
            Gateway.call("SpaceService.deleteItems", Map.of(
                    "spaceId", "local",
                    "spaceProviderId", "local",
                    "itemIds", List.of(place.workflow().id()),
                    "softDelete", false));
        } else {
            deleteTree(root, directory);
        }
        // This check covers both deletion routes, so a call that returned without removing the
        // directory still fails.
        if (directory.exists()) {
            throw new IllegalStateException(place.workflow().path() + " is still there");
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("deleted", place.workflow().path());
        return out;
    }

    /**
     * Removes a workflow directory and everything in it, refusing anything that
     * is not a KNIME workflow standing inside the local workspace — a wrong
     * path must never take out the folder the workspace sits in.
     */
    static void deleteTree(File root, File directory) throws IOException {
        // toRealPath resolves links and "..", and throws IOException when a path does not exist.
        // The prefix check therefore compares where the directories really are.
        var realRoot = root.toPath().toRealPath();
        var real = directory.toPath().toRealPath();
        // The target must lie strictly below the root and contain a workflow.knime file. The root
        // itself is refused even if it holds one.
        if (!real.startsWith(realRoot) || real.equals(realRoot) || !new File(directory, "workflow.knime").isFile()) {
            throw new IllegalArgumentException("Refused: " + directory
                    + " is not a workflow inside the local space");
        }
        // Reverse ordering puts "a/b/c" before "a/b", so children are deleted before their
        // directory, because Files.delete refuses a non-empty directory. The try closes the walk
        // stream.
        try (var entries = Files.walk(real)) {
            for (var entry : entries.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(entry);
            }
        }
    }
}
