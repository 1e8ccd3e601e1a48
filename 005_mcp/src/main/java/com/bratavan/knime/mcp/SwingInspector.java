/*
 * Reads and drives the Swing component tree of the JVM it runs in, turning each window and
 * component into nested maps and lists of plain values for the caller to serialise. Every entry
 * point wraps its work in onEdt, which queues it on the event dispatch thread and blocks the
 * calling thread until it finishes or the timeout passes. describe writes slash-separated index
 * paths and component walks the same paths back, so a path read from tree can be passed to click,
 * mouse, select, setText or screenshot as long as the window list and child lists have not
 * changed. The field lastFocus is shared state written by click, mouse and setText.
 */
package com.bratavan.knime.mcp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Inspects and drives the Swing windows of the running JVM. A component is addressed by a path of
 * indices: the window index first, then one index into each child list.
 *
 * <p>Everything runs on the AWT event dispatch thread — it is the only thread that may touch the
 * component tree.
 */
final class SwingInspector {

    /** How long a call on the EDT is allowed to take before it is abandoned. */
    private static final long EDT_TIMEOUT_SECONDS = 10;

    /**
     * Caps the table rows whose cells tableSummary copies; a table with 1000 rows still reports
     * rowCount 1000 but lists only rows 0 to 24.
     */
    private static final int MAX_ROWS = 25;
    /**
     * Caps the entries listed for a combo box or list; the reported selected index or indices are
     * not capped and can point past the listed items.
     */
    private static final int MAX_ITEMS = 100;

    private SwingInspector() {}

