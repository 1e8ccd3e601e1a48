/*
 * Runs the program as its launcher would, in a child JVM on a virtual X display, and drives its
 * SWT, Swing and modern-UI windows through the knime_ui and knime_ui_act tools. Setup starts Xvfb,
 * then the child, then reads the server's port from the handshake file the child writes and stores
 * it in Mcp.port, so that Mcp's requests reach the child. Reads return lines of uid, class and
 * text; the helpers pick uids out of them by text and build the JSON arguments by hand. All tests
 * share the one program, so each closes the dialogs it opens and waits for the main window again.
 */
package com.bratavan.knime.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bratavan.BrataVanServer;

/** The screen tools on the windows of the program as its launcher starts it, on a display of Xvfb's. */
class ScreenTest {

    /** How long a step waits at most for what it reads or drives next. */
    private static final Duration WAIT = Duration.ofMinutes(2);

    /** The head of a read of the window in front once the dialogs are closed (as written in JSON). */
    private static final String NO_DIALOG = "Window: \\\"KNIME Analytics Platform\\\" (shell:0)";

    /**
     * The child's user.home: its handshake folder is .bratavan/mcp/instances below here, and ws
     * below here is its workspace.
     */
    @TempDir
    static Path dir;

    private static Process xvfb;

    private static Process program;

