/*
 * Simulates key presses and typing in the running UI by building key events inside the process.
 * press parses a spec such as "Ctrl+S" into SWT modifier bits and then either hands it to pressAwt
 * for the Swing focus owner on the Event Dispatch Thread, or to pressSwt for the focused control
 * of the target SWT shell on the UI thread. type takes the same two routes one character at a
 * time. A Swing focus owner, when there is one, takes precedence, except for Escape. SWT modifier
 * bits are the common format, and awtModifiers translates them for AWT.
 */
package com.bratavan.knime.mcp;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Keyboard input for the running user interface. A key goes to the focused Swing
 * component on the Event Dispatch Thread, or is delivered to the listeners of the
 * focused SWT control directly; nothing is sent through the operating system.
 */
final class KeyInput {
    private KeyInput() {
    }

    /**
     * Presses one key combination, e.g. {@code "Ctrl+S"}.
     */
    static String press(final String spec) throws Exception {
        // The lookahead splits only on a plus followed by another character, so a trailing plus is
        // the key itself: "Ctrl++" gives ["Ctrl", "+"] and "Shift+a" gives ["Shift", "a"]. A spec
        // without a plus is a single element with no modifiers.
        final String[] keys = spec.split("\\+(?=.)");
        final String name = keys[keys.length - 1];
        int mods = 0;
        for (int i = 0; i < keys.length - 1; i++) {
            mods |= modifier(keys[i]);
        }
        // Copied into a final variable so the lambdas below can capture it.
        final int modifiers = mods;
        // Escape always goes to the SWT side, where it closes the target shell.
        final Component awt = swingFocus();
        // Excluding Escape here sends it to pressSwt even while a Swing component has the focus.
        if (awt != null && !(name.equals("Escape") || name.equals("Esc"))) {
            return SwingInspector.onEdt(() -> pressAwt(awt, name, modifiers));
        }
        return SwtInspector.onUi(() -> pressSwt(name, modifiers));
    }

    /**
     * Types {@code value} character by character into the focused control.
     */
    static String type(final String value) throws Exception {
        final Component awt = swingFocus();
        if (awt != null) {
            return SwingInspector.onEdt(() -> {
                // Only KEY_TYPED events are posted, with no key code and no modifiers. Each goes
                // through invokeLater, so all are dispatched after this lambda returns and the
                // message is built before any of them runs.
                for (final char c : value.toCharArray()) {
                    post(awt, KeyEvent.KEY_TYPED, 0, 0, c);
                }
                return "typed " + value.length() + " characters into " + describe(awt);
            });
        }
        return SwtInspector.onUi(() -> {
            final Control focus = Display.getDefault().getFocusControl();
            if (focus == null) {
                throw new IllegalStateException("Nothing has the focus; click a field first");
            }
            // The whole string replaces the field's current selection in one call instead of
            // arriving as separate key events.
            if (focus instanceof Text text) {
                // A text field takes the whole string at once.
                text.insert(value);
                return "typed " + value.length() + " characters into " + focus.getClass().getSimpleName();
            }
            // Other controls get a KeyDown and KeyUp pair per character through send, with the
            // character doubling as the key code.
            for (final char c : value.toCharArray()) {
                send(focus, c, 0, 0);
            }
            return "typed " + value.length() + " characters";
        });
    }

    /**
     * Returns the current AWT focus owner, else the component remembered in
     * SwingInspector.lastFocus if it is still showing, else null, which routes input to SWT.
     */
    private static Component swingFocus() {
        final Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (owner != null) {
            return owner;
        }
        // Fall back to the last known focus owner while it is still showing.
        final Component last = SwingInspector.lastFocus.get();
        return last != null && last.isShowing() ? last : null;
    }

    private static String describe(final Component component) {
        return component.getClass().getSimpleName();
    }

    /**
     * Matching ignores case through Locale.ROOT, so "CTRL" and "ctrl" both work. The result is an
     * SWT bit even on the Swing route. An unknown name throws before any event is sent.
     */
    private static int modifier(final String key) {
        return switch (key.toLowerCase(Locale.ROOT)) {
        case "ctrl", "control" -> SWT.CTRL;
        case "shift" -> SWT.SHIFT;
        case "alt", "option" -> SWT.ALT;
        case "cmd", "command", "meta" -> SWT.COMMAND;
        default -> throw new IllegalArgumentException("Unknown modifier " + key);
        };
    }

