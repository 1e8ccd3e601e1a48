package com.bratavan.knime.dropbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.stub.Host;

import com.bratavan.knime.dropbox.connect.accesstoken.DropboxAccessTokenConnectorNodeFactory;
import com.bratavan.knime.dropbox.connect.oauth.DropboxOAuthConnectorNodeFactory;
import com.bratavan.knime.dropbox.connect.oauth2.DropboxOAuthConnector2NodeFactory;
import com.bratavan.knime.dropbox.copymove.DropboxCopyMoveNodeFactory;
import com.bratavan.knime.dropbox.copymove2.DropboxCopyMove2NodeFactory;
import com.bratavan.knime.dropbox.createfolder.DropboxCreateFolderNodeFactory;
import com.bratavan.knime.dropbox.createfolder2.DropboxCreateFolder2NodeFactory;
import com.bratavan.knime.dropbox.delete.DropboxDeleteNodeFactory;
import com.bratavan.knime.dropbox.download.DropboxDownloadCache;
import com.bratavan.knime.dropbox.download.DropboxDownloadNodeFactory;
import com.bratavan.knime.dropbox.list.DropboxListNodeFactory;
import com.bratavan.knime.dropbox.rename.DropboxRenameNodeFactory;
import com.bratavan.knime.dropbox.search.DropboxSearchNodeFactory;
import com.bratavan.knime.dropbox.upload.DropboxUploadNodeFactory;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import stubs.dropbox.DropboxServer;

/** The Dropbox nodes as the engine runs them, against the Dropbox stand-in on 127.0.0.1:443. */
class DropboxNodesTest {

    @TempDir
    static Path dir;

    static Path folder;

    static DropboxServer server;

    static WorkflowManager wfm;

