/*
 * Finds the workspace directory, lists its folders and workflows for LocalSpace to resolve names,
 * and opens or creates a workflow project. The open method resolves the requested name through
 * LocalSpace.find with the listing built here. It creates a new workflow directory when nothing
 * matched, then looks for a loaded project whose location is that directory. All platform types
 * are reached by class name through reflection. With a desktop UI, a project that is not loaded is
 * opened through the explorer and polled for up to 30 seconds; without one, an unloaded existing
 * workflow raises an error.
 */
package com.bratavan.knime.mcp;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Open existing workflows through the desktop's mount table, and create the workflow behind a name
 * that nothing existed for.
 */
final class FileSpace {

    /**
     * The mount table class is loaded by name; its static getFileSystem gives the object that
     * hands out stores for knime URIs.
     */
    private static final String EXPLORER_MOUNTS = "org.knime.workbench.explorer.ExplorerMountTable";

    private FileSpace() {}

    /** The workspace as a directory on disk. */
    static File root() throws Exception {
        // Asked of the mount table's LOCAL space first.
        try {
            // Any reflective or runtime failure, or a result that is not a File, drops through to
            // the platform instance location.
            final Object local = JavaInspector.call(store(URI.create("knime://LOCAL/")), "toLocalFile");
            if (local instanceof File file) {
                return file;
            }
        } catch (final ReflectiveOperationException | RuntimeException e) {
            // Falls back to the platform's instance location.
        }
        final Object location =
                JavaInspector.loadClass("org.eclipse.core.runtime.Platform")
                    .getMethod("getInstanceLocation")
                    .invoke(null);
        // The location's URL is converted to a URI, then to a File; a URL that is not a valid URI
        // throws, and the exception propagates.
        return new File(((URL)JavaInspector.call(location, "getURL")).toURI());
    }

    /** The explorer store for a path in the {@code knime://LOCAL} space. */
    private static Object store(final URI uri) throws Exception {
        final Object mounts = JavaInspector.loadClass(EXPLORER_MOUNTS).getMethod("getFileSystem").invoke(null);
        return JavaInspector.call(mounts, "getStore", uri);
    }

    private static boolean isWorkflow(final File dir) {
        // A directory counts as a workflow only if it holds a workflow.knime file; every other
        // listed directory is reported as a folder.
        return new File(dir, "workflow.knime").isFile();
    }

    /** The immediate children of a folder, as {@link LocalSpace} names them. */
    static LocalSpace.Listing listing(final File root) {
        return (folderId, folderPath) -> {
            // The id "root" means the workspace itself; any other id is read as a path relative to
            // it.
            final File dir = LocalSpace.ROOT_ID.equals(folderId) ? root : new File(root, folderId);
            // listFiles returns null for a missing or non-directory path, which leaves the listing
            // empty.
            final File[] children = dir.listFiles(File::isDirectory);
            final var items = new ArrayList<LocalSpace.Item>();
            if (children != null) {
                java.util.Arrays.sort(children, java.util.Comparator.comparing(File::getName));
                for (final File child : children) {
                    // Dot-directories and directories holding template.knime are left out.
                    if (child.getName().startsWith(".") || new File(child, "template.knime").isFile()) {
                        continue;
                    }
                    // The joined path serves as both id and path, so passing it back later as
                    // folderId resolves it against the root again.
                    final String path = LocalSpace.join(folderPath, child.getName());
                    items.add(
                            new LocalSpace.Item(path, child.getName(), path, !isWorkflow(child)));
                }
            }
            // Folders before workflows.
            items.sort(java.util.Comparator.comparing(LocalSpace.Item::folder).reversed());
            return items;
        };
    }

