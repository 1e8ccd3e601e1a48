/*
 * Builds, writes and deletes a per-process JSON file that tells others where a running instance
 * listens, its token, its workspace, its version and whether it has a UI. The file is named after
 * the process id inside the given directory, so write and delete find the same file from the pid
 * alone.
 */
package com.bratavan.knime.mcp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The handshake file of a running instance, one per process id: where it listens, its token, and
 * what it runs in.
 */
final class Handshake {

    private Handshake() {}

    static Map<String, Object> contents(
            final long pid, final int port, final String token, final String workspace,
            final String knimeVersion, final boolean ui) {
        final var contents = new LinkedHashMap<String, Object>();
        // The address is always the loopback interface on the given port, with the path /mcp.
        contents.put("url", "http://127.0.0.1:" + port + "/mcp");
        contents.put("token", token);
        contents.put("pid", pid);
        contents.put("workspace", workspace);
        contents.put("knimeVersion", knimeVersion);
        contents.put("ui", ui);
        // This records when the contents were built, as an ISO-8601 UTC instant, not when the file
        // is written.
        contents.put("startedAt", Instant.now().toString());
        return contents;
    }

    static Path file(final Path instancesDir, final long pid) {
        return instancesDir.resolve(pid + ".json");
    }

    static Path write(final Path instancesDir, final long pid, final Map<String, Object> contents)
            throws IOException {
        final Path file = file(instancesDir, pid);
        SecureFile.write(file, Json.write(contents));
        return file;
    }

    static void delete(final Path instancesDir, final long pid) {
        try {
            // A missing file is not an error, and any other I/O error is ignored.
            Files.deleteIfExists(file(instancesDir, pid));
        } catch (final IOException ignored) {
            // Deleting is best effort.
        }
    }
}
