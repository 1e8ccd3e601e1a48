/*
 * How the server is to run, read from the process properties: whether it runs (the enabled
 * property decides when set, otherwise the stored switch), the token given on the command line,
 * the port, whether it only reads, and the files it keeps under the user's home: the token file
 * and the folder of handshake files.
 */
package com.bratavan.knime.mcp;

import java.nio.file.Path;
import java.util.Properties;

/** The server's settings from system properties and the stored switch. */
record Settings(boolean enabled, String token, Integer port, boolean readOnly, Path tokenFile, Path instancesDir) {

    static final String PREFIX = "com.bratavan.knime.mcp.";

    /** The port tried first when none is given. */
    static final int DEFAULT_PORT = 7287;

    /** Whether -Dcom.bratavan.knime.mcp.enabled decides instead of the stored switch. */
    static boolean enabledByProperty(final Properties properties) {
        return !properties.getProperty(PREFIX + "enabled", "").isBlank();
    }

    /** Whether only tools that read are offered. */
    static boolean readOnly(final Properties properties) {
        return Boolean.parseBoolean(properties.getProperty(PREFIX + "readOnly", "").trim());
    }

    /** The settings, with the stored switch deciding when the enabled property is not set. */
    static Settings from(final Properties properties, final boolean storedEnabled) {
        final boolean enabled = enabledByProperty(properties)
                ? Boolean.parseBoolean(properties.getProperty(PREFIX + "enabled").trim())
                : storedEnabled;
        final String token = properties.getProperty(PREFIX + "token", "").trim();
        final String port = properties.getProperty(PREFIX + "port", "").trim();
        final Path home = Path.of(properties.getProperty("user.home"), ".bratavan", "mcp");
        return new Settings(enabled, token.isEmpty() ? null : token, port.isEmpty() ? null : Integer.valueOf(port),
                readOnly(properties), home.resolve("token"), home.resolve("instances"));
    }
}
