/*
 * Declares the three UI tools and routes their arguments into Ui and the inspectors. knime_ui only
 * looks and knime_ui_act acts; each works through a switch on action that pulls just the fields
 * that action needs from Arguments. knime_switch_ui flips between the classic and the modern UI.
 * Each Tool is built from a name, a description for the client, a schema with defaults and ranges,
 * two boolean flags and a handler. The uids that knime_ui_act takes come from a knime_ui read, so
 * a read has to come first.
 */
package com.bratavan.knime.mcp;

import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * The tools that read and act on what KNIME shows: the modern web UI and
 * native SWT or Swing windows. One read covers them all, any window by its id
 * from "windows".
 */
final class UiTools {

    /** How long a waiting tool waits by default. */
    private static final int WAIT_MS = 10_000;
    /** How much of a window one read shows by default. */
    private static final int READ_CHARS = 60_000;

    /**
     * Default size of the main window for resize, also given as the schema defaults; the schema
     * allows widths of 400 to 10 000 and heights of 300 to 10 000.
     */
    private static final int WINDOW_WIDTH = 1400;
    private static final int WINDOW_HEIGHT = 900;

    private UiTools() {}

    /**
     * The description strings are what the client reads, so the action names in them must match
     * the switch cases in look() and act().
     */
    static List<Tool> all() {
        return List.of(
                new Tool("knime_ui",
                        "What KNIME shows on screen, read the same way whether it is the modern UI, a "
                                + "native dialog (preferences, prompts), or a classic node dialog. Use it to check "
                                + "how something looks and to follow a path through the application; for workflows "
                                + "and node settings the data tools are faster and exact. Actions: read (an "
                                + "outline of a window with a uid per element; with no window the frontmost one, "
                                + "so an open dialog comes first); windows (everything that is open); wait_for "
                                + "(until text shows up, also in a dialog that is about to open); screenshot (a "
                                + "picture of a window, or of one element of a classic dialog by uid; costs many "
                                + "tokens, so read first).",
                        Tool.schema(List.of("action"),
                                "action", Tool.enumProperty("What to do", "read", "windows", "wait_for", "screenshot"),
                                "window", Tool.property("string",
                                        "A window from windows, e.g. page or shell:3; default the frontmost"),
                                "text", Tool.property("string", "For wait_for"),
                                "timeoutMs", Tool.integer("For wait_for", WAIT_MS, 0, 300_000),
                                "uid", Tool.property("string", "For screenshot of one element"),
                                "maxChars", Tool.integer("For read", READ_CHARS, 1_000, 500_000)),
                        true, true, UiTools::look),

                new Tool("knime_ui_act",
                        "Acts on an element from the latest knime_ui read, by its uid, in any kind of "
                                + "window; a new read gives new uids. Actions: click (also presses buttons and "
                                + "toggles check boxes; doubleClick and button \"right\" where it applies; on a "
                                + "native tree, item picks the row and a right click lists the context menu); "
                                + "fill (replace the text of a field); select (the nth option of a dropdown, "
                                + "combo box, or list, the nth tab, or the nth table row); tree_item (expand, "
                                + "collapse, select, or activate an item=<path> of a tree); menu (the context "
                                + "menu of an element, or choose an entry with item); press_key (e.g. \"Enter\", "
                                + "\"Escape\", \"Control+A\") and type (text at the focus) go to the window in "
                                + "front; hover works on the page only; resize (the main window, width and "
                                + "height); open_node_dialog (the configuration dialog of a node by nodeId; it "
                                + "then shows up in knime_ui).",
                        Tool.schema(List.of("action"),
                                "action",
                                Tool.enumProperty("What to do", "click", "fill", "select", "tree_item", "menu",
                                        "press_key", "type", "hover", "resize", "open_node_dialog"),
                                "uid", Tool.property("string", "Element from the latest read"),
                                "value", Tool.property("string", "Text for fill and type"),
                                "index", Tool.integer("For select", 0, 0),
                                "item", Tool.property("string",
                                        "The item=<path> of a tree item, or a menu entry"),
                                "itemAction", Tool.enumProperty("For tree_item", "expand", "collapse", "select",
                                        "activate"),
                                "key", Tool.property("string", "For press_key"),
                                "doubleClick", Tool.bool("For click", false),
                                "button", Tool.enumProperty("For click", "left", "right"),
                                "width", Tool.integer("For resize", WINDOW_WIDTH, 400, 10_000),
                                "height", Tool.integer("For resize", WINDOW_HEIGHT, 300, 10_000),
                                "nodeId", Tool.property("string", "For open_node_dialog, e.g. root:2"),
                                "projectId", Tools.PROJECT),
                        false, true, UiTools::act),

                new Tool("knime_switch_ui",
                        "Switches to the classic UI, where the Explorer with its mount points, the "
                                + "Node Repository, and the Console live, or back to the modern one. May show a "
                                + "confirmation, which knime_ui shows. The modern UI may take a few seconds to "
                                + "show again.",
                        Tool.schema(List.of("ui"),
                                "ui", Tool.enumProperty("Which UI", "classic", "modern")),
                        false, true, arguments -> {
                            // Drop the page connection before switching.
                            Page.disconnect();
                            // Going to classic does nothing when WorkflowActions reports the
                            // modern UI inactive; otherwise the request is sent to the desktop
                            // gateway and the method returns right away.
                            if ("classic".equals(arguments.requiredString("ui"))) {
                                if (!WorkflowActions.modernUiActive()) {
                                    return "The classic UI is shown already.";
                                }
                                // A confirmation may appear; knime_ui shows it.
                                Gateway.desktop("switchToJavaUI", List.of(), false);
                                return "Requested the switch to the classic UI. If a confirmation appears, "
                                        + "knime_ui shows it.";
                            }
                            // Bring the first shell to the front before running the switch command.
                            SwtInspector.onUi(() -> {
                                // forceActive must run on the SWT UI thread, hence onUi; the
                                // lambda returns null because it has no result to give.
                                Display.getDefault().getShells()[0].forceActive();
                                return null;
                            });
                            // Going back to modern runs the switch command by its id and returns
                            // whatever executeCommand returns.
                            return EclipseInspector.executeCommand("org.knime.ui.java.command.switch");
                        }));
    }

