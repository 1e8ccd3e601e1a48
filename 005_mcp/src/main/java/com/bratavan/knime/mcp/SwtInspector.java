/*
 * Inspects and drives a running SWT user interface from outside the display thread. Every public
 * entry point wraps its widget work in onUi, which queues it on the display thread and waits a
 * bounded time for the result. Controls are addressed by slash-separated index paths: the first
 * number picks a shell from the display's shell list and the rest index into child lists, so a
 * path from tree stays valid only while shells and children keep their order. Results come back as
 * insertion-ordered maps and lists, or as PNG bytes for screenshots. Actions that may open dialogs
 * resolve the widget in one UI call and fire its listeners in a separate queued runnable, so a
 * nested modal loop cannot block the caller.
 */
package com.bratavan.knime.mcp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Walks and acts on the SWT widget tree.
 * <p>
 * Everything that touches a widget runs on the display's thread. Callers wait for the result with
 * a timeout, so a blocked UI thread cannot hang them.
 */
final class SwtInspector {

    /**
     * Upper bound on any single wait for the UI thread, shared by onUi and the polling loop in
     * activate; raising it makes callers hang longer when a modal loop or long task holds the
     * display.
     */
    private static final long UI_TIMEOUT_SECONDS = 10;

    private SwtInspector() {
    }