    /** Runs on the EDT and waits for the result, so the caller never touches the tree itself. */
    static <T> T onEdt(final Callable<T> action) throws Exception {
        // The holders carry the task's value or throwable back to the waiting thread; the latch is
        // counted down only after they are set, and the await makes those writes visible here.
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // invokeLater only queues the task, so callers must not already be on the EDT: the queued
        // task could not run while that thread waits below, and the call would end in the timeout
        // exception.
        SwingUtilities.invokeLater(() -> {
            try {
                result.set(action.call());
            } catch (final Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        // The queued task is not cancelled on timeout; it may still run later, and whatever it
        // produces is dropped.
        if (!done.await(EDT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Event dispatch thread did not respond within "
                    + EDT_TIMEOUT_SECONDS + " s");
        }
        if (failure.get() != null) {
            final Throwable e = failure.get();
            // IllegalArgumentException, NumberFormatException included, passes through unwrapped,
            // so bad paths and indices reach the caller as that type; every other failure, such as
            // the IllegalStateException for a disabled button, arrives wrapped in a plain
            // Exception with the original as cause.
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            throw new Exception(e);
        }
        return result.get();
    }

    // ---- the windows ---------------------------------------------------------------------

    /**
     * The top-level windows. A window is addressed by its index here, and that index is the root of
     * every tree path below it.
     */
    static List<Object> windows() throws Exception {
        return onEdt(() -> {
            final List<Object> list = new ArrayList<>();
            // The array includes windows that are not showing, which is why showing is reported
            // per entry; window() reads the same array again, so an index holds only while no
            // window is added or dropped in between.
            final Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                final Window w = windows[i];
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("index", i);
                entry.put("class", w.getClass().getName());
                entry.put("title", title(w));
                entry.put("showing", w.isShowing());
                // Only a Dialog can be modal, so frames and other windows always report false.
                entry.put("modal", (w instanceof Dialog) && ((Dialog)w).isModal());
                entry.put("bounds", bounds(w.getBounds()));
                // Counts every descendant at any depth, not just the direct children.
                entry.put("components", countComponents(w));
                list.add(entry);
            }
            return list;
        });
    }

    /** The full component tree under one window, addressed by child index. */
    static Object tree(final int windowIndex) throws Exception {
        // The window index as a string is the root path, so the window's children come out as
        // "0/0", "0/1" and their children as "0/1/0" and so on.
        return onEdt(() -> describe(window(windowIndex), windowIndex + "", 0));
    }

    // ---- using the dialog ----------------------------------------------------------------

    /** A PNG image of the component at {@code path}. */
    static byte[] screenshot(final String path) throws Exception {
        return onEdt(() -> {
            final Component c = component(path);
            // Clamped to at least 1 because BufferedImage rejects a zero width or height, as a
            // component that has never been laid out would give.
            final int w = Math.max(1, c.getWidth());
            final int h = Math.max(1, c.getHeight());
            // The image starts black, so any area the component does not paint stays black in the
            // PNG.
            final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            final Graphics2D graphics = image.createGraphics();
            try {
                // printAll paints the component into the image rather than reading the screen.
                c.printAll(graphics);
            } finally {
                graphics.dispose();
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        });
    }

    /** The component last focused, clicked with the mouse, or typed into. */
    static volatile WeakReference<Component> lastFocus = new WeakReference<>(null);

    /**
     * A button fires through {@code doClick()} instead of a synthetic event, and is refused while it
     * is disabled.
     */
    static String click(final String path) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Window> before = new ArrayList<>();
        final String result = onEdt(() -> {
            final Component c = component(path);
            if (c instanceof AbstractButton) {
                final AbstractButton button = (AbstractButton)c;
                if (!button.isEnabled()) {
                    throw new IllegalStateException("Button is disabled");
                }
                // Read before doClick, since the button's listeners may change the text.
                final String label = button.getText();
                before.addAll(List.of(Window.getWindows()));
                // Clicked in a task of its own, so a listener that opens a modal dialog leaves this call free.
                SwingUtilities.invokeLater(() -> {
                    try {
                        button.doClick();
                    } finally {
                        done.countDown();
                    }
                });
                return "clicked " + label;
            }
            done.countDown();
            // Otherwise give the component the keyboard focus, remember it, and say so.
            if (c.isFocusable()) {
                c.requestFocusInWindow();
                SwingInspector.lastFocus = new WeakReference<Component>(c);
                return "focused " + c.getClass().getSimpleName();
            }
            // Thrown as IllegalArgumentException, so onEdt passes it to the caller unwrapped.
            throw new IllegalArgumentException("Cannot click " + c.getClass().getSimpleName());
        });
        // While the listeners run, a new window is a dialog that waits for an answer.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(EDT_TIMEOUT_SECONDS);
        while (!done.await(250, TimeUnit.MILLISECONDS)) {
            for (final Window window : Window.getWindows()) {
                if (window.isShowing() && !before.contains(window)) {
                    return result + "; it opened \"" + title(window) + "\", which waits for an answer (knime_ui reads it)";
                }
            }
            if (System.nanoTime() > deadline) {
                return result + "; it is still running";
            }
        }
        return result;
    }

    /**
     * Dispatches {@code count} synthetic press/release/click sequences with the left or right button
     * to the component, at its centre or at row {@code item}.
     */
    static String mouse(final String path, final String button, final int count, final String item)
            throws Exception {
        return onEdt(() -> {
            final Component component = component(path);
            final Point at = target(component, item);
            final boolean right = "right".equals(button);
            // The mask marks the button as held for the press and click events; the release
            // carries 0 because no button is down any more.
            final int mask = right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
            final int which = right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
            SwingInspector.lastFocus = new WeakReference<Component>(component);
            component.requestFocusInWindow();
            // The click count rises with each repetition, so count 2 sends a second sequence whose
            // events carry clickCount 2, which Swing listeners read as a double click; count 0
            // sends no events.
            for (int click = 1; click <= count; click++) {
                for (final int id : new int[] {
                        MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                    // dispatchEvent hands each event straight to the component on this thread
                    // rather than through the system event queue; popupTrigger is set on a right
                    // press and release but not the click, so listeners checking isPopupTrigger on
                    // either see a popup request.
                    component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_RELEASED ? 0 : mask,
                            at.x, at.y, click, right && id != MouseEvent.MOUSE_CLICKED, which));
                }
            }
            // A right click is reported as such whatever the count, and any left-button count
            // above 1 is called double-clicked.
            return (right ? "right-clicked " : count > 1 ? "double-clicked " : "clicked ")
                    + component.getClass().getSimpleName()
                    + (item == null ? "" : " row " + item);
        });
    }

    /**
     * Where on the component the event lands: in the middle of it, or in the middle of row
     * {@code item} where the component has rows.
     */
    private static Point target(final Component component, final String item) {
        // Null or empty item aims at the centre; a 200 by 30 component gives the point (100, 15).
        if (item == null || item.isEmpty()) {
            return new Point(component.getWidth() / 2, component.getHeight() / 2);
        }
        // A non-numeric item throws NumberFormatException, an IllegalArgumentException, so it
        // reaches the caller unwrapped.
        final int row = Integer.parseInt(item);
        if (component instanceof JTable) {
            // The middle of the row's first cell including spacing; with rows 16 pixels high and a
            // first column 100 wide, row 2 gives the point (50, 40).
            final Rectangle r = ((JTable)component).getCellRect(row, 0, true);
            return new Point(r.x + r.width / 2, r.y + r.height / 2);
        }
        if (component instanceof JList<?>) {
            // The same start and end index give the bounds of that single item.
            final Rectangle r = ((JList<?>)component).getCellBounds(row, row);
            if (r == null) {
                throw new IllegalArgumentException("No row " + row + " in the list");
            }
            return new Point(r.x + r.width / 2, r.y + r.height / 2);
        }
        if (component instanceof JTree) {
            // Tree rows count only the nodes currently shown, so a row number shifts when nodes
            // above it expand or collapse.
            final Rectangle r = ((JTree)component).getRowBounds(row);
            if (r == null) {
                throw new IllegalArgumentException("No row " + row + " shown in the tree");
            }
            return new Point(r.x + r.width / 2, r.y + r.height / 2);
        }
        throw new IllegalArgumentException("Rows exist in tables, lists, and trees, not in "
                + component.getClass().getSimpleName());
    }

    /** Selects a tab, a combo-box item, a list item, or a table row. */
    static String select(final String path, final int index) throws Exception {
        return onEdt(() -> {
            final Component component = component(path);
            // Range checks are left to each Swing setter, so an index beyond the items may throw
            // or be ignored depending on the component type.
            if (component instanceof JTabbedPane) {
                ((JTabbedPane)component).setSelectedIndex(index);
            } else if (component instanceof JComboBox<?>) {
                ((JComboBox<?>)component).setSelectedIndex(index);
            } else if (component instanceof JList<?>) {
                ((JList<?>)component).setSelectedIndex(index);
            } else if (component instanceof JTable) {
                ((JTable)component).setRowSelectionInterval(index, index);
            } else {
                throw new IllegalArgumentException("Cannot select in "
                        + component.getClass().getSimpleName());
            }
            return "selected " + index;
        });
    }

    /** Sets the text of a text component, a spinner, or an editable combo box. */
    static String setText(final String path, final String value) throws Exception {
        return onEdt(() -> {
            final Component component = component(path);
            // Recorded before the type check, so lastFocus changes even when this call then fails.
            lastFocus = new WeakReference<Component>(component);
            if (component instanceof JTextComponent) {
                ((JTextComponent)component).setText(value);
            } else if (component instanceof JSpinner) {
                ((JSpinner)component).setValue(value.matches("-?\\d+") ? Integer.valueOf(value) : value);
            } else if (component instanceof JComboBox<?> && ((JComboBox<?>)component).isEditable()) {
                ((JComboBox<?>)component).setSelectedItem(value);
            } else {
                throw new IllegalArgumentException("Cannot set text on "
                        + component.getClass().getSimpleName());
            }
            return "set";
        });
    }

    // ---- addressing ----------------------------------------------------------------------

    private static Window window(final int index) {
        final Window[] windows = Window.getWindows();
        // Also reached for the first step of every component path, so a stale window index fails
        // here with the current window count.
        if (index < 0 || index >= windows.length) {
            throw new IllegalArgumentException("No window " + index + " (there are " + windows.length + ")");
        }
        return windows[index];
    }

    /** Resolves a {@code window/child/child} path, failing loudly when a step no longer exists. */
    private static Component component(final String path) {
        // "1/0/4" means window 1, its child 0, then that child's child 4; a path without a slash
        // names the window itself, and a part that is not an integer throws NumberFormatException.
        final String[] parts = path.split("/");
        Component current = window(Integer.parseInt(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            // Every Swing JComponent is a Container, so a path that goes too deep into Swing
            // components usually fails on the child count below instead of here.
            if (!(current instanceof Container)) {
                throw new IllegalArgumentException("Path leaves the component tree at "
                        + current.getClass().getSimpleName());
            }
            final Component[] children = ((Container)current).getComponents();
            final int index = Integer.parseInt(parts[i]);
            if (index < 0 || index >= children.length) {
                throw new IllegalArgumentException("No child " + index + " (there are " + children.length + ")");
            }
            current = children[index];
        }
        return current;
    }

    // ---- describing ----------------------------------------------------------------------

    private static Map<String, Object> describe(final Component c, final String path, final int depth) {
        final Map<String, Object> node = new LinkedHashMap<>();
        node.put("path", path);
        // Anonymous classes have an empty simple name, so the full class name is used for them.
        node.put("class", c.getClass().getSimpleName().isEmpty()
                ? c.getClass().getName() : c.getClass().getSimpleName());

        final String text = text(c);
        // Null and empty text are left out, as are components that text() does not read.
        if (text != null && !text.isEmpty()) {
            node.put("text", text);
        }
        // Names beginning with "null." are dropped, such as the ones the root pane gives its own
        // parts when the root pane has no name.
        if (c.getName() != null && !c.getName().startsWith("null.")) {
            node.put("name", c.getName());
        }
        node.put("bounds", bounds(c.getBounds()));
        // enabled and visible are written only when false, so a missing key means true.
        if (!c.isEnabled()) {
            node.put("enabled", false);
        }
        if (!c.isVisible()) {
            node.put("visible", false);
        }
        if ((c instanceof JComponent) && ((JComponent)c).getToolTipText() != null) {
            node.put("tooltip", ((JComponent)c).getToolTipText());
        }

        // Only JToggleButton and its subclasses, JCheckBox and JRadioButton among them, report
        // selected; other buttons, menu items included, report no selection state.
        if (c instanceof AbstractButton && !((c instanceof JCheckBox) || (c instanceof JRadioButton)
                || (c instanceof JToggleButton))) {
            // a push-button has no selection state to report
        } else if (c instanceof AbstractButton) {
            node.put("selected", ((AbstractButton)c).isSelected());
        }
        if (c instanceof JTabbedPane) {
            final JTabbedPane tabs = (JTabbedPane)c;
            final List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTitleAt(i));
            }
            node.put("tabs", titles);
            node.put("selectedTab", tabs.getSelectedIndex());
        }
        if (c instanceof JComboBox<?>) {
            final JComboBox<?> combo = (JComboBox<?>)c;
            final List<String> items = new ArrayList<>();
            // Items are turned into text with String.valueOf, so a null item shows as "null".
            for (int i = 0; i < Math.min(combo.getItemCount(), MAX_ITEMS); i++) {
                items.add(String.valueOf(combo.getItemAt(i)));
            }
            node.put("items", items);
            node.put("selectedIndex", combo.getSelectedIndex());
        }
        if (c instanceof JList<?>) {
            final JList<?> list = (JList<?>)c;
            final List<String> items = new ArrayList<>();
            for (int i = 0; i < Math.min(list.getModel().getSize(), MAX_ITEMS); i++) {
                items.add(String.valueOf(list.getModel().getElementAt(i)));
            }
            node.put("items", items);
            node.put("selectedIndices", list.getSelectedIndices());
        }
        if (c instanceof JTable) {
            node.put("table", tableSummary((JTable)c));
        }
        if (c instanceof JTree) {
            // Only the number of currently shown rows is given, not the node labels.
            node.put("treeRows", ((JTree)c).getRowCount());
        }
        if (c instanceof JSpinner) {
            node.put("value", String.valueOf(((JSpinner)c).getValue()));
        }

        // Recursion stops below depth 60: the window is depth 0, and a container at depth 60 is
        // listed without its children.
        if (c instanceof Container && depth < 60) {
            final List<Object> children = new ArrayList<>();
            final Component[] components = ((Container)c).getComponents();
            for (int i = 0; i < components.length; i++) {
                children.add(describe(components[i], path + "/" + i, depth + 1));
            }
            // Leaves and empty containers get no children key at all.
            if (!children.isEmpty()) {
                node.put("children", children);
            }
        }
        return node;
    }