    /**
     * A null window is passed on as is, and Ui then uses the frontmost window.
     */
    private static Object look(final Arguments arguments) throws Exception {
        final var window = arguments.string("window");
        return switch (arguments.requiredString("action")) {
            // maxChars defaults to READ_CHARS when absent, and the schema bounds it to 1 000 to
            // 500 000.
            case "read" -> Ui.read(window, arguments.integer("maxChars", READ_CHARS));
            case "windows" -> Ui.windows();
            case "wait_for" -> {
                final var text = arguments.requiredString("text");
                // A timeout is raised as an error rather than returned as false, so the client
                // sees a failed call that names the text.
                if (!Ui.waitFor(text, arguments.integer("timeoutMs", WAIT_MS), window)) {
                    throw new IllegalStateException("\"" + text + "\" did not appear");
                }
                yield "Found \"" + text + "\"";
            }
            // Returns a list of images; a uid narrows the picture to one Swing element.
            case "screenshot" -> Ui.screenshot(window, arguments.string("uid"));
            default -> throw new IllegalArgumentException("action must be read, windows, wait_for, or screenshot");
        };
    }

    private static Object act(final Arguments arguments) throws Exception {
        return switch (arguments.requiredString("action")) {
            // Each case reads only its own fields; requiredString marks the ones it cannot do
            // without, and optional ones arrive as null or as their defaults.
            case "click" -> Ui.click(arguments.requiredString("uid"), arguments.bool("doubleClick", false),
                    arguments.string("button"), arguments.string("item"));
            // A missing value fills the field with an empty string.
            case "fill" -> Ui.fill(arguments.requiredString("uid"),
                    arguments.string("value") == null ? "" : arguments.string("value"));
            // index defaults to 0, the first entry.
            case "select" -> Ui.select(arguments.requiredString("uid"), arguments.integer("index", 0));
            case "tree_item" -> Ui.treeItem(arguments.requiredString("uid"), arguments.requiredString("item"),
                    arguments.requiredString("itemAction"));
            case "menu" -> Ui.menu(arguments.requiredString("uid"), arguments.string("item"));
            case "press_key" -> Ui.pressKey(arguments.requiredString("key"));
            case "type" -> Ui.type(arguments.requiredString("value"));
            case "hover" -> Ui.hover(arguments.requiredString("uid"));
            // resize bypasses Ui and goes straight to SwtInspector, with defaults of 1400 by 900.
            case "resize" -> SwtInspector.resizeMainWindow(
                    arguments.integer("width", WINDOW_WIDTH), arguments.integer("height", WINDOW_HEIGHT));
            case "open_node_dialog" -> openNodeDialog(arguments);
            default -> throw new IllegalArgumentException("Unknown action");
        };
    }

    private static Object openNodeDialog(final Arguments arguments) throws Exception {
        final var nodeId = arguments.requiredString("nodeId");
        // Element 1 of what JavaInspector.manager returns for the project is taken as root; a null
        // projectId stands for the active project. It is passed with current-state and nodeId.
        final var root = (String) JavaInspector.manager(arguments.string("projectId"))[1];
        // The reply only confirms the request; the dialog itself is found afterwards with
        // knime_ui, e.g. through wait_for.
        Gateway.desktop("openNodeDialog", List.of(root, "current-state", nodeId), false);
        return "Requested the dialog of " + nodeId + ". Read it with knime_ui.";
    }
}
