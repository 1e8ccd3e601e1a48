/*
 * Turns PNG files from the plug-in bundle into MCP icon entries, each a map with a base64 data
 * URI, the image/png type and a one-element sizes list. load looks up a fixed pair of paths, reads
 * each file whole and passes the bytes to icon. A missing or unreadable file just leaves a shorter
 * list, which may be empty.
 */
package com.bratavan.knime.mcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Loads the server's icon so an MCP client can show it next to the connector. The
 * icon is embedded as a data URI.
 */
final class Icons {
    private Icons() {
    }

    static Map<String, Object> icon(final byte[] png, final String sizes) {
        final Map<String, Object> icon = new LinkedHashMap<>();
        // The standard encoder gives one unbroken base64 string with padding, so the URI has no
        // line breaks.
        icon.put("src", "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        icon.put("mimeType", "image/png");
        icon.put("sizes", List.of(sizes));
        return icon;
    }

    static List<Map<String, Object>> load(final Bundle bundle) {
        final List<Map<String, Object>> icons = new ArrayList<>();
        // A normal and a double-resolution version of the same icon.
        for (final String[] entry : new String[][] { { "icons/mcp.png", "24x24" }, { "icons/mcp@2x.png", "48x48" } }) {
            final URL url = bundle.getEntry(entry[0]);
            // getEntry returns null when the bundle has no such path.
            if (url == null) {
                continue;
            }
            try (InputStream stream = url.openStream()) {
                icons.add(icon(stream.readAllBytes(), entry[1]));
            } catch (final IOException skipped) {
                // An unreadable icon is skipped.
            }
        }
        return icons;
    }
}
