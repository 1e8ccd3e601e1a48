/*
 * Exercises the BrataVan mount point of the explorer against a server that Space seeds with files.
 * Each test builds a Space, seeds paths with contents and starts it with a password, then drives
 * the content provider and file stores as the explorer would. Operations that run as background
 * jobs are followed by Space.await, and only then are the server-side files checked through
 * space.alice. The cases cover mount registration, how items are shown by kind, login and
 * connection failures, folder and item operations, uploads, downloads, knime URIs and job error
 * statuses.
 */
package com.bratavan.knime.explorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bratavan.knime.Configuration;
import com.bratavan.knime.explorer.actions.OpenPreferencesAction;
import com.bratavan.knime.explorer.jobs.DeleteJob;
import com.bratavan.knime.explorer.jobs.MkDirJob;
import com.bratavan.knime.utils.BrataVanConnector;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.dnd.DND;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountTable;
import org.knime.stub.Host;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;

/** The BrataVan mount point over the WebDAV stand-in, as the host starts the part. */
class ExplorerTest {

    /**
     * Assigned at the start of every test; close relies on that, because it calls space.close
     * unconditionally.
     */
    private Space space;

    @AfterEach
    void close() throws Exception {
        space.close();
    }

    /**
     * A TreeMap keeps keys in String order, so key lists compare deterministically; uppercase
     * sorts before lowercase, which gives Part, Projects, notes.txt, public. If a name repeats,
     * the last store wins.
     */
    private static Map<String, AbstractExplorerFileStore> byName(final AbstractExplorerFileStore[] stores) {
        final Map<String, AbstractExplorerFileStore> map = new java.util.TreeMap<>();
        Arrays.stream(stores).forEach(s -> map.put(s.getName(), s));
        return map;
    }

    private WebDavFileStore store(final String path) {
        return (WebDavFileStore)space.provider().getFileStore(path);
    }

    @Test
    void startAddsTheMountPointOncePerWorkspace() throws Exception {
        space = new Space().start("secret");
        // LOCAL comes first, and the provider's text is the configured user name.
        assertEquals(List.of("LOCAL", "BrataVan"), List.copyOf(ExplorerMountTable.getMountedContent().keySet()));
        assertEquals("alice", space.provider().toString());

        // Unmounting and persisting the table, then restarting on the same workspace, shows that
        // the mount point is not added again on that workspace.
        WorkbenchMountTable.unmount("BrataVan");
        WorkbenchMountTable.updateProviderSettings();
        Host.stop();
        Host.start("-data", space.workspace.toString());
        assertEquals(List.of("LOCAL"), List.copyOf(ExplorerMountTable.getMountedContent().keySet()));
    }

    @Test
    void treeShowsTheSpaceByKind() throws Exception {
        // Seeds .knwf and .kntp archives, plain files, a folder named space and a public folder;
        // the tree shows archive items without their extension and flags each kind.
        space = new Space().seed("Projects/Flow.knwf", "zip").seed("Projects/space/deep.txt", "a")
            .seed("Part.kntp", "zip").seed("notes.txt", "n").seed("public/shared.txt", "s").start("secret");

        final Map<String, AbstractExplorerFileStore> top = byName(space.top());
        assertEquals(List.of("Part", "Projects", "notes.txt", "public"), List.copyOf(top.keySet()));
        assertTrue(top.get("Part").fetchInfo().isWorkflowTemplate());
        assertTrue(top.get("Projects").fetchInfo().isWorkflowGroup());
        assertTrue(top.get("notes.txt").fetchInfo().isFile());
        final Map<String, AbstractExplorerFileStore> projects = byName(space.provider().getChildren(top.get("Projects")));
        assertTrue(projects.get("Flow").fetchInfo().isWorkflow());
        assertEquals("/Projects/Flow", projects.get("Flow").getFullName());
        // a folder named "space" inside the space keeps its place
        assertEquals("/Projects/space/deep.txt",
            space.provider().getChildren(projects.get("space"))[0].getFullName());
        assertTrue(((WebDavFileStore)top.get("public")).fetchInfo().isPublicDirectory());
        assertFalse(((WebDavFileStore)top.get("Projects")).fetchInfo().isPublicDirectory());
    }