    /**
     * Reads through the JTable, so column names and cells follow the view's column order, and rows
     * follow any sorter or filter the table has.
     */
    private static Map<String, Object> tableSummary(final JTable table) {
        final Map<String, Object> summary = new LinkedHashMap<>();
        final List<String> columns = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++) {
            columns.add(table.getColumnName(c));
        }
        summary.put("columns", columns);
        summary.put("rowCount", table.getRowCount());

        final List<Object> rows = new ArrayList<>();
        for (int r = 0; r < Math.min(table.getRowCount(), MAX_ROWS); r++) {
            final List<String> row = new ArrayList<>();
            for (int c = 0; c < table.getColumnCount(); c++) {
                // The raw cell value is turned into text with String.valueOf, not the text its
                // renderer would draw.
                row.add(String.valueOf(table.getValueAt(r, c)));
            }
            rows.add(row);
        }
        summary.put("rows", rows);
        // View row indices of the whole table, not limited to the rows listed above.
        summary.put("selectedRows", table.getSelectedRows());
        return summary;
    }

    /**
     * The text shown for a component: a button's or label's text, a text component's content, or a
     * frame's or dialog's title; null for anything else.
     */
    private static String text(final Component c) {
        if (c instanceof AbstractButton) {
            return ((AbstractButton)c).getText();
        }
        if (c instanceof JLabel) {
            return ((JLabel)c).getText();
        }
        if (c instanceof JTextComponent) {
            return ((JTextComponent)c).getText();
        }
        if (c instanceof Frame) {
            return ((Frame)c).getTitle();
        }
        if (c instanceof Dialog) {
            return ((Dialog)c).getTitle();
        }
        return null;
    }

    /**
     * Empty for windows that are neither a frame nor a dialog, such as a bare Window.
     */
    private static String title(final Window w) {
        if (w instanceof Frame) {
            return ((Frame)w).getTitle();
        }
        if (w instanceof Dialog) {
            return ((Dialog)w).getTitle();
        }
        return "";
    }

    /**
     * Depth-first count of every descendant with no depth limit: a container whose only child is a
     * panel holding two leaves gives 3.
     */
    private static int countComponents(final Container container) {
        int count = 0;
        for (final Component child : container.getComponents()) {
            count++;
            if (child instanceof Container) {
                count += countComponents((Container)child);
            }
        }
        return count;
    }

    /**
     * For a window these are screen coordinates; for other components the position is relative to
     * the parent.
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