    /**
     * Runs on the SWT UI thread and needs a target shell; with none it throws.
     */
    private static String pressSwt(final String name, final int mods) {
        final Display display = Display.getDefault();
        // Press the control that has the focus, in the shell that has it.
        final Shell shell = target(display);
        if (shell == null) {
            throw new IllegalStateException("No native window is open");
        }
        Control focus = display.getFocusControl();
        // If the focus lies outside the target shell, the shell is asked to take the focus and the
        // focus is read again. If that still fails, the shell itself receives the key.
        if (focus == null || focus.getShell() != shell) {
            shell.forceFocus();
            focus = display.getFocusControl();
        }
        if (focus == null || focus.getShell() != shell) {
            focus = shell;
        }
        switch (name) {
        case "Escape", "Esc" -> {
            // Escape closes the target shell.
            final String title = shell.getText();
            shell.close();
            return "closed " + title;
        }
        // When neither button applies, the case block ends without returning and the key goes on
        // to send below, as for any other name.
        case "Enter", "Return" -> {
            // Enter clicks a focused push button or the shell's enabled default button;
            // otherwise the key is sent to the focused control.
            // The label is read first: the button's listeners may dispose of it, as OK does.
            if (focus instanceof Button button && (button.getStyle() & SWT.PUSH) != 0) {
                final String label = button.getText().replace("&", "");
                button.notifyListeners(SWT.Selection, new Event());
                return "pressed " + label;
            }
            final Button def = shell.getDefaultButton();
            if (def != null && def.isEnabled()) {
                final String label = def.getText().replace("&", "");
                def.notifyListeners(SWT.Selection, new Event());
                return "pressed the default button " + label;
            }
        }
        case "Tab" -> {
            // Shift selects backward traversal and other modifiers are ignored; no key event is
            // sent for Tab.
            focus.traverse((mods & SWT.SHIFT) != 0 ? SWT.TRAVERSE_TAB_PREVIOUS : SWT.TRAVERSE_TAB_NEXT);
            return "moved the focus";
        }
        default -> {
        }
        }
        // Example: "ArrowDown" gives character 0 and key code SWT.ARROW_DOWN, while "a" gives
        // character 'a' and key code 0, which send replaces with 'a'.
        send(focus, character(name), keyCode(name), mods);
        return "sent " + name + " to " + focus.getClass().getSimpleName();
    }

    /**
     * Both events go straight to the control's own listeners through notifyListeners, so only
     * listeners registered on that control see them.
     */
    private static void send(final Control focus, final char character, final int keyCode, final int mods) {
        for (final int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
            final Event e = new Event();
            e.type = type;
            e.widget = focus;
            e.character = character;
            // A zero key code is replaced by the character, matching SWT's use of the character
            // value as the key code for printable keys.
            e.keyCode = keyCode != 0 ? keyCode : character;
            e.stateMask = mods;
            focus.notifyListeners(type, e);
        }
    }

    /**
     * Returns the active shell, else the last visible shell with any modal style in getShells
     * order, else null, which makes pressSwt throw.
     */
    private static Shell target(final Display display) {
        if (display.getActiveShell() != null) {
            return display.getActiveShell();
        }
        // Without an active shell, take the last visible modal one.
        Shell found = null;
        for (final Shell shell : display.getShells()) {
            if (shell.isVisible()
                    && (shell.getStyle() & (SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL)) != 0) {
                found = shell;
            }
        }
        return found;
    }

    private static char character(final String name) {
        // A multi-character name gives its key code where that is a character itself (Enter gives
        // SWT.CR, as a real key does); other named keys give character 0, so they are identified
        // only by their key code.
        final int code = keyCode(name);
        return name.length() == 1 ? name.charAt(0) : (code & SWT.KEYCODE_BIT) == 0 ? (char) code : 0;
    }