    @BeforeAll
    static void start() throws Exception {
        // -displayfd 1 makes Xvfb choose a free display and write its number on standard output;
        // Xvfb's error output is discarded.
        xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1280x1024x24")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reading this one line blocks until Xvfb has chosen its display.
        final String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
        Mcp.bratavan = new BrataVanServer(0);
        Files.writeString(dir.resolve("customization.ini"),
            "com.bratavan.knime.plugin/brataVanUrl=" + Mcp.bratavan.url() + "\n");
        // Uses the same java and class path as the test, so the child runs this build. The -D
        // properties turn the server on, with the token t0k that Mcp.rpc sends and port 0 for a
        // free port.
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
            .toString(), "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir,
            "-Dcom.bratavan.knime.mcp.enabled=true", "-Dcom.bratavan.knime.mcp.token=t0k",
            "-Dcom.bratavan.knime.mcp.port=0", "org.eclipse.equinox.launcher.Main", "-data", dir.resolve("ws").toString(),
            "-pluginCustomization", dir.resolve("customization.ini").toString());
        // The child draws on the Xvfb display; the number read above gets the colon that DISPLAY
        // needs.
        builder.environment().put("DISPLAY", ":" + display.trim());
        // the handshake file is made, then written: read it each time it changes until it is whole
        final Path instances = Files.createDirectories(dir.resolve(".bratavan/mcp/instances"));
        // The watch is registered before the child starts, so no creation of or write to the
        // handshake file is missed.
        try (WatchService watch = instances.getFileSystem().newWatchService()) {
            instances.register(watch, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            program = builder.redirectErrorStream(true).redirectOutput(dir.resolve("program.log").toFile()).start();
            // Destroys the child and Xvfb if the JVM exits without reaching stop.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> List.of(program, xvfb).forEach(Process::destroy)));
            final Path handshake = instances.resolve(program.pid() + ".json");
            // The file may exist before it is fully written, so the loop ends only once the file
            // exists and ends with the closing brace. Each wait lasts at most WAIT, and a null key
            // means nothing changed in that time. reset lets the key report later events.
            while (!Files.exists(handshake) || !Files.readString(handshake).endsWith("}")) {
                final WatchKey key = watch.poll(WAIT.toMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(key, "no handshake in " + WAIT);
                key.pollEvents();
                key.reset();
            }
            // A nonzero Mcp.port sends every Mcp request to the child instead of to an in-process
            // server.
            Mcp.port = URI.create((String)((Map<?, ?>)Json.parse(Files.readString(handshake))).get("url")).getPort();
        }
        // Setup ends only once the main window shows, so every test can start reading it.
        waitFor("KNIME Analytics Platform");
    }

    @AfterAll
    static void stop() throws Exception {
        program.destroy();
        // The child is waited for before Xvfb, whose display it draws on, is destroyed.
        program.waitFor();
        xvfb.destroy();
        Mcp.bratavan.stop();
        // Set back to 0 so later test classes in this JVM reach the in-process server.
        Mcp.port = 0;
    }

    private static String ui(final String action, final String more) throws Exception {
        // more holds extra JSON members, already quoted; an empty more sends the action alone.
        return Mcp.tool("knime_ui", "{\"action\":\"" + action + "\"" + (more.isEmpty() ? "" : "," + more) + "}");
    }

    private static String act(final String action, final String more) throws Exception {
        // more always follows a comma, so it must hold at least one member.
        return Mcp.tool("knime_ui_act", "{\"action\":\"" + action + "\"," + more + "}");
    }

    /** Waits until the window in front shows {@code text} (as written in JSON). */
    private static void waitFor(final String text) throws Exception {
        // text goes into the JSON as it stands, so callers escape its quotes themselves, for
        // example \\\"Arch\\\" for the word Arch in quotes.
        ui("wait_for", "\"text\":\"" + text + "\",\"timeoutMs\":" + WAIT.toMillis());
    }

    /** Reads the windows again until the dialog titled {@code title} is active: the keys go to it. */
    private static void awaitActive(final String title) throws Exception {
        // Matches the window's JSON entry key for key, in this order, so only an active modal SWT
        // dialog with this title counts.
        final String entry = "\"title\":\"" + title + "\",\"kind\":\"dialog\",\"drawnWith\":\"swt\",\"modal\":true,"
            + "\"active\":true";
        final long deadline = System.nanoTime() + WAIT.toNanos();
        // Reads the window list again, with no pause, until the entry appears or WAIT has passed.
        for (String windows = ui("windows", ""); !windows.contains(entry); windows = ui("windows", "")) {
            assertTrue(System.nanoTime() < deadline, entry + " is not in " + windows);
        }
    }

    /** The uid on the line of a read that holds {@code text}, or on a line {@code offset} lines below it. */
    private static String uid(final String read, final String text, final int offset) {
        final List<String> lines = read.lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                // Takes the first token of the chosen line and strips uid=. For example, the line
                // uid=s:2/0/1 Combo "b" gives "uid":"s:2/0/1". Offset 1 reaches a field on the
                // line under its label; a match on the last line with offset 1 throws
                // IndexOutOfBoundsException.
                return "\"uid\":\"" + lines.get(i + offset).trim().split(" ")[0].substring("uid=".length()) + "\"";
            }
        }
        throw new AssertionError(text + " is not in " + read);
    }

    /** The id of the window whose title starts with {@code title}. */
    private static String window(final String title) throws Exception {
        // The title is quoted as a literal with no closing quote after it, so it only has to start
        // the window's title.
        final Matcher window = Pattern.compile("\"window\":\"([^\"]+)\",\"title\":\"" + Pattern.quote(title))
            .matcher(ui("windows", ""));
        assertTrue(window.find(), title);
        return window.group(1);
    }

    /**
     * Opens a new workflow in which the Dropbox access token connector feeds the node of a factory of
     * {@code com.bratavan.knime.dropbox}, then that node's dialog; its read once it shows {@code text}.
     */
    private static String connectedDialog(final String workflow, final String factory, final String name,
        final String text) throws Exception {
        Mcp.tool("knime_open_workflow", "{\"name\":\"" + workflow + "\"}");
        // The connector c feeds n, so n is the second node.
        Mcp.tool("knime_build_workflow", "{\"nodes\":[{\"ref\":\"c\",\"factory\":"
            + "\"com.bratavan.knime.dropbox.connect.accesstoken.DropboxAccessTokenConnectorNodeFactory\"},"
            + "{\"ref\":\"n\",\"factory\":\"com.bratavan.knime.dropbox." + factory + "\"}],"
            + "\"connections\":[{\"from\":\"c\",\"to\":\"n\"}]}");
        // Waits until the row numbered 2 in the editor shows n's name, a sign the workflow is
        // built.
        waitFor("row \\\"2\\\" | \\\"" + name + "\\\"");
        final String editor = ui("read", "");
        // Index 1 selects that second row, n, so that Configure opens n's dialog.
        act("select", uid(editor, "Table", 0) + ",\"index\":1");
        act("click", uid(editor, "Button \"Configure\"", 0));
        waitFor(text);
        return ui("read", "");
    }

    private static void assertPng(final Map<String, Object> arguments) throws Exception {
        // Goes through Mcp.rpc rather than Mcp.tool, because this result holds an image, not text.
        final Map<?, ?> result =
            (Map<?, ?>)Mcp.rpc("tools/call", Map.of("name", "knime_ui", "arguments", arguments)).get("result");
        final Map<?, ?> shot = (Map<?, ?>)((List<?>)result.get("content")).get(0);
        assertEquals("image/png", shot.get("mimeType"));
        // A PNG file starts with the byte 0x89 followed by the letters PNG.
        assertArrayEquals(new byte[]{(byte)0x89, 'P', 'N', 'G'},
            Arrays.copyOf(Base64.getDecoder().decode((String)shot.get("data")), 4));
    }

    @Test
    void theMenuThePreferencesDialogAndAGeneratedNodeDialogAreReadAndDriven() throws Exception {
        assertTrue(ui("windows", "").contains("{\"window\":\"shell:0\",\"title\":\"KNIME Analytics Platform\","
            + "\"kind\":\"main window\""));
        // Opening the main window's menu lists its items by path; item 1/1 is Preferences, which
        // the next line chooses.
        assertTrue(act("menu", "\"uid\":\"s:0\"").contains("{\"item\":\"1/1\",\"text\":\"Preferences\"}"));
        assertEquals("selected Preferences", act("menu", "\"uid\":\"s:0\",\"item\":\"1/1\""));
        waitFor("MCP Server");
        String preferences = ui("read", "");
        assertTrue(preferences.startsWith("Window: \"Preferences\" (shell:1, modal dialog)"), preferences);
        // Selecting the tree item opens the BrataVan page, whose username label is then waited
        // for.
        assertEquals("select BrataVan",
            act("tree_item", uid(preferences, "Tree", 0) + ",\"item\":\"BrataVan\",\"itemAction\":\"select\""));
        waitFor("\\\"BrataVan username\\\"");
        preferences = ui("read", "");
        // Offset 1: the text field is on the line below its label.
        act("fill", uid(preferences, "\"BrataVan username\"", 1) + ",\"value\":\"carol\"");
        // press_key sends keys to the active window, so the Preferences dialog must be active
        // first.
        awaitActive("Preferences");
        assertEquals("pressed the default button Apply and Close", act("press_key", "\"key\":\"Enter\""));
        waitFor(NO_DIALOG);
        // The filled username is stored as the plugin's instance preference.
        assertTrue(Mcp.tool("knime_preferences", "{\"plugin\":\"com.bratavan.knime.plugin\","
            + "\"key\":\"personalBrataVanUsername\"}").contains("\"instance\":\"carol\""));

        Mcp.tool("knime_open_workflow", "{\"name\":\"screens\"}");
        Mcp.tool("knime_build_workflow", "{\"nodes\":[{\"ref\":\"v\",\"factory\":"
            + "\"com.bratavan.knime.nodes.operation.getversions.GetVersionsNodeFactory\"}]}");
        assertTrue(Mcp.tool("knime_views", "{\"action\":\"open\"}").contains("\"title\":\"screens\""));
        waitFor("Get Versions");
        final String editor = ui("read", "");
        act("select", uid(editor, "Table", 0) + ",\"index\":0");
        // Row 0 is the only node, Get Versions, and its Configure opens the dialog as shell:1.
        assertTrue(act("click", uid(editor, "Button \"Configure\"", 0)).contains("it opened shell:1 "
            + "\"Dialog - Get Versions\""));
        // Clicks the widget on the line below "Set Arch", after which a field labelled Arch
        // appears.
        act("click", uid(ui("read", ""), "\"Set Arch\"", 1));
        waitFor("\\\"Arch\\\"");
        String dialog = ui("read", "");
        awaitActive("Dialog - Get Versions");
        act("fill", uid(dialog, "\"Arch\"", 1) + ",\"value\":\"\"");
        act("press_key", "\"key\":\"Tab\"");
        act("type", "\"value\":\"aarch64\"");
        assertEquals("selected 1 Raw Response", act("select", uid(dialog, "Combo", 0) + ",\"index\":1"));
        // The fresh read shows the Text holding aarch64 and the combo on its second option.
        dialog = ui("read", "");
        assertTrue(dialog.contains("Text \"aarch64\"") && dialog.contains("options=[\"Structured Table\",\"Raw "
            + "Response\"] selectedIndex=1"), dialog);

        assertPng(Map.of("action", "screenshot"));

        // shell:1 has no child 7, so the click fails and names that child.
        assertTrue(assertThrows(AssertionError.class, () -> act("click", "\"uid\":\"s:1/7\"")).getMessage()
            .contains("No child 7"));
        assertTrue(assertThrows(AssertionError.class, () -> act("press_key", "\"key\":\"Hyper+Enter\"")).getMessage()
            .contains("Unknown modifier Hyper"));
        // OK is the default button here; afterwards knime_configure shows the arch and format set
        // above on node root:1.
        assertEquals("pressed the default button OK", act("press_key", "\"key\":\"Enter\""));
        waitFor(NO_DIALOG);
        assertTrue(Mcp.tool("knime_configure", "{\"nodeId\":\"root:1\"}")
            .contains("\"archEnabled\":true,\"arch\":\"aarch64\",\"osEnabled\":false,\"os\":\"win32\","
                + "\"resultFormat\":\"raw_response\""));
        // With timeoutMs 0 and no dialog left, wait_for fails, saying the text did not appear.
        assertTrue(assertThrows(AssertionError.class, () -> ui("wait_for", "\"text\":\"Dialog - \",\"timeoutMs\":0"))
            .getMessage().contains("\"Dialog - \" did not appear"));
    }

    @Test
    void aClassicNodeDialogInASwingWindowIsReadAndDriven() throws Exception {
        // Waits for JCheckBox: the classic dialog is Swing, so its content's uids start with j:.
        final String dialog = connectedDialog("classic", "list.DropboxListNodeFactory", "DropboxList", "JCheckBox");
        assertTrue(dialog.startsWith("Window: \"Dialog - DropboxList ") && dialog.contains("(shell:1, modal dialog)\n")
            && dialog.contains("\nContent of the dialog:\nuid=j:"), dialog);
        // The window list reports the window holding the Swing content as a modal SWT dialog.
        assertTrue(ui("windows", "").matches(".*\"title\":\"Dialog - DropboxList [^\"]*\",\"kind\":\"dialog\","
            + "\"drawnWith\":\"swt\",\"modal\":true[,}].*"));
        assertEquals("clicked Return All Properties", act("click", uid(dialog, "JCheckBox", 0)));
        final String path = uid(dialog, "JTextField", 0);
        // A path with no leading slash, so OK brings up the Error window checked below.
        act("fill", path + ",\"value\":\"Photos\"");
        assertEquals("activated OK", act("click", uid(dialog, "Button \"OK\"", 0)));
        waitFor("\\\"Error\\\"");
        // The Error window is read by its id, which window takes from the window list.
        final String error = ui("read", "\"window\":\"" + window("Error") + "\"");
        assertTrue(error.contains("JLabel \"The Dropbox path \\\"Photos\\\" must start with \\\"/\\\".\""), error);
        act("click", uid(error, "JButton \"OK\"", 0));

        // the keys go to the path field once the dialog has the focus back from the closed error window
        String sent = "";
        // Control+A reaches the field only once the dialog has the focus again, so the loop
        // double-clicks the field and sends the keys until the reply names JTextField, or fails
        // once WAIT has passed.
        for (final long deadline = System.nanoTime() + WAIT.toNanos(); !sent.equals("sent A to JTextField");) {
            assertTrue(System.nanoTime() < deadline, sent);
            assertEquals("double-clicked JTextField", act("click", path + ",\"doubleClick\":true"));
            sent = act("press_key", "\"key\":\"Control+A\"");
        }
        act("type", "\"value\":\"/Docs\"");
        assertEquals("sent Tab to JTextField", act("press_key", "\"key\":\"Tab\""));
        // path is "uid":"j:…", and splitting it on quotes gives an empty string, uid, a colon and
        // the bare uid at index 3. This shot therefore shows the field alone.
        assertPng(Map.of("action", "screenshot", "uid", path.split("\"")[3]));
        assertPng(Map.of("action", "screenshot"));
        assertEquals("activated OK", act("click", uid(dialog, "Button \"OK\"", 0)));
        waitFor(NO_DIALOG);
        // Node root:2's settings hold the typed path and, from the checked box, allProperties
        // true.
        assertTrue(Mcp.tool("knime_configure", "{\"nodeId\":\"root:2\"}")
            .contains("\"settings\":{\"path\":\"/Docs\",\"allProperties\":true}"));
    }

    @Test
    void controlPageDownTurnsTheTabOfAClassicNodeDialog() throws Exception {
        final String dialog = connectedDialog("tabs", "upload.DropboxUploadNodeFactory", "DropboxUpload", "JTextField");
        // The dialog opens on its first tab, General.
        assertTrue(dialog.contains("JTabbedPane tabs=[\"General\",\"Advanced\"] selectedTab=0"), dialog);
        // The field is double-clicked first so that the key below goes to the dialog, as in the
        // test above.
        assertEquals("double-clicked JTextField", act("click", uid(dialog, "JTextField", 0) + ",\"doubleClick\":true"));
        act("press_key", "\"key\":\"Control+PageDown\"");
        waitFor("selectedTab=1");
        // Cancel closes the dialog, and the test waits until the main window is in front again.
        act("click", uid(dialog, "Button \"Cancel\"", 0));
        waitFor(NO_DIALOG);
    }

    @Test
    void aWorkflowBehindAnotherClosesByItsProjectId() throws Exception {
        final String alpha =
            (String)((Map<?, ?>)Json.parse(Mcp.tool("knime_open_workflow", "{\"name\":\"alpha\"}"))).get("projectId");
        final String beta =
            (String)((Map<?, ?>)Json.parse(Mcp.tool("knime_open_workflow", "{\"name\":\"beta\"}"))).get("projectId");
        // alpha was opened first, so it is behind beta when it is closed by its project id.
        Mcp.tool("knime_close_workflow", "{\"projectId\":\"" + alpha + "\"}");
        final String open = Mcp.tool("knime_status", "{}");
        // Ids are matched inside their quotes, so one id cannot match inside a longer one.
        assertTrue(open.contains('"' + beta + '"') && !open.contains('"' + alpha + '"'), open);
        Mcp.tool("knime_close_workflow", "{\"projectId\":\"" + beta + "\"}");
    }

    @Test
    void theModernPageTakesNoFillWhileADialogIsInFront() throws Exception {
        Mcp.tool("knime_switch_ui", "{\"ui\":\"modern\"}");
        // In the modern UI the main page is read and driven as the window named page.
        ui("wait_for", "\"window\":\"page\",\"text\":\"Switch to classic UI\",\"timeoutMs\":" + WAIT.toMillis());
        // The main window's menu item 1/1 opens Preferences here as well.
        act("menu", "\"uid\":\"s:0\",\"item\":\"1/1\"");
        awaitActive("Preferences");
        // the main page is read last, behind the dialog
        final String button = uid(ui("read", "\"window\":\"page\""), "button \"Switch to classic UI\"", 0);
        // fill on the page is refused while the Preferences dialog is in front.
        assertTrue(assertThrows(AssertionError.class, () -> act("fill", button + ",\"value\":\"x\"")).getMessage()
            .contains("A dialog is in front"));
        // Escape closes Preferences before the switch back to the classic UI.
        act("press_key", "\"key\":\"Escape\"");
        Mcp.tool("knime_switch_ui", "{\"ui\":\"classic\"}");
        waitFor(NO_DIALOG);
    }
}
