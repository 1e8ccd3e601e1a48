/*
 * Turns a key spec into a Key record: its modifier bits plus an ordered event map with key, code,
 * windowsVirtualKeyCode and, for keys that print, text. The spec is split on plus signs. Every
 * part before the last must be an exact modifier name, and the last part is looked up in NAMED
 * first and otherwise must be one character. An invalid spec throws IllegalArgumentException
 * before any event map is returned. The static block fills NAMED once, and parse only reads it
 * afterwards.
 */
package com.bratavan.knime.mcp;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses key specifications such as {@code "Control+A"}: a single character or one of
 * the named keys, optionally preceded by the modifiers Alt, Control, Meta and Shift.
 */
final class Keys {
    /** A resolved key: its key event parameters and its modifier bits. */
    record Key(Map<String, Object> event, int modifiers) {
    }

    private Keys() {
    }

    /**
     * Insertion order is kept, so the error message for an unknown key lists the names in a fixed
     * order.
     */
    private static final Map<String, Object[]> NAMED = new LinkedHashMap<>();

    /** key name, code, windowsVirtualKeyCode, text (inserted for printing keys). */
    private static void named(final String key, final String code, final int vk, final String text) {
        // parse reads positions 0 to 3 of this array back by index, so the order must stay key,
        // code, code number, text.
        NAMED.put(key, new Object[] { key, code, vk, text });
    }

    static {
        named("Enter", "Enter", 13, "\r");
        named("Escape", "Escape", 27, null);
        named("Tab", "Tab", 9, null);
        named("Backspace", "Backspace", 8, null);
        named("Delete", "Delete", 46, null);
        // Added directly because its key value is a single space rather than its name.
        NAMED.put("Space", new Object[] { " ", "Space", 32, " " });
        named("ArrowUp", "ArrowUp", 38, null);
        named("ArrowDown", "ArrowDown", 40, null);
        named("ArrowLeft", "ArrowLeft", 37, null);
        named("ArrowRight", "ArrowRight", 39, null);
        named("Home", "Home", 36, null);
        named("End", "End", 35, null);
        named("PageUp", "PageUp", 33, null);
        named("PageDown", "PageDown", 34, null);
    }

    /**
     * Lookup is case sensitive, so "Ctrl" or "control" is rejected. Bits combine by OR, for
     * example Control+Shift gives 2|8 = 10.
     */
    private static final Map<String, Integer> MODIFIERS = Map.of(
            "Alt", 1, "Control", 2, "Meta", 4, "Shift", 8);

    static Key parse(final String spec) {
        // The -1 limit keeps trailing empty strings, so "Control+" ends in an empty name and is
        // rejected; a bare "+" splits into two empty parts and is rejected too.
        final String[] parts = spec.split("\\+", -1);
        final String name = parts[parts.length - 1];
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Invalid key \"" + spec + "\"");
        }
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            final Integer bit = MODIFIERS.get(parts[i]);
            if (bit == null) {
                throw new IllegalArgumentException(
                        "Unknown modifier \"" + parts[i] + "\" in \"" + spec + "\"");
            }
            modifiers |= bit;
        }

        final Map<String, Object> event = new LinkedHashMap<>();
        final Object[] named = NAMED.get(name);
        if (named != null) {
            event.put("key", named[0]);
            event.put("code", named[1]);
            event.put("windowsVirtualKeyCode", named[2]);
            if (named[3] != null) {
                event.put("text", named[3]);
            }
        } else if (name.length() == 1) {
            final char c = name.charAt(0);
            final String upper = name.toUpperCase(Locale.ROOT);
            // Letters are tested after uppercasing, so "a" and "A" both give code "KeyA" and code
            // number 65. A digit gives "Digit" plus itself, "5" giving "Digit5" and 53. Any other
            // character uses itself as code and its uppercased value as the number, "," giving 44.
            final boolean letter = upper.charAt(0) >= 'A' && upper.charAt(0) <= 'Z';
            final boolean digit = c >= '0' && c <= '9';
            event.put("key", name);
            event.put("code", letter ? "Key" + upper : digit ? "Digit" + name : name);
            event.put("windowsVirtualKeyCode", (int) upper.charAt(0));
            // With Control, Meta or Alt the character is a shortcut, not text to be typed.
            if ((modifiers & (MODIFIERS.get("Control") | MODIFIERS.get("Meta")
                    | MODIFIERS.get("Alt"))) == 0) {
                // Shift is not in the mask above, so "Shift+a" still carries text "a".
                event.put("text", name);
            }
        } else {
            throw new IllegalArgumentException("Unknown key \"" + name + "\". "
                    + "Use a single character or one of: " + String.join(", ", NAMED.keySet()));
        }
        return new Key(event, modifiers);
    }
}