    @Test
    void failuresShowAMessageWhoseMenuOpensThePreferencesAndNewPreferencesRefresh() throws Exception {
        // A wrong password makes the root list a single MessageFileStore that carries the login
        // error instead of any item.
        space = new Space().seed("notes.txt", "n").start("wrong");
        AbstractExplorerFileStore[] top = space.top();
        assertEquals(1, top.length);
        assertInstanceOf(MessageFileStore.class, top[0]);
        assertEquals("Could not login with the given credentials.", space.provider().getText(top[0]));
        final MenuManager menu = new MenuManager();
        // The context menu of the message holds only the action that opens the BrataVan
        // preferences.
        space.provider().addContextMenuActions(null, menu, null, Map.of(space.provider(), List.of(top[0])));
        assertInstanceOf(OpenPreferencesAction.class, ((ActionContributionItem)menu.getItems()[0]).getAction());
        assertEquals(1, menu.getItems().length);
        final Set<AbstractExplorerFileStore> shown = new HashSet<>(List.of(space.provider().getFileStore("/")));

        // Changing the stored password is enough on its own: the next listing logs in and shows
        // the seeded item, with no restart and no explicit refresh.
        com.bratavan.knime.Activator.getDefault().getPreferenceStore()
            .setValue(Configuration.BRATAVAN_PASSWORD_CFG_KEY, "secret");
        assertEquals("notes.txt", space.top()[0].getName());
        assertTrue(shown.contains(space.provider().getFileStore("/")), "the root keeps its identity once it loads");

        // Once the server is gone, a refresh of the root replaces its content with the connection
        // message.
        space.stopServer();
        space.provider().getFileStore("/").refresh();
        assertEquals("Could not connect to BrataVan.", space.top()[0].toString());
    }

    @Test
    void newFolderDeleteRenameAndDragWithinTheMount() throws Exception {
        space = new Space().seed("Flow.knwf", "flow").seed("Other/Renamed.knwf", "old").seed("old.txt", "o")
            .start("secret");
        final Map<String, AbstractExplorerFileStore> top = byName(space.top());

        // Create, delete and rename each run as a job, so the server is checked only after
        // Space.await; the rename keeps the .knwf extension on the server.
        space.provider().getFileStore("/").getChild("New").mkdir(EFS.NONE, null);
        top.get("old.txt").delete(EFS.NONE, null);
        top.get("Flow").move(top.get("Flow").getParent().getChild("Renamed"), EFS.NONE, null);
        Space.await();
        assertTrue(Files.isDirectory(space.alice("New")));
        assertFalse(Files.exists(space.alice("old.txt")));
        assertEquals("flow", Files.readString(space.alice("Renamed.knwf")));

        // copy onto a folder that already holds an item of that name: replaced, not doubled in extension
        final AbstractExplorerFileStore renamed = byName(space.top()).get("Renamed");
        final AbstractExplorerFileStore other = byName(space.top()).get("Other");
        space.provider().getChildren(other);
        // Passing false copies into Other, replacing its Renamed.knwf; passing true then moves the
        // same item into New, which removes it from the top level.
        space.provider().copyOrMove(null, List.of(renamed), other, false);
        Space.await();
        space.provider().copyOrMove(null, List.of(renamed), byName(space.top()).get("New"), true);
        Space.await();
        // Exactly one entry is expected, and it now holds the copied content.
        try (var files = Files.list(space.alice("Other"))) {
            assertEquals(List.of(space.alice("Other", "Renamed.knwf")), files.toList());
        }
        assertEquals("flow", Files.readString(space.alice("Other", "Renamed.knwf")));
        assertEquals("flow", Files.readString(space.alice("New", "Renamed.knwf")));
        assertFalse(Files.exists(space.alice("Renamed.knwf")));
    }

