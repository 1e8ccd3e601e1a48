package com.bratavan.knime.explorer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.knime.stub.Host;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

import stubs.bratavan.BrataVanServer;
import stubs.bratavan.WebDavServer;

/**
 * Test helper: alice's WebDAV space (seeded on disk before the start) in front of the BrataVan stand-in, the host
 * started on a workspace with alice's BrataVan preferences, and the display whose events run while jobs finish.
 */
final class Space implements AutoCloseable {

    final Path root;

    final Path workspace;

    private BrataVanServer backend;

    private WebDavServer dav;

    Space() throws Exception {
        Display.getDefault();
        Files.createDirectories(Path.of("target"));
        root = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "space");
        workspace = root.resolve("workspace");
        Files.createDirectories(alice());
    }

    /** A path in alice's space on disk. */
    Path alice(final String... path) {
        return root.resolve(Path.of("space/alice", path));
    }

    /** Writes a file into alice's space; before start only. */
    Space seed(final String path, final String content) throws Exception {
        Files.createDirectories(alice(path).getParent());
        Files.writeString(alice(path), content);
        return this;
    }

    /** Starts the servers and the host with alice's user name and the given password. */
    Space start(final String password) throws Exception {
        backend = new BrataVanServer(0);
        dav = new WebDavServer(root, 0, backend.url());
        final Path customization = root.resolve("customization.ini");
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + dav.url() + "\n"
            + "com.bratavan.knime.plugin/personalBrataVanUsername=alice\n"
            + "com.bratavan.knime.plugin/personalBrataVanPassword=" + password + "\n");
        Host.start("-data", workspace.toString(), "-pluginCustomization", customization.toString());
        await();
        return this;
    }

    void stopServer() throws Exception {
        dav.stop();
    }

    WebDavContentProvider provider() {
        return (WebDavContentProvider)ExplorerMountTable.getMountedContent().get("BrataVan");
    }

    /** The root's children as the tree shows them. */
    AbstractExplorerFileStore[] top() {
        return provider().getChildren(provider().getFileStore("/"));
    }

    /** Runs the display's events until every job has finished. */
    static void await() throws InterruptedException {
        final Display display = Display.getDefault();
        do {
            while (display.readAndDispatch()) {
                // run the queued events
            }
            Thread.sleep(20);
        } while (!Job.getJobManager().isIdle() || display.readAndDispatch());
    }

    @Override
    public void close() throws Exception {
        try {
            Host.stop();
        } finally {
            if (dav != null) {
                dav.stop();
            }
            if (backend != null) {
                backend.stop();
            }
        }
    }
}
