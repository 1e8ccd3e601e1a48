/*
 * Starts one Xvfb server for the class, reads the display number it reports and runs each scenario
 * in a JVM of its own with DISPLAY set to that number. A scenario fails when its JVM does not exit
 * with 0 within two minutes, and its log is then shown. In the child JVM, main starts a local
 * BrataVan server, creates the workbench, starts the host and queues the scenario on the display
 * thread before running the workbench's event loop. The scenario then ends the JVM itself. The
 * helpers drive SWT directly: they search the widget tree, send selection events, evaluate script
 * in the browser and pump events until a condition holds.
 */
package com.bratavan.knime.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.stub.Host;
import org.knime.workbench.repository.model.Category;
import org.knime.workbench.repository.model.NodeTemplate;

import com.bratavan.knime.Activator;
import com.bratavan.knime.Configuration;

import stubs.bratavan.BrataVanServer;

/**
 * The BrataVan view and preference page in the workbench window as the launcher opens it, on a display
 * of Xvfb's. Each runs in a JVM of its own, which takes the display from its environment.
 */
class BrataVanViewTest {

    @TempDir
    static Path dir;

    private static Process xvfb;

    private static String display;

    @BeforeAll
    static void start() throws Exception {
        // With -displayfd 1, Xvfb writes the display number it chose to its standard output once
        // it is ready; -nolisten tcp keeps it to local connections, and its error output is
        // discarded rather than piped and left unread.
        xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1280x1024x24")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // readLine blocks until Xvfb has reported the number, e.g. "5", which becomes ":5".
        display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
    }

    @AfterAll
    static void stop() {
        xvfb.destroy();
    }