    /** Open a workflow that exists, and create the workflow behind a name that does not. */
    static Object open(final String requested) throws Exception {
        final File root = root();
        final var place = LocalSpace.find(requested, listing(root));
        // A null workflow means nothing matched, and path then names the place where a new
        // workflow is created.
        final boolean created = place.workflow() == null;
        final String path = place.path();
        // The path is relative to the workspace root.
        final File dir = new File(root, path);
        if (created) {
            create(dir);
        }

        // A project that is already loaded is returned without being opened again.
        Object project = openProject(dir);
        if (project == null) {
            if (Environment.hasUi()) {
                // Ask the explorer to open the workflow in an editor.
                final Object store = store(new URI("knime", "LOCAL", "/" + path, null));
                final Class<?> action =
                        JavaInspector.loadClass(
                                "org.knime.workbench.explorer.view.actions.OpenWorkflowAction");
                final Class<?> storeType =
                        JavaInspector.loadClass(
                                "org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore");
                SwtInspector.onUi(
                        () ->
                                action.getMethod("openEditor", storeType)
                                        .invoke(null, store));
                // Opening is asynchronous, so wait for the project to appear.
                final long deadline = System.currentTimeMillis() + 30_000;
                while (project == null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(250);
                    project = openProject(dir);
                }
                if (project == null) {
                    throw new IllegalStateException(
                            "Asked KNIME to open \"" + path + "\", but it did not appear.");
                }
            } else {
                throw new IllegalStateException(
                        "Opening an existing workflow needs a KNIME with windows; headless KNIME can"
                                + " create one.");
            }
        }

        final var out = new LinkedHashMap<String, Object>();
        out.put("projectId", String.valueOf(JavaInspector.call(project, "getID")));
        out.put("created", created);
        out.put("path", path);
        if (created) {
            out.put(
                    "hint",
                    "No workflow \""
                            + requested
                            + "\" existed, so a new one was created. knime_workflows lists what"
                            + " exists.");
        }
        return out;
    }

    private static Object rootManager() throws Exception {
        // The static ROOT manager holds every loaded project as a node container.
        return JavaInspector.loadClass("org.knime.core.node.workflow.WorkflowManager").getField("ROOT").get(null);
    }

    /** The open project rooted at a directory, or null. */
    static Object openProject(final File dir) throws Exception {
        final var projects = (Collection<?>)JavaInspector.call(rootManager(), "getNodeContainers");
        for (final Object project : projects) {
            // Projects are matched by File.equals, which compares path names and not the files
            // themselves, so the same directory written another way does not match.
            if (dir.equals(Operations.locationOf(project))) {
                return project;
            }
        }
        return null;
    }

    /**
     * Write a new workflow into the given directory and save it; with a UI, the in-memory project
     * is removed again.
     */
    private static void create(final File dir) throws Exception {
        // mkdirs also returns false when the directory already exists, so an existing directory is
        // accepted; the call fails only if neither check holds.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Cannot create " + dir);
        }

        // The context built for this directory is handed to the creation helper, so the new
        // project carries its location.
        final Object context =
                JavaInspector.call(
                        JavaInspector.loadClass(
                                        "org.knime.core.node.workflow.WorkflowContext$Factory")
                                .getConstructor(File.class)
                                .newInstance(dir),
                        "createContext");
        final Object helper =
                JavaInspector.loadClass("org.knime.core.node.workflow.WorkflowCreationHelper")
                        .getConstructor()
                        .newInstance();
        JavaInspector.call(helper, "setWorkflowContext", context);
        // The project is named after the directory's last path component.
        final Object project =
                JavaInspector.call(rootManager(), "createAndAddProject", dir.getName(), helper);
        final Object monitor =
                JavaInspector.loadClass("org.knime.core.node.ExecutionMonitor")
                        .getConstructor()
                        .newInstance();
        // The project is saved before any removal, so the workflow files exist on disk when the
        // explorer opens them.
        project.getClass()
                .getMethod("save", File.class, monitor.getClass(), boolean.class)
                .invoke(project, dir, monitor, true);
        // With a UI, the saved workflow is then opened through the explorer instead.
        if (Environment.hasUi()) {
            // Removing the project makes openProject in open return null, which sends it down the
            // explorer route; without a UI the project stays loaded and is returned directly.
            JavaInspector.call(rootManager(), "removeProject", JavaInspector.call(project, "getID"));
        }
    }
}
