/*
 * Writes a small secret file (a token, a handshake) so that only the owner can read it: the file
 * is created with owner-only permissions where the file system has them, and its parent folders
 * are made as needed.
 */
package com.bratavan.knime.mcp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/** Files only their owner may read. */
final class SecureFile {

    private SecureFile() {}

    static void write(final Path file, final String content) throws IOException {
        Files.createDirectories(file.getParent());
        final boolean posix = file.getFileSystem().supportedFileAttributeViews().contains("posix");
        Files.deleteIfExists(file);
        if (posix) {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