    /**
     * Queues the action with asyncExec rather than syncExec so the caller can give up after the
     * timeout; a runnable that has not run by then stays queued and may still run later, its
     * result unread. Must not be called on the display thread itself: the queued runnable could
     * not run until that thread returned to its event loop, so every such call would wait out the
     * full timeout.
     */
    static <T> T onUi(final Callable<T> action) throws Exception {
        final var display = Display.getDefault();
        final var result = new AtomicReference<T>();
        // Holds a Throwable rather than an Exception so that errors such as SWTError thrown by the
        // action reach the caller instead of escaping into the UI thread.
        final var failure = new AtomicReference<Throwable>();
        final var done = new CountDownLatch(1);

        display.asyncExec(() -> {
            try {
                result.set(action.call());
            } catch (final Throwable t) {
                failure.set(t);
            } finally {
                // Counting down in finally releases the waiting caller whether the action returned
                // or threw.
                done.countDown();
            }
        });

        // await returns false only when the timeout elapses before the runnable finished; the
        // latch also makes the values set on the UI thread visible here once it returns true.
        if (!done.await(UI_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IllegalStateException(
                "UI thread did not respond within " + UI_TIMEOUT_SECONDS + " s (a native modal dialog or a long task may be blocking it)");
        }
        if (failure.get() != null) {
            // The original failure becomes the cause, so callers see one checked type whatever the
            // action threw.
            throw new Exception(failure.get());
        }
        return result.get();
    }

    /// Every shell is a window. Modal windows hold the UI: everything behind them is
    /// blocked.
    static List<Object> shells() throws Exception {
        // The index written for each shell is its position in getShells, the same list that path
        // addressing uses, so it can be passed straight to tree, screenshot or a control path
        // while no shell opens or closes in between.
        return onUi(() -> {
            final List<Object> list = new ArrayList<>();
            final var shells = Display.getDefault().getShells();
            final var active = Display.getDefault().getActiveShell();
            for (int i = 0; i < shells.length; i++) {
                final var shell = shells[i];
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("index", i);
                entry.put("title", shell.getText());
                entry.put("class", shell.getClass().getName());
                entry.put("visible", shell.isVisible());
                entry.put("active", shell == active);
                entry.put("bounds", bounds(shell.getBounds()));
                // Any of the three modal style bits counts; a shell with none of them is reported
                // as not modal.
                entry.put("modal", (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0);
                list.add(entry);
            }
            return list;
        });
    }

    /// Resizes the largest visible, non-modal top-level shell, capped to the client area of
    /// the primary monitor, and moves it to that area's corner.
    static Object resizeMainWindow(final int width, final int height) throws Exception {
        // Picks the candidate with the largest area: a 1200x800 shell (960000) beats an 800x600
        // one (480000), and on a tie the earlier shell is kept because the comparison is strict.
        return onUi(() -> {
            Shell main = null;
            for (final var shell : Display.getDefault().getShells()) {
                final var modal = (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0;
                // A null parent limits the search to top-level shells, so dialogs owned by another
                // shell are never chosen.
                if (shell.isVisible() && !modal && shell.getParent() == null) {
                    final var rect = shell.getBounds();
                    if (main == null || rect.width * rect.height > main.getBounds().width * main.getBounds().height) {
                        main = shell;
                    }
                }
            }
            if (main == null) {
                throw new IllegalStateException("No visible main window");
            }
            final var area = Display.getDefault().getPrimaryMonitor().getClientArea();
            // Each dimension is capped on its own: a request of 2560x1600 on a 1920x1040 client
            // area becomes 1920x1040, while 1000x700 passes through unchanged.
            final var w = Math.min(width, area.width);
            final var h = Math.min(height, area.height);
            main.setBounds(area.x, area.y, w, h);
            // Relays out the shell and all its descendants, with changed set to true, so nested
            // composites recompute their sizes for the new bounds.
            main.layout(true, true);
            // Reads the bounds back rather than echoing the request, since the platform may adjust
            // the size it actually applied.
            return bounds(main.getBounds());
        });
    }

    static Object tree(final int shellIndex) throws Exception {
        // The root node's path is the shell index itself, so every child path produced by describe
        // can be handed back to control unchanged.
        return onUi(() -> describe(shell(shellIndex), String.valueOf(shellIndex), 0));
    }

    /// Three capture modes.
    ///
    /// `print` draws the shell into a bitmap, `screen` copies the shell's area from the display,
    /// `native` hands the shell to the platform snapshot (macOS only). Without a requested mode,
    /// Cocoa uses `native` and everything else `print`, falling back to `screen` when the printed
    /// image is a single colour.
    static byte[] screenshot(final int shellIndex, final String requestedMode) throws Exception {
        // The platform test needs no widget, so it runs on the calling thread before anything is
        // queued.
        final var cocoa = SWT.getPlatform().equals("cocoa");
        // An empty mode means automatic choice. Any requested mode other than native or screen
        // ends up printing, because capture only tests for screen.
        final var mode = requestedMode.isEmpty() ? (cocoa ? "native" : "print") : requestedMode;
        return onUi(() -> {
            final var shell = shell(shellIndex);
            if ("native".equals(mode)) {
                return nativeSnapshot(shell);
            }

            ImageData data = capture(shell, "screen".equals(mode));
            // The blank-image fallback applies only in automatic mode; an explicitly requested
            // print is returned even when it is a single colour.
            if (requestedMode.isEmpty() && uniform(data)) {
                // A blank print: read the pixels from the screen instead
                data = capture(shell, true);
            }

            final var loader = new ImageLoader();
            loader.data = new ImageData[]{data};
            final var out = new ByteArrayOutputStream();
            loader.save(out, SWT.IMAGE_PNG);
            return out.toByteArray();
        });
    }

    /**
     * Allocates an image the size of the shell and either paints the shell into it or copies the
     * matching screen rectangle, using the shell's x and y as display coordinates. getImageData
     * returns the pixels as ImageData before the finally block disposes both the GC and the image,
     * which are native resources.
     */
    private static ImageData capture(final Shell shell, final boolean fromScreen) {
        final var size = shell.getBounds();
        final var image = new Image(shell.getDisplay(), size.width, size.height);
        // The GC is opened on the display when reading from the screen, and on the image when the
        // shell prints itself into it.
        final var gc = new GC(fromScreen ? shell.getDisplay() : image);
        try {
            if (fromScreen) {
                gc.copyArea(image, size.x, size.y);
            } else {
                shell.print(gc);
            }
            return image.getImageData();
        } finally {
            gc.dispose();
            image.dispose();
        }
    }

    /**
     * Compares every pixel value against the top-left one and stops at the first difference; a 3x2
     * image whose six pixels are all equal returns true, while one differing pixel anywhere
     * returns false.
     */
    static boolean uniform(final ImageData data) {
        final int first = data.getPixel(0, 0);
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                if (data.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /// Goes through CocoaSnapshot by name because it is only built for macOS
    private static byte[] nativeSnapshot(final Shell shell) throws Exception {
        // capture is looked up with a Shell parameter and invoked with a null receiver, so it must
        // be a public static method. Failures other than a missing class propagate and reach the
        // caller through onUi.
        try {
            final var klass = Class.forName("com.bratavan.knime.mcp.CocoaSnapshot");
            return (byte[])klass.getMethod("capture", Shell.class).invoke(null, shell);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("Native snapshots are only built for macOS (Cocoa)");
        }
    }

    /// The label is read before the listeners run: the action may dispose of the widget.
    ///
    /// While the listeners run, a new visible shell is reported as a dialog waiting for an
    /// answer; after the timeout the action is reported as still running.
    static String activate(final String path) throws Exception {
        // The snapshot of existing shells is filled in on the UI thread and later read there by
        // newDialog; the latch inside onUi orders those accesses.
        final var display = Display.getDefault();
        final Set<Shell> before = new HashSet<>();

        final var button = onUi(() -> {
            final Control control = control(path);
            // A control that is not a Button is rejected before any state is touched.
            if (!(control instanceof Button found)) {
                throw new IllegalArgumentException("Only buttons can be activated, got " + control.getClass().getSimpleName());
            }
            if (!found.isEnabled()) {
                throw new IllegalStateException("Button is disabled");
            }
            // The snapshot is taken before any listener runs, so any shell that appears afterwards
            // counts as new.
            before.addAll(Arrays.asList(display.getShells()));
            return found;
        });
        // The label comes from a separate UI call made before the listeners are queued, so
        // disposal by the action cannot affect it.
        final var label = onUi(() -> text(button));

        final var failure = new AtomicReference<Throwable>();
        final var done = new CountDownLatch(1);
        // Listeners run in their own queued runnable, not through onUi, so a listener that opens a
        // modal dialog leaves this thread free to poll for it below.
        display.asyncExec(() -> {
            try {
                // Notifying listeners alone does not change the button's state
                if ((button.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
                    // Check and toggle buttons flip, so true becomes false; radio buttons are only
                    // ever set to true.
                    button.setSelection(!button.getSelection());
                } else if ((button.getStyle() & SWT.RADIO) != 0) {
                    button.setSelection(true);
                }

                final var event = new Event();
                event.widget = button;
                button.notifyListeners(SWT.Selection, event);
            } catch (final Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });

        // Polls every 250 ms until the deadline, roughly 40 polls for 10 seconds; each poll that
        // sees the listeners still running asks the UI thread for a new visible shell, and that
        // query can itself wait up to the full timeout.
        final var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(UI_TIMEOUT_SECONDS);
        do {
            if (!done.await(250, TimeUnit.MILLISECONDS)) {
                // This onUi call can only run while the display thread is dispatching queued
                // runnables, for instance inside a nested modal dialog loop; a display thread kept
                // busy by the listeners gives no dialog.
                String dialog = null;
                try {
                    dialog = onUi(() -> newDialog(display, before));
                } catch (final IllegalStateException busy) {
                    // the listeners still hold the display thread
                }
                if (dialog != null) {
                    return "activated " + label + "; it opened " + dialog + ", which waits for an answer (knime_ui reads it)";
                }
            } else {
                // The listeners finished: their failure, if any, is rethrown as a wrapped
                // Exception, otherwise a plain confirmation is returned.
                if (failure.get() != null) {
                    throw new Exception(failure.get());
                }
                return "activated " + label;
            }
        } while (System.nanoTime() <= deadline);
        // The listeners are still running past the deadline; they carry on in the background and
        // their outcome is never reported.
        return "activated " + label + "; it is still running";
    }

    /**
     * Scans from the last shell backwards and returns the first one that is visible, not disposed
     * and absent from the snapshot; the reported index is a valid shell path at the time of the
     * call, or null if nothing new is showing.
     */
    private static String newDialog(final Display display, final Set<Shell> before) {
        final var shells = display.getShells();
        for (int i = shells.length - 1; i >= 0; i--) {
            final var shell = shells[i];
            if (!before.contains(shell) && !shell.isDisposed() && shell.isVisible()) {
                return "shell:" + i + " \"" + shell.getText() + "\"";
            }
        }
        return null;
    }

    /**
     * Supports Combo, List, Table and TabFolder; the labels are gathered first so they serve both
     * the range check and the error message.
     */
    static String select(final String path, final int index) throws Exception {
        return onUi(() -> {
            final var control = control(path);
            final var event = new Event();
            event.widget = control;

            final String[] labels;
            if (control instanceof final Combo combo) {
                labels = combo.getItems();
            } else if (control instanceof final org.eclipse.swt.widgets.List list) {
                labels = list.getItems();
            } else if (control instanceof final Table table) {
                labels = Arrays.stream(table.getItems()).map(TableItem::getText).toArray(String[]::new);
            } else if (control instanceof final TabFolder folder) {
                labels = Arrays.stream(folder.getItems()).map(TabItem::getText).toArray(String[]::new);
            } else {
                throw new IllegalArgumentException("Cannot select in " + control.getClass().getSimpleName());
            }

            if (index < 0 || index >= labels.length) {
                final var options = new StringBuilder();
                for (int i = 0; i < labels.length; i++) {
                    // Builds a list such as "0=Yes 1=No" with mnemonic ampersands removed, so
                    // callers can pick a valid index.
                    options.append(i).append('=').append(labels[i].replace("&", "")).append(' ');
                }
                throw new IllegalArgumentException("No entry "
                    + index
                    + ". Entries: "
                    + options.toString().trim());
            }

            // Selecting programmatically does not notify listeners in SWT, hence the explicit
            // Selection event afterwards.
            if (control instanceof final Combo combo) {
                combo.select(index);
            } else if (control instanceof final org.eclipse.swt.widgets.List list) {
                list.select(index);
            } else if (control instanceof final Table table) {
                table.setSelection(index);
                // Only Table and TabFolder events carry the chosen item; Combo and List listeners
                // read the selection from the widget itself.
                event.item = table.getItem(index);
            } else if (control instanceof final TabFolder tabs) {
                tabs.setSelection(index);
                event.item = tabs.getItem(index);
            }

            control.notifyListeners(SWT.Selection, event);
            // Strips ampersands from the label, so an entry "&Save" is reported as "selected 0
            // Save".
            return "selected " + index + " " + labels[index].replace("&", "");
        });
    }

    static String setText(final String path, final String value) throws Exception {
        // Only Text and Combo accept a value; any other control type throws.
        return onUi(() -> {
            final var control = control(path);
            if (control instanceof final Text text) {
                text.setText(value);
            } else if (control instanceof final Combo combo) {
                combo.setText(value);
            } else {
                throw new IllegalArgumentException("Cannot set text on " + control.getClass().getSimpleName());
            }
            return "set";
        });
    }

    // --- addressing ---------------------------------------------------------

    /**
     * The first number of a path is the shell, the rest index into {@link Composite#getChildren()}.
     */
    private static Shell shell(final int index) {
        // The message reports the number of shells, so callers can correct an out-of-range index.
        final var shells = Display.getDefault().getShells();
        if (index < 0 || index >= shells.length) {
            throw new IllegalArgumentException("No shell " + index + " (there are " + shells.length + ")");
        }
        return shells[index];
    }

    /**
     * Resolves a path such as "0/2/1" to shell 0, its child 2, and that child's child 1. A segment
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    private static Control control(final String path) {
        final var parts = path.split("/");
        Control current = shell(Integer.parseInt(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            // Further segments after a control that is not a Composite cannot be followed, so the
            // path is rejected there.
            if (!(current instanceof Composite composite)) {
                throw new IllegalArgumentException("Path leaves the widget tree at " + current.getClass().getSimpleName());
            }
            final var children = composite.getChildren();
            final int index = Integer.parseInt(parts[i]);
            if (index < 0 || index >= children.length) {
                throw new IllegalArgumentException("No child " + index + " (there are " + children.length + ")");
            }
            current = children[index];
        }
        return current;
    }

    // --- describing ---------------------------------------------------------

    private static final int MAX_DEPTH = 40;

    /**
     * Builds one node and recurses into composites, giving child i the path parent plus "/i",
     * which matches what control resolves. Keys holding default values are left out: text only
     * when non-empty, enabled and visible only when false. Recursion stops after 40 levels below
     * the shell; a composite at that depth still gets its own node but no children key.
     */
    private static Map<String, Object> describe(final Control control, final String path, final int depth) {
        final Map<String, Object> node = new LinkedHashMap<>();
        node.put("path", path);
        node.put("class", control.getClass().getSimpleName());

        final var text = text(control);
        if (text != null && !text.isEmpty()) {
            node.put("text", text);
        }
        node.put("bounds", bounds(control.getBounds()));

        if (!control.isEnabled()) {
            node.put("enabled", false);
        }
        if (!control.isVisible()) {
            node.put("visible", false);
        }
        if (control instanceof final Button button && (button.getStyle() & (SWT.TOGGLE | SWT.CHECK | SWT.RADIO)) != 0) {
            node.put("selected", button.getSelection());
        }

        // The options of a combo or list, as select numbers them.
        if (control instanceof final Combo combo) {
            node.put("items", List.of(combo.getItems()));
            node.put("selectedIndex", combo.getSelectionIndex());
        }
        if (control instanceof final org.eclipse.swt.widgets.List list) {
            node.put("items", List.of(list.getItems()));
            node.put("selectedIndex", list.getSelectionIndex());
        }
        if (control instanceof final Tree tree) {
            node.put("items", treeItems(tree.getItems(), "", 0));
        }
        if (control instanceof final Table table) {
            node.put("table", tableSummary(table));
        }

        if (menuOf(control) != null) {
            node.put("hasMenu", true);
        }

        if (control instanceof final TabFolder folder) {
            final List<String> tabs = new ArrayList<>();
            for (final var tab : folder.getItems()) {
                tabs.add(tab.getText());
            }
            node.put("tabs", tabs);
        }

        if (control instanceof final Composite composite && depth < MAX_DEPTH) {
            final List<Object> children = new ArrayList<>();
            final var kids = composite.getChildren();
            for (int i = 0; i < kids.length; i++) {
                children.add(describe(kids[i], path + "/" + i, depth + 1));
            }
            if (!children.isEmpty()) {
                node.put("children", children);
            }
        }
        return node;
    }

    /**
     * Item paths are built as index strings joined by slashes, the same form pick accepts. Only
     * the first 200 items of each level are listed, with no marker for the rest.
     */
    private static List<Object> treeItems(final TreeItem[] items, final String prefix, final int depth) {
        final List<Object> list = new ArrayList<>();
        for (int i = 0; i < Math.min(items.length, 200); i++) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            final var index = prefix.isEmpty() ? String.valueOf(i) : prefix + "/" + i;
            entry.put("item", index);
            entry.put("text", items[i].getText());
            entry.put("expanded", items[i].getExpanded());
            // Membership is tested against the tree's whole selection, so an item is marked
            // selected however many others are.
            if (Arrays.asList(items[i].getParent().getSelection()).contains(items[i])) {
                entry.put("selected", true);
            }
            // Expanded items are listed down to depth 8; an expanded item deeper than that falls
            // through to childCount just like a collapsed one.
            if (items[i].getExpanded() && depth < 8) {
                entry.put("children", treeItems(items[i].getItems(), index, depth + 1));
            } else if (items[i].getItemCount() > 0) {
                // Collapsed or too deep: only report how many children there are
                entry.put("childCount", items[i].getItemCount());
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * Lists at most the first 50 rows, while rowCount carries the full total so truncation stays
     * visible.
     */
    private static Map<String, Object> tableSummary(final Table table) {
        final Map<String, Object> summary = new LinkedHashMap<>();
        final List<String> columns = new ArrayList<>();
        for (final var column : table.getColumns()) {
            columns.add(column.getText());
        }
        summary.put("columns", columns);
        summary.put("rowCount", table.getItemCount());

        final List<Object> rows = new ArrayList<>();
        for (int r = 0; r < Math.min(table.getItemCount(), 50); r++) {
            final var item = table.getItem(r);
            final List<String> cells = new ArrayList<>();
            // A table without TableColumn objects has a column count of 0, yet its items still
            // hold text at index 0, so at least one cell is always read.
            for (int c = 0; c < Math.max(1, table.getColumnCount()); c++) {
                cells.add(item.getText(c));
            }
            rows.add(cells);
        }
        summary.put("rows", rows);
        return summary;
    }

    // --- trees --------------------------------------------------------------

    /**
     * Each segment of the path is either an index or a label, matched ignoring case and
     * mnemonic ampersands.
     */
    private static TreeItem treeItem(final Tree tree, final String itemPath) {
        // Each segment is resolved among the children of the item chosen by the previous one;
        // "0/Data/2" picks top item 0, its child labelled Data, then that child's third child.
        TreeItem[] level = tree.getItems();
        TreeItem current = null;
        for (final var part : itemPath.split("/")) {
            current = pick(level, part.trim(), itemPath);
            level = current.getItems();
        }
        return current;
    }

    private static TreeItem pick(final TreeItem[] level, final String part, final String path) {
        // A segment made only of digits is always treated as an index, even when a label consists
        // of the same digits; an out-of-range index falls through to the error below, and a digit
        // string too large for an int throws NumberFormatException.
        if (part.matches("\\d+")) {
            final int index = Integer.parseInt(part);
            if (index < level.length) {
                return level[index];
            }
        } else {
            for (final var item : level) {
                // Among items with the same label, the first one wins.
                if (label(item).equalsIgnoreCase(part)) {
                    return item;
                }
            }
        }
        final var options = new StringBuilder();
        for (int i = 0; i < level.length; i++) {
            options.append(i).append('=').append(label(level[i])).append(' ');
        }
        throw new IllegalArgumentException("No tree item "
            + '"' + part + '"'
            + " in "
            + path
            + ". This level has: "
            + options.toString().trim());
    }

    /**
     * Strips mnemonic ampersands and surrounding spaces, so "&File " compares as "File".
     */
    private static String label(final TreeItem item) {
        return item.getText().replace("&", "").trim();
    }

    static String treeAction(final String path, final String itemPath, final String action) throws Exception {
        // The whole lookup and the event dispatch share one UI call, so the item cannot change
        // between being found and being used.
        return onUi(() -> {
            if (!(control(path) instanceof final Tree tree)) {
                throw new IllegalArgumentException("The widget at " + path + " is not a tree");
            }
            final var item = treeItem(tree, itemPath);

            final var event = new Event();
            event.item = item;
            event.widget = tree;
            switch (action) {
                case "expand" -> {
                    // Listeners get the chance to create the children before the item opens
                    tree.notifyListeners(SWT.Expand, event);
                    item.setExpanded(true);
                }
                case "collapse" -> {
                    tree.notifyListeners(SWT.Collapse, event);
                    item.setExpanded(false);
                }
                case "select" -> {
                    tree.setSelection(item);
                    tree.notifyListeners(SWT.Selection, event);
                }
                case "activate" -> {
                    // activate sends Selection followed by DefaultSelection, the pair of events a
                    // double-click produces.
                    tree.setSelection(item);
                    tree.notifyListeners(SWT.Selection, event);
                    tree.notifyListeners(SWT.DefaultSelection, event);
                }
                default -> throw new IllegalArgumentException("Unknown action " + action + " (expand, collapse, select, activate)");
            }
            // The confirmation uses the item's raw text, ampersands included.
            return action + " " + item.getText();
        });
    }

    // --- menus --------------------------------------------------------------

    /// What a right-click would open. The menu is not shown; SWT.Show is sent so that menus
    /// built on demand create their items.
    static Object menu(final String path) throws Exception {
        return onUi(() -> {
            final var menu = menuOf(control(path));
            if (menu == null) {
                throw new IllegalArgumentException("The widget at " + path + " has no context menu");
            }
            menu.notifyListeners(SWT.Show, new Event());
            return menuItems(menu, "");
        });
    }

    /** A control's context menu; for a window without one, its menu bar. */
    private static Menu menuOf(final Control control) {
        return control.getMenu() == null && control instanceof final Shell shell ? shell.getMenuBar()
            : control.getMenu();
    }

    /**
     * Recurses into every submenu without a depth limit. Item paths are indexes joined by slashes,
     * the form menuSelect accepts.
     */
    private static List<Object> menuItems(final Menu menu, final String prefix) {
        final List<Object> list = new ArrayList<>();
        final var items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            final var index = prefix.isEmpty() ? String.valueOf(i) : prefix + "/" + i;
            entry.put("item", index);
            // Removes ampersands and cuts at the first tab, dropping the accelerator text:
            // "&Copy\tCtrl+C" becomes "Copy".
            entry.put("text", items[i].getText().replace("&", "").split("\t")[0]);
            if ((items[i].getStyle() & SWT.SEPARATOR) != 0) {
                entry.put("separator", true);
            }
            if (!items[i].getEnabled()) {
                entry.put("enabled", false);
            }
            if ((items[i].getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
                entry.put("selected", items[i].getSelection());
            }
            if (items[i].getMenu() != null) {
                // Submenus built on demand need SWT.Show too
                items[i].getMenu().notifyListeners(SWT.Show, new Event());
                entry.put("children", menuItems(items[i].getMenu(), index));
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * The item is found and checked in one UI call, then its Selection event is queued without
     * waiting, so the returned text never reflects what the listener did or whether it failed.
     */
    static String menuSelect(final String path, final String itemPath) throws Exception {
        final var display = Display.getDefault();
        // A one-element array carries the found item out of the lambda; it is written before onUi
        // returns and read only by the later queued runnable.
        final var holder = new MenuItem[1];
        final String label = onUi(() -> {
            final var menu = menuOf(control(path));
            if (menu == null) {
                throw new IllegalArgumentException("The widget at " + path + " has no context menu");
            }
            menu.notifyListeners(SWT.Show, new Event());

            var level = menu;
            MenuItem current = null;
            // Segments are plain indexes, unlike tree paths, and every segment but the last must
            // name an item that has a submenu.
            for (final var part : itemPath.split("/")) {
                final var items = level.getItems();
                final int index = Integer.parseInt(part);
                if (index < 0 || index >= items.length) {
                    throw new IllegalArgumentException("No menu item " + itemPath);
                }
                current = items[index];
                level = current.getMenu();
            }
            if (current == null || !current.getEnabled()) {
                throw new IllegalStateException("Menu item is disabled");
            }
            holder[0] = current;
            // Widgets may only be read on the display's thread
            return current.getText();
        });

        // Queued rather than run through onUi so a listener that opens a dialog cannot block the
        // caller.
        display.asyncExec(() -> {
            final var event = new Event();
            event.widget = holder[0];
            holder[0].notifyListeners(SWT.Selection, event);
        });
        return "selected " + label.replace("&", "");
    }

    /**
     * Returns null for any type not listed, and describe then leaves out the text key.
     */
    private static String text(final Control control) {
        if (control instanceof final Shell shell) {
            return shell.getText();
        }
        if (control instanceof final Button button) {
            return button.getText();
        }
        if (control instanceof final Label label) {
            return label.getText();
        }
        if (control instanceof final Text text) {
            return text.getText();
        }
        if (control instanceof final Combo combo) {
            return combo.getText();
        }
        if (control instanceof final Group group) {
            return group.getText();
        }
        if (control instanceof final Link link) {
            return link.getText();
        }
        return null;
    }

    /**
     * Insertion order keeps x, y, width and height in a fixed order in the output.
     */
    private static Map<String, Object> bounds(final Rectangle r) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", r.x);
        map.put("y", r.y);
        map.put("width", r.width);
        map.put("height", r.height);
        return map;
    }
}