    static NodeID connector;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createDirectories(dir.resolve("dropbox"));
        // The server listens on port 443 and serves the files under folder as the Dropbox
        // account's content.
        server = new DropboxServer(443, folder, Path.of("target/dropbox-tls"));
        Host.start("-data", dir.resolve("ws").toString());
        // All nodes of the class go into one project under the root workflow manager.
        wfm = WorkflowManager.ROOT.createAndAddProject("test", new WorkflowCreationHelper());
        connector = wfm.createAndAddNode(new DropboxAccessTokenConnectorNodeFactory());
        set(connector, s -> s.addString("accessToken", "stand-in-access-token"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
        server.stop();
    }

    /** A node fed by the connector, with its settings changed as its dialog would. */
    static NodeID node(final NodeFactory<?> factory, final Consumer<NodeSettings> change) throws Exception {
        final NodeID id = wfm.createAndAddNode(factory);
        // Port 1 of each node is its first data port, since port 0 carries flow variables, so this
        // connects the connector's output to the node's input.
        wfm.addConnection(connector, 1, id, 1);
        set(id, change);
        return id;
    }

    static void set(final NodeID id, final Consumer<NodeSettings> change) throws InvalidSettingsException {
        final NodeSettings settings = new NodeSettings("settings");
        // Saving first gives the node's complete settings, so change only needs to set the keys it
        // alters before they are loaded back.
        wfm.saveNodeSettings(id, settings);
        change.accept(settings.getNodeSettings("model"));
        wfm.loadNodeSettings(id, settings);
    }

    /** Executes the node; its first output's rows as text, or its message when it failed. */
    static List<List<String>> run(final NodeID id) {
        final NativeNodeContainer node = (NativeNodeContainer)wfm.getNodeContainer(id);
        // executeUpToHere returns false when the node failed; its message then becomes the
        // exception's message, which deleteRemovesAndRefusesTheRoot expects.
        if (!wfm.executeUpToHere(id)) {
            throw new IllegalStateException(node.getNodeMessage().getMessage());
        }
        final List<List<String>> rows = new ArrayList<>();
        // Port 1 is the first data output; each cell is turned into its text form.
        for (final DataRow row : (BufferedDataTable)node.getOutPort(1).getPortObject()) {
            final List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getNumCells(); i++) {
                cells.add(row.getCell(i).toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    static Path file(final String path, final int size) throws Exception {
        final byte[] content = new byte[size];
        // Seeding with the size makes the bytes depend only on it, so a file of a given size has
        // the same content every run; the parent folders are created first and the file lands at
        // folder/path.
        new Random(size).nextBytes(content);
        return Files.write(Files.createDirectories(folder.resolve(path).getParent()).resolve(Path.of(path).getFileName()), content);
    }

    @Test
    void connectorsGiveTheAccount() throws Exception {
        // The connector's port summary is expected to be the account's e-mail address.
        assertTrue(wfm.executeUpToHere(connector));
        assertEquals("alice@example.com",
            ((NativeNodeContainer)wfm.getNodeContainer(connector)).getOutPort(1).getPortObject().getSummary());
        // OAuth Connector 2: the code from the sign-in, exchanged by the dialog's service, then an expired
        // access token that the connector refreshes
        final OAuth2AccessToken token = signIn("connect.oauth2.DropboxOAuthConnector2NodeDialog");
        final NodeID oauth2 = wfm.createAndAddNode(new DropboxOAuthConnector2NodeFactory());
        set(oauth2, s -> {
            s.addString("accessToken", "expired");
            // An expiry of 1 lies long in the past, so the connector must use the refresh token
            // from the sign-in before it can run.
            s.addLong("expiresAt", 1L);
            s.addString("refreshToken", token.getRefreshToken());
        });
        assertTrue(wfm.executeUpToHere(oauth2), ((NativeNodeContainer)wfm.getNodeContainer(oauth2)).getNodeMessage().getMessage());
        // the deprecated connector keeps the access token of its sign-in
        final String accessToken = signIn("connect.oauth.DropboxOAuthConnectorNodeDialog").getAccessToken();
        final NodeID oauth = wfm.createAndAddNode(new DropboxOAuthConnectorNodeFactory());
        set(oauth, s -> s.addString("accessToken", accessToken));
        assertTrue(wfm.executeUpToHere(oauth));
    }

    /** Signs in at the stand-in's authorize page as the dialog's browser would and exchanges the code. */
    static OAuth2AccessToken signIn(final String dialog) throws Exception {
        // The dialog class's OAUTH_SERVICE is a static field, hence get(null), and setAccessible
        // lets it be read although it is not public.
        final var field = Class.forName(DropboxNodesTest.class.getPackageName() + "." + dialog).getDeclaredField("OAUTH_SERVICE");
        field.setAccessible(true);
        final OAuth20Service service = (OAuth20Service)field.get(null);
        final HttpURLConnection authorize =
            (HttpURLConnection)URI.create(service.getAuthorizationUrl("s1")).toURL().openConnection();
        // Redirects are not followed, so the Location header can be read instead of being
        // requested; it is expected to point at localhost:55931 with the code and the state "s1".
        authorize.setInstanceFollowRedirects(false);
        final String location = authorize.getHeaderField("Location");
        assertTrue(location.startsWith("http://localhost:55931?code=") && location.endsWith("&state=s1"), location);
        return service.getAccessToken(location.replaceAll(".*code=([^&]*).*", "$1"));
    }

    @Test
    void theDialogThatAuthorizesLastGetsTheToken() throws Exception {
        // two dialogs of a connector are open and both authorize: the sign-in of the second reaches the server
        // that the first started
        for (final NodeFactory<?> factory
            : List.of(new DropboxOAuthConnector2NodeFactory(), new DropboxOAuthConnectorNodeFactory())) {
            final NodeDialogPane first = new Node(factory).createDialogPane();
            final NodeDialogPane second = new Node(factory).createDialogPane();
            try {
                // The second authorize waits until its state differs from the first one's, so both
                // sign-ins have started with distinct states before the sign-in below uses the
                // second's state.
                final String state = authorize(second, authorize(first, null));
                final var field = first.getClass().getDeclaredField("OAUTH_SERVICE");
                field.setAccessible(true);
                final HttpURLConnection signIn = (HttpURLConnection)URI
                    .create(((OAuth20Service)field.get(null)).getAuthorizationUrl(state)).toURL().openConnection();
                signIn.setInstanceFollowRedirects(false);
                // The sign-in page redirects to the local address the dialogs listen on; a 200
                // answer there means a listener took the code.
                final HttpURLConnection redirect =
                    (HttpURLConnection)URI.create(signIn.getHeaderField("Location")).toURL().openConnection();
                assertEquals(200, redirect.getResponseCode(), factory.getClass().getSimpleName());
                // Only the second dialog, whose state the sign-in carried, is expected to hold an
                // access token.
                assertEquals(List.of(false, true), List.of(token(first) != null, token(second) != null));
            } finally {
                // Both dialogs are closed even when an assertion fails.
                first.onClose();
                second.onClose();
            }
        }
    }

    /** Presses the dialog's Authorize Access; the state of its sign-in, once it is set and differs from the other's. */
    static String authorize(final NodeDialogPane dialog, final String other) throws Exception {
        final var field = dialog.getClass().getDeclaredField("expectedState");
        field.setAccessible(true);
        // The click runs on the Swing event thread, and invokeAndWait returns once it is handled;
        // the state field is then polled every 10 ms.
        SwingUtilities.invokeAndWait(() -> button(dialog.getPanel(), "Authorize Access").doClick());
        // 60,000,000,000 ns is 60 s; the assertion fails the test when no new state has appeared
        // by then.
        for (final long deadline = System.nanoTime() + 60_000_000_000L;; Thread.sleep(10)) {
            final String state = (String)field.get(dialog);
            if (state != null && !state.equals(other)) {
                return state;
            }
            assertTrue(System.nanoTime() < deadline, "no sign-in started");
        }
    }

    static AbstractButton button(final Container container, final String text) {
        for (final Component child : container.getComponents()) {
            // Searches depth-first and returns the first button with that text, or null when there
            // is none.
            final AbstractButton button = child instanceof AbstractButton b && text.equals(b.getText()) ? b
                : child instanceof Container c ? button(c, text) : null;
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    static String token(final NodeDialogPane dialog) throws InvalidSettingsException {
        final NodeSettings settings = new NodeSettings("model");
        dialog.saveSettingsTo(settings);
        // A dialog without a token gives null through the default.
        return settings.getString("accessToken", null);
    }

    @Test
    void listFollowsThePagesWithDefaultOrAllColumns() throws Exception {
        // Twelve files, fa.txt to fl.txt of 0 to 11 bytes, plus one folder give 13 rows, expected
        // with the files first in name order and the folder last.
        for (int i = 0; i < 12; i++) {
            file("list/f" + (char)('a' + i) + ".txt", i);
        }
        Files.createDirectories(folder.resolve("list/sub"));
        final NodeID list = node(new DropboxListNodeFactory(), s -> s.addString("path", "/list"));
        final List<List<String>> rows = run(list);
        assertEquals(13, rows.size());
        assertEquals(List.of("File", "fa.txt", "/list/fa.txt"), rows.get(0).subList(0, 3));
        assertEquals(List.of("Folder", "sub", "/list/sub"), rows.get(12).subList(0, 3));
        // The default output has six columns per row; with allProperties set it is expected to
        // have 29.
        assertEquals(6, rows.get(0).size());
        set(list, s -> s.addBoolean("allProperties", true));
        assertEquals(29, run(list).get(0).size());
    }

    @Test
    void searchFindsByName() throws Exception {
        file("search/deep/Report-2024.csv", 5);
        file("search/other.csv", 5);
        final List<List<String>> rows = run(node(new DropboxSearchNodeFactory(), s -> {
            s.addString("path", "/search");
            s.addString("query", "report");
        }));
        // The query is matched case-insensitively, and the path column is expected in lower case
        // while the name keeps its case.
        assertEquals(List.of(List.of("File", "Report-2024.csv", "/search/deep/report-2024.csv")),
            rows.stream().map(r -> r.subList(0, 3)).toList());
    }

    @Test
    void deleteRemovesAndRefusesTheRoot() throws Exception {
        file("delete/gone.txt", 3);
        run(node(new DropboxDeleteNodeFactory(), s -> s.addString("path", "/delete/gone.txt")));
        assertFalse(Files.exists(folder.resolve("delete/gone.txt")));
        // Both forms of the root make the node fail, which run turns into IllegalStateException,
        // and the folder itself must still exist afterwards.
        for (final String root : new String[]{"", "/"}) {
            final NodeID delete = node(new DropboxDeleteNodeFactory(), s -> s.addString("path", root));
            assertThrows(IllegalStateException.class, () -> run(delete));
        }
        assertTrue(Files.exists(folder.resolve("delete")));
    }

    @Test
    void renameKeepsTheFolder() throws Exception {
        file("rename/old.txt", 3);
        run(node(new DropboxRenameNodeFactory(), s -> {
            s.addString("path", "/rename/old.txt");
            s.addString("newName", "new.txt");
        }));
        assertTrue(Files.exists(folder.resolve("rename/new.txt")));
        assertFalse(Files.exists(folder.resolve("rename/old.txt")));
    }

    @Test
    void copyAndMove() throws Exception {
        file("cm/a.txt", 3);
        Files.createDirectories(folder.resolve("cm/to"));
        // The newer node takes the operation "COPY" and a target folder, keeping the name; the
        // older one takes "Move" and a full target path, so the move also renames the file.
        run(node(new DropboxCopyMove2NodeFactory(), s -> {
            s.addString("operation", "COPY");
            s.addString("fromPath", "/cm/a.txt");
            s.addString("toDirectoryPath", "/cm/to");
        }));
        assertTrue(Files.exists(folder.resolve("cm/a.txt")) && Files.exists(folder.resolve("cm/to/a.txt")));
        run(node(new DropboxCopyMoveNodeFactory(), s -> {
            s.addString("operation", "Move");
            s.addString("fromPath", "/cm/a.txt");
            s.addString("toPath", "/cm/b.txt");
        }));
        assertTrue(Files.exists(folder.resolve("cm/b.txt")) && !Files.exists(folder.resolve("cm/a.txt")));
    }

    @Test
    void createFolders() throws Exception {
        run(node(new DropboxCreateFolder2NodeFactory(), s -> {
            s.addString("path", "/made");
            s.addString("name", "new");
        }));
        run(node(new DropboxCreateFolderNodeFactory(), s -> s.addString("path", "/made/old")));
        assertTrue(Files.isDirectory(folder.resolve("made/new")) && Files.isDirectory(folder.resolve("made/old")));
    }

    @Test
    void downloadTakesTheSecondRunFromTheCache() throws Exception {
        final Path remote = file("down/data.bin", 5000);
        final Path local = Files.createDirectories(dir.resolve("local"));
        final NodeID download = node(new DropboxDownloadNodeFactory(), s -> {
            s.addString("path", "/down/data.bin");
            s.addString("destinationDirectory", local.toString());
        });
        // Column 6 of the first row is expected to be the path of the file written locally.
        assertEquals(local.resolve("data.bin").toString(), run(download).get(0).get(6));
        assertEquals(-1, Files.mismatch(remote, local.resolve("data.bin")));
        // The cached file is named by the hex of SHA-256 of SHA-256 of the content; for 5000
        // bytes, one block under 4 MiB, that equals the Dropbox content hash of
        // DropboxContentHasher.
        final Path cached = Path.of(System.getProperty("user.home"), ".dropboxKnimeNodesCache",
            Utils.hex(MessageDigest.getInstance("SHA-256").digest(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(remote)))));
        // An unchanged file key after the second run shows that the cached file was reused rather
        // than written again.
        final Object before = Files.readAttributes(cached, BasicFileAttributes.class).fileKey();
        Files.delete(local.resolve("data.bin"));
        // The reset lets run execute the node a second time; the local copy was deleted, so it
        // must come back from the cache.
        wfm.resetAndConfigureNode(download);
        run(download);
        assertEquals(before, Files.readAttributes(cached, BasicFileAttributes.class).fileKey());
        assertEquals(-1, Files.mismatch(remote, local.resolve("data.bin")));
    }

    @Test
    void cacheIsPrunedToTheSetSize() throws Exception {
        final Path cache = Files.createDirectories(Path.of(System.getProperty("user.home"), ".dropboxKnimeNodesCache"));
        for (int i = 0; i < 3; i++) {
            // Three files of 600,000 bytes each, modified at 0, 1 and 2 s after the epoch, are
            // oldest first; a limit of 1 MB holds only one of them.
            Files.write(cache.resolve("old" + i), new byte[600_000]);
            Files.setLastModifiedTime(cache.resolve("old" + i), FileTime.fromMillis(1000L * i));
        }
        Activator.getDefault().getPreferenceStore().setValue(DropboxPreferencePage.CACHE_SIZE_MB_KEY, 1);
        try {
            // Pruning is expected to remove the oldest files first, so old0 and old1 go and old2
            // stays.
            DropboxDownloadCache.pruneCache(new ExecutionMonitor());
        } finally {
            // The finally block restores the default size even when pruning throws, so later tests
            // keep it.
            Activator.getDefault().getPreferenceStore().setToDefault(DropboxPreferencePage.CACHE_SIZE_MB_KEY);
        }
        assertFalse(Files.exists(cache.resolve("old0")) || Files.exists(cache.resolve("old1")));
        assertTrue(Files.exists(cache.resolve("old2")));
    }

    @Test
    void uploadInOneRequestOrASessionThatRecoversItsOffset() throws Exception {
        final Path small = file("up-local/small.txt", 1000);
        run(node(new DropboxUploadNodeFactory(), s -> {
            s.addString("path", "/up");
            s.addString("localFile", small.toString());
            // Per the comment below, with chunk size 512 the 1,300,000-byte file takes one append
            // and the 1,800,000-byte file two, while this 1000-byte file is expected to go up
            // whole.
            s.addLong("chunkSize", 512);
        }));
        assertEquals(-1, Files.mismatch(small, folder.resolve("up/small.txt")));
        // one append is lost: with one append the finish, with two the second append is at an offset the server
        // refuses as incorrect
        for (final int size : new int[]{1_300_000, 1_800_000}) {
            final Path large = file("up-local/large" + size + ".bin", size);
            // The server drops this many appends; it being 0 after the run shows the loss really
            // happened, and the byte comparison shows the node recovered the offset.
            server.appendsToLose = 1;
            run(node(new DropboxUploadNodeFactory(), s -> {
                s.addString("path", "/up");
                s.addString("localFile", large.toString());
                s.addLong("chunkSize", 512);
            }));
            assertEquals(0, server.appendsToLose);
            assertEquals(-1, Files.mismatch(large, folder.resolve("up/large" + size + ".bin")));
        }
    }

    @Test
    void pathRules() throws Exception {
        // Both null and the empty path stand for the root and are accepted.
        Utils.validateDropboxPath(null);
        Utils.validateDropboxPath("");
        Utils.validateDropboxPath("/a/b");
        // "a/b" lacks the leading slash, while "/a/" and "/" end with one; the root must be
        // written as the empty path.
        for (final String bad : new String[]{"a/b", "/a/", "/"}) {
            assertThrows(InvalidSettingsException.class, () -> Utils.validateDropboxPath(bad));
        }
        for (final String root : new String[]{null, "", "/"}) {
            assertThrows(InvalidSettingsException.class, () -> Utils.validateDropboxPathNotRoot(root));
        }
        // Any path other than the root that passes validateDropboxPath is accepted.
        Utils.validateDropboxPathNotRoot("/a");
    }

    @Test
    void contentHashOfBlocks() throws Exception {
        // 4 MiB plus 10 bytes gives two blocks, a full one and one of 10 bytes, whose hashes are
        // hashed in order to build the expected value by hand.
        final byte[] content = new byte[4 * 1024 * 1024 + 10];
        new Random(1).nextBytes(content);
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(MessageDigest.getInstance("SHA-256").digest(java.util.Arrays.copyOf(content, 4 * 1024 * 1024)));
        sha.update(MessageDigest.getInstance("SHA-256").digest(java.util.Arrays.copyOfRange(content, 4 * 1024 * 1024, content.length)));
        final MessageDigest hasher = new Utils.DropboxContentHasher();
        // Splitting the input at byte 100 checks that a block carries over from one update call to
        // the next.
        hasher.update(content, 0, 100);
        hasher.update(content, 100, content.length - 100);
        assertEquals(Utils.hex(sha.digest()), Utils.hex(hasher.digest()));
        // digest resets the hasher, so a second digest with no input gives SHA-256 over no block
        // hashes at all, the same as SHA-256 of empty input.
        assertEquals(Utils.hex(MessageDigest.getInstance("SHA-256").digest()), Utils.hex(hasher.digest()));
    }
}