    /**
     * Any name not listed gives 0, and send then uses the character as the key code.
     */
    private static int keyCode(final String name) {
        return switch (name) {
        case "Enter", "Return" -> SWT.CR;
        case "Backspace" -> SWT.BS;
        case "Delete" -> SWT.DEL;
        case "Space" -> SWT.SPACE;
        case "ArrowUp" -> SWT.ARROW_UP;
        case "ArrowDown" -> SWT.ARROW_DOWN;
        case "ArrowLeft" -> SWT.ARROW_LEFT;
        case "ArrowRight" -> SWT.ARROW_RIGHT;
        case "Home" -> SWT.HOME;
        case "End" -> SWT.END;
        case "PageUp" -> SWT.PAGE_UP;
        case "PageDown" -> SWT.PAGE_DOWN;
        default -> 0;
        };
    }

    /**
     * Posts KEY_PRESSED, an optional KEY_TYPED and KEY_RELEASED in that order, all with the same
     * modifiers. For "Ctrl+s" the modifiers are CTRL_DOWN_MASK, so no typed event is made;
     * "Shift+a" does get a typed 'a'.
     */
    private static String pressAwt(final Component target, final String name, final int mods) {
        final int code = awtCode(name);
        final char character =
                name.length() == 1 ? name.charAt(0) : name.equals("Space") ? ' ' : KeyEvent.CHAR_UNDEFINED;
        final int modifiers = awtModifiers(mods);
        post(target, KeyEvent.KEY_PRESSED, modifiers, code, character);
        if (character != KeyEvent.CHAR_UNDEFINED && (modifiers & ~KeyEvent.SHIFT_DOWN_MASK) == 0) {
            // An unmodified or shifted character also produces a typed event, as a
            // real key does.
            post(target, KeyEvent.KEY_TYPED, modifiers, 0, character);
        }
        post(target, KeyEvent.KEY_RELEASED, modifiers, code, character);
        return "sent " + name + " to " + describe(target);
    }

    /**
     * Each event is queued with invokeLater, so the events from one call keep their order and run
     * after the current EDT task. The timestamp is taken when the queued task runs.
     */
    private static void post(final Component target, final int id, final int modifiers, final int code,
            final char character) {
        EventQueue.invokeLater(() -> target.dispatchEvent(
                new KeyEvent(target, id, System.currentTimeMillis(), modifiers, code, character)));
    }

    /**
     * Maps each SWT bit to the AWT extended mask, with COMMAND becoming META_DOWN_MASK; for
     * example SWT.CTRL|SWT.SHIFT gives CTRL_DOWN_MASK|SHIFT_DOWN_MASK.
     */
    private static int awtModifiers(final int swt) {
        int result = 0;
        if ((swt & SWT.SHIFT) != 0) {
            result |= InputEvent.SHIFT_DOWN_MASK;
        }
        if ((swt & SWT.CTRL) != 0) {
            result |= InputEvent.CTRL_DOWN_MASK;
        }
        if ((swt & SWT.ALT) != 0) {
            result |= InputEvent.ALT_DOWN_MASK;
        }
        if ((swt & SWT.COMMAND) != 0) {
            result |= InputEvent.META_DOWN_MASK;
        }
        return result;
    }

    /**
     * A single character is resolved through getExtendedKeyCodeForChar, and any other unlisted
     * name gives VK_UNDEFINED.
     */
    private static int awtCode(final String name) {
        return switch (name) {
        case "Enter", "Return" -> KeyEvent.VK_ENTER;
        case "Escape", "Esc" -> KeyEvent.VK_ESCAPE;
        case "Tab" -> KeyEvent.VK_TAB;
        case "Backspace" -> KeyEvent.VK_BACK_SPACE;
        case "Delete" -> KeyEvent.VK_DELETE;
        case "Space" -> KeyEvent.VK_SPACE;
        case "ArrowUp" -> KeyEvent.VK_UP;
        case "ArrowDown" -> KeyEvent.VK_DOWN;
        case "ArrowLeft" -> KeyEvent.VK_LEFT;
        case "ArrowRight" -> KeyEvent.VK_RIGHT;
        case "Home" -> KeyEvent.VK_HOME;
        case "End" -> KeyEvent.VK_END;
        case "PageUp" -> KeyEvent.VK_PAGE_UP;
        case "PageDown" -> KeyEvent.VK_PAGE_DOWN;
        default -> name.length() == 1 ? KeyEvent.getExtendedKeyCodeForChar(name.charAt(0)) : KeyEvent.VK_UNDEFINED;
        };
    }
}
