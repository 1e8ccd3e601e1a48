/*
 * The arguments of one tool call, by name, with the conversions the tools need: text, required
 * text, whole numbers and booleans with a default, and objects and arrays that are empty when
 * absent.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The arguments a client passed to a tool. */
final class Arguments {

    private final Map<String, Object> values;

    Arguments(final Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    /** The argument as text; null when absent. */
    String string(final String name) {
        final Object value = values.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /** The argument as text; IllegalArgumentException when absent or blank. */
    String requiredString(final String name) {
        final String value = string(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing argument: " + name);
        }
        return value;
    }

    /** The argument as a whole number, from a number or its text; the default when absent. */
    int integer(final String name, final int defaultValue) {
        final Object value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a whole number, not " + value);
        }
    }

    /** The argument as a boolean, from a boolean or the text true or false; the default when absent. */
    boolean bool(final String name, final boolean defaultValue) {
        final Object value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        throw new IllegalArgumentException(name + " must be true or false, not " + value);
    }

    /** The argument as an object; empty when absent. */
    @SuppressWarnings("unchecked")
    Map<String, Object> map(final String name) {
        final Object value = values.get(name);
        if (value == null) {
            return Map.of();
        }
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException(name + " must be an object, not " + value);
    }

    /** The argument as an array; empty when absent. */
    List<Object> list(final String name) {
        final Object value = values.get(name);
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        throw new IllegalArgumentException(name + " must be an array, not " + value);
    }
}
