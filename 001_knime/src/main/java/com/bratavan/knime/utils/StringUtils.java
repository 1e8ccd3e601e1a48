package com.bratavan.knime.utils;

public final class StringUtils {

    /**
     * Returns the value when it is neither null nor empty; otherwise throws IllegalArgumentException with
     * the message.
     */
    public static String requireNonEmpty(final String value, final String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    private StringUtils() {}

}