    @Test
    void uploadsDroppedFilesWorkflowsGroupsAndTemplates() throws Exception {
        space = new Space().start("secret");
        // Local sources sit under the test root, outside the mount; Moved is saved inside the
        // workspace so that the LOCAL mount can offer it as a file store.
        final Path local = space.root.resolve("local");
        Files.createDirectories(local.resolve("Group/Inner"));
        Files.writeString(local.resolve("Group/Inner/data.csv"), "a,b");
        Files.writeString(local.resolve("table.csv"), "x");
        final WorkflowManager flow = WorkflowManager.ROOT.createAndAddProject("Flow", null);
        flow.save(local.resolve("Flow").toFile(), new ExecutionMonitor(), true);
        final WorkflowManager moved = WorkflowManager.ROOT.createAndAddProject("Moved", null);
        moved.save(space.workspace.resolve("Moved").toFile(), new ExecutionMonitor(), true);
        final AbstractExplorerFileStore root = space.provider().getFileStore("/");

        final String[] paths = {local.resolve("table.csv").toString(), local.resolve("Flow").toString(),
            local.resolve("Group").toString()};
        // A dropped file uploads as it is, a workflow folder as a .knwf archive whose entries sit
        // under the folder name, and a plain folder as a directory tree.
        assertTrue(space.provider().performDrop(null, paths, root, DND.DROP_COPY));
        final AbstractExplorerFileStore localMoved = ExplorerMountTable.getMountedContent().get("LOCAL")
            .getFileStore("/Moved");
        assertTrue(space.provider().validateDrop(root, DND.DROP_MOVE, null));
        // A move from LOCAL uploads Moved.knwf and deletes the local workflow once the upload is
        // done.
        space.provider().copyOrMove(null, List.of(localMoved), root, true);
        // Saving flow as a template under the root creates Part.kntp, with its entries under
        // Part/.
        space.provider().saveMetaNodeTemplate(flow, root.getChild("Part"));
        Space.await();

        assertEquals("x", Files.readString(space.alice("table.csv")));
        assertEquals("a,b", Files.readString(space.alice("Group", "Inner", "data.csv")));
        try (ZipFile zip = new ZipFile(space.alice("Flow.knwf").toFile())) {
            assertTrue(zip.getEntry("Flow/workflow.knime") != null);
        }
        assertTrue(Files.isRegularFile(space.alice("Moved.knwf")));
        assertFalse(Files.exists(space.workspace.resolve("Moved")), "a move deletes the local source");
        try (ZipFile zip = new ZipFile(space.alice("Part.kntp").toFile())) {
            assertTrue(zip.getEntry("Part/template.knime") != null);
        }
    }

    @Test
    void downloadsAStreamAndUnzipsAWorkflowToOpenIt() throws Exception {
        space = new Space().start("secret");
        final Path local = space.root.resolve("local");
        WorkflowManager.ROOT.createAndAddProject("Flow", null).save(local.resolve("Flow").toFile(),
            new ExecutionMonitor(), true);
        Files.writeString(local.resolve("notes.txt"), "hello");
        space.provider().performDrop(null,
            new String[]{local.resolve("Flow").toString(), local.resolve("notes.txt").toString()},
            space.provider().getFileStore("/"), DND.DROP_COPY);
        Space.await();

        // A plain file downloads as its raw bytes.
        try (InputStream in = store("/notes.txt").openDownloadStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        // A workflow resolves to a local folder named after it, holding the unzipped project,
        // which loads as a workflow.
        final File dir = store("/Flow").resolveToLocalFile();
        assertEquals("Flow", dir.getName());
        assertEquals("Flow", WorkflowManager.loadProject(dir).getName());
        // A path with nothing on the server fails as soon as the download stream is opened.
        assertThrows(CoreException.class, () -> store("/missing.txt").openDownloadStream());
    }

    @Test
    void knimeUrisResolveBackToTheirStores() throws Exception {
        space = new Space().seed("My Projects/A Flow.knwf", "zip").start("secret");
        final AbstractExplorerFileStore flow = space.provider().getChildren(byName(space.top()).get("My Projects"))[0];

        final URI uri = flow.toURI();
        // The URI holds the mount ID, the user folder and the path, with spaces percent-encoded
        // and the .knwf extension dropped, and it resolves back to an equal store.
        assertEquals("knime://BrataVan/alice/My%20Projects/A%20Flow", uri.toString());
        assertEquals(flow, ExplorerMountTable.getFileSystem().getStore(uri));
        // The location info puts the user folder in the workflow path and uses the server URL plus
        // /space/ as the repository address.
        final HubSpaceLocationInfo info = (HubSpaceLocationInfo)((WebDavFileStore)flow).locationInfo().get();
        assertEquals("/alice/My Projects/A Flow", info.getWorkflowPath());
        assertEquals(URI.create(BrataVanConnector.getUrl() + "/space/"), info.getRepositoryAddress());
    }

    @Test
    void jobsReportServerErrors() throws Exception {
        space = new Space().seed("Taken/x.txt", "x").start("secret");
        final WebDavFileStore taken = (WebDavFileStore)byName(space.top()).get("Taken");
        // The jobs are built directly with the configured Sardine client; creating an existing
        // folder and deleting a missing path must both end with a non-OK status.
        final MkDirJob mkdir = new MkDirJob(taken, WebDavFileStoreConfigSource.getConfig().getSardine());
        final DeleteJob delete = new DeleteJob(store("/missing"), WebDavFileStoreConfigSource.getConfig().getSardine());
        mkdir.schedule();
        delete.schedule();
        Space.await();
        assertFalse(mkdir.getResult().isOK());
        assertFalse(delete.getResult().isOK());
        // The failed mkdir leaves the content of Taken untouched.
        assertArrayEquals(new String[]{"x.txt"}, taken.childNames(EFS.NONE, null));
    }
}
