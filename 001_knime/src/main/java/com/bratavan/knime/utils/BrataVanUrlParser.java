package com.bratavan.knime.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class BrataVanUrlParser {

    /**
     * Parsed bratavan: URL, the host serving as action name.
     */
    public static final class BrataVanUrl {

        public final String actionName;

        public final Map<String,String> parameters;

        BrataVanUrl(final String actionName, final Map<String, String> parameters) {
            this.actionName = actionName;
            this.parameters = parameters;
        }

        public String getParameter(final String key) {
            return parameters.get(key);
        }

    }

    public static BrataVanUrl parseUrl(final String url) throws URISyntaxException  {

        Objects.requireNonNull(url, "url was <null>");

        final URI uri = new URI(url);

        if (!"bratavan".equals(uri.getScheme())) {
            throw new URISyntaxException(url, "Expected a bratavan: URL.");
        }

        // Null when the URL has no authority, e.g. "bratavan:install".
        final String actionName = uri.getHost();

        final Map<String,String> parameters = new HashMap<>();
        final String query = uri.getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                // Splits on every "=", so "a=b=c" keeps only "b"; duplicate keys keep the last
                // value. Key and value are decoded after the split, so an encoded "&" or "=" stays in them.
                final String[] keyValueSplit = param.split("=");
                parameters.put(decode(keyValueSplit[0]), keyValueSplit.length > 1 ? decode(keyValueSplit[1]) : null);
            }
        }

        return new BrataVanUrl(actionName, Collections.unmodifiableMap(parameters));

    }

    /** Decodes as {@link URI#getQuery()} does: "+" stays a plus. */
    private static String decode(final String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private BrataVanUrlParser() {}

}