    private static void run(final String scenario) throws Exception {
        final Path log = dir.resolve(scenario + ".log");
        // The child runs this class's main with the same java binary and class path, passing the
        // scenario name and a directory of its own under the shared temp folder.
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
            .toString(), "-cp", System.getProperty("java.class.path"), BrataVanViewTest.class.getName(), scenario,
            dir.resolve(scenario).toString());
        builder.environment().put("DISPLAY", display);
        final Process process = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // waitFor returns false on timeout; the forced destroy then ends a hung child and does
        // nothing to one that has exited, and the && makes exitValue be read only when the process
        // ended.
        final boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended && process.exitValue() == 0, Files.readString(log));
    }

    @Test
    void theViewShowsTheSiteASelectionsPagesInstallLinksAndTheOfflinePage() throws Exception {
        run("view");
    }

    @Test
    void thePreferencePageStoresTheAccountAndTheFlagsDecideWhatIsEditable() throws Exception {
        run("preferences");
    }

    private static BrataVanServer server;

    /** Runs a scenario in the workbench window: a stand-in server, the host with its parts, then the window. */
    public static void main(final String[] args) throws Exception {
        server = new BrataVanServer(0);
        Files.createDirectories(Path.of(args[1]));
        final Path customization = Path.of(args[1], "customization.ini");
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + server.url() + "\n");
        // Uses the same BrataVan URL line as the other tests, written into this scenario's own
        // directory.
        final Workbench workbench = Workbench.create();
        Host.start("-data", args[1] + "/ws", "-pluginCustomization", customization.toString());
        // workbench.run blocks this thread in the event loop, so the scenario is queued with
        // asyncExec to run on the display thread once that loop turns; System.exit with 0 or 1 is
        // how the parent learns the result, and any Throwable is printed into the log the parent
        // shows.
        workbench.getDisplay().asyncExec(() -> {
            try {
                if ("view".equals(args[0])) {
                    view(workbench.getActiveWorkbenchWindow());
                } else {
                    preferences(workbench.getActiveWorkbenchWindow().getShell());
                }
                System.exit(0);
            } catch (final Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
        workbench.run();
    }

    private static void view(final IWorkbenchWindow workbenchWindow) throws Exception {
        final IWorkbenchPage page = workbenchWindow.getActivePage();
        final Composite window = workbenchWindow.getShell();
        page.showView(BrataVanView.ID);
        // The first Browser in the window's tree; in the BrataVan browser control's tool bars,
        // bars.get(1) holds one button per selected repository item.
        final Browser browser = all(window, Browser.class).get(0);
        final List<ToolBar> bars = all(all(window, BrataVanBrowser.class).get(0), ToolBar.class);
        // The page counts as loaded once its title is "BrataVan" and its URL lies on the server.
        until(() -> "BrataVan".equals(eval(browser, "document.title")) && browser.getUrl().startsWith(server.url()));

        // a node and a category selected in the node repository give their buttons
        final Category root = new Category("/", "Node Repository", null);
        ((WorkbenchWindow)page).fireSelection(null, new StructuredSelection(new Object[]{
            new NodeTemplate("com.bratavan.knime.nodes.operation.search.SearchNodeFactory", "Search"),
            new Category("bratavan", "BrataVan", new Category("community", "Community", root))}));
        // The selection of a node and a category is expected to give two buttons, labelled with
        // the category's and the node's names, in this order.
        final List<String> buttons = List.of(bars.get(1).getItems()).stream().map(ToolItem::getText).toList();
        assertEquals(List.of("BrataVan", "Search"), buttons);
        // Item 1 is the node's button and opens the node's page, /node/ followed by the factory
        // class.
        click(bars.get(1).getItem(1));
        until(() -> "Search - BrataVan".equals(eval(browser, "document.title")));
        assertEquals(server.url() + "/node/com.bratavan.knime.nodes.operation.search.SearchNodeFactory",
            browser.getUrl());
        // Item 0 is the category's button; its URL joins the category path below the root, here
        // community then bratavan.
        click(bars.get(1).getItem(0));
        until(() -> browser.getUrl().equals(server.url() + "/category/community/bratavan"));

        // the node page's install link opens the install dialog naming the unit and site
        click(bars.get(1).getItem(1));
        until(() -> "Search - BrataVan".equals(eval(browser, "document.title")));
        final List<String> dialog = new ArrayList<>();
        // The closer is set up before the click: it polls every 100 ms until a shell titled
        // "Install" appears, then records its labels and closes it.
        closeDialog(browser.getDisplay(), "Install", dialog);
        // Clicks the first link whose href starts with "bratavan:", the page's install link.
        browser.execute("document.querySelector('a[href^=\"bratavan:\"]').click()");
        until(() -> !dialog.isEmpty());
        // The dialog's labels are expected to name the feature and its update site in the form
        // "<feature> from [<site URL>]".
        assertTrue(String.join(" ", dialog).contains("com.bratavan.knime.feature from [" + server.url()
            + "/update/bratavan]"), String.join(" ", dialog));

        // without the site (the URL set to a closed port): the offline page, whose reconnect link brings the site
        // back once it runs there again
        final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // A server socket bound to port 0 and closed at once leaves a port nothing listens on, so
        // loading the site fails and the view is expected to show its offline page.
        try (ServerSocket closed = new ServerSocket(0)) {
            store.setValue(Configuration.BRATAVAN_URL_CFG_KEY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        until(() -> String.valueOf(eval(browser, "document.body.innerText")).contains("not reachable"));
        // The URL is set back before the reconnect link (the offline page's first link) is
        // clicked, so the reload reaches the server.
        store.setValue(Configuration.BRATAVAN_URL_CFG_KEY, server.url());
        browser.execute("document.links[0].click()");
        until(() -> "BrataVan".equals(eval(browser, "document.title")) && browser.getUrl().startsWith(server.url()));
    }

    private static void preferences(final Shell shell) throws Exception {
        // The property turns extended configuration off, so the first text field is expected to be
        // disabled; profiles keep their default, and four fields are shown.
        System.setProperty(Configuration.EXTENDED_CONFIGURATION_CFG_KEY, "false");
        final PreferenceDialog dialog = openPreferences(shell);
        final List<Text> texts = all(((IDialogPage)dialog.getSelectedPage()).getControl(), Text.class);
        assertFalse(texts.get(0).isEnabled());
        assertEquals(4, texts.size());
        texts.get(1).setText("alice");
        texts.get(2).setText("secret");
        // The password field is expected to mask its input with a bullet.
        assertEquals('\u2022', texts.get(2).getEchoChar());
        // Pressing Apply and Close is expected to store both values under the personal username
        // and password keys.
        click(all(dialog.getShell(), Button.class).stream().filter(b -> "Apply and Close".equals(b.getText()))
            .findFirst().orElseThrow());
        assertEquals("alice", Activator.getDefault().getPreferenceStore().getString("personalBrataVanUsername"));
        assertEquals("secret", Activator.getDefault().getPreferenceStore().getString("personalBrataVanPassword"));

        System.setProperty(Configuration.EXTENDED_CONFIGURATION_CFG_KEY, "true");
        // With extended configuration on the first field becomes editable, and with profiles off
        // only two fields are expected.
        System.setProperty(Configuration.PROFILES_CFG_KEY, "false");
        final PreferenceDialog second = openPreferences(shell);
        final List<Text> fields = all(((IDialogPage)second.getSelectedPage()).getControl(), Text.class);
        assertTrue(fields.get(0).isEnabled());
        assertEquals(2, fields.size());
        // This dialog is closed without applying anything.
        second.close();
    }

    private static PreferenceDialog openPreferences(final Shell shell) {
        final PreferenceDialog dialog =
            PreferencesUtil.createPreferenceDialogOn(shell, "com.bratavan.knime.preferences", null, null);
        // Without blocking, open returns at once, so the scenario keeps running on the display
        // thread while the dialog is shown.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Closes the next shell titled so, keeping the texts of its labels. */
    private static void closeDialog(final Display display, final String title, final List<String> labels) {
        // timerExec runs the check on the display thread after 100 ms and, while no shell has the
        // title, schedules it again; the until call in view is what bounds the wait.
        display.timerExec(100, () -> {
            for (final Shell shell : display.getShells()) {
                if (title.equals(shell.getText())) {
                    all(shell, Label.class).forEach(l -> labels.add(l.getText()));
                    shell.close();
                    return;
                }
            }
            closeDialog(display, title, labels);
        });
    }

    private static Object eval(final Browser browser, final String expression) {
        // Browser.evaluate runs its argument as a function body, so the expression needs a return
        // to yield its value.
        return browser.evaluate("return " + expression + ";");
    }

    private static void click(final Widget widget) {
        // Sends a selection event straight to the widget's listeners, as a click would, with SWT
        // filling in the event.
        widget.notifyListeners(SWT.Selection, null);
    }

    /** Runs the event loop until the condition holds (30 s at most). */
    private static void until(final BooleanSupplier condition) throws InterruptedException {
        // readAndDispatch handles one pending event and returns false when there is none, in which
        // case the loop sleeps 20 ms; after 30 s the AssertionError ends the scenario through its
        // catch with exit code 1.
        final Display display = PlatformUI.getWorkbench().getDisplay();
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    /**
     * Searches depth-first, the control itself before its children in order, so index 0 is the
     * first match in that order.
     */
    private static <T> List<T> all(final Control control, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (final Control child : composite.getChildren()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }
}
