package org.knime.core.internal;

import java.io.File;

/** Stand-in for KNIME's ReferencedFile: a file that a node or workflow lives in. */
public final class ReferencedFile {

    private final File file;

    public ReferencedFile(final File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
