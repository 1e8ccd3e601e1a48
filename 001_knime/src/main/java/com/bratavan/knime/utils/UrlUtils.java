/*
 * Percent-encodes strings with UTF-8 for use in URLs, either as a whole or one path segment at a
 * time.
 */
package com.bratavan.knime.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class UrlUtils {

    public static String urlEncode(final String name) {
        Objects.requireNonNull(name, "name was null");
        try {
            // URLEncoder form-encodes a space as '+', while a literal '+' is already %2B at this
            // point, so only spaces turn into %20: "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(name, "utf8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException("utf8 encoding not supported", e);
        }
    }

    public static String urlEncodePathComponents(final String path) {
        Objects.requireNonNull(path, "path was null");
        // Limit -1 keeps empty segments, so every slash stays where it was: "/x y/" gives
        // "/x%20y/".
        return Arrays.stream(path.split("/", -1)).map(UrlUtils::urlEncode).collect(Collectors.joining("/"));
    }

    private UrlUtils() {}

}
