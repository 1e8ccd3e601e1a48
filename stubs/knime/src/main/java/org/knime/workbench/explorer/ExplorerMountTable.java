package org.knime.workbench.explorer;

import java.io.File;
import java.net.URI;

import org.knime.stub.Host;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/** Stand-in for KNIME's ExplorerMountTable: the LOCAL mount point, which is the workspace. */
public final class ExplorerMountTable {

    private ExplorerMountTable() {}

    public static ExplorerFileSystem getFileSystem() {
        return new ExplorerFileSystem();
    }

    /** Hands out the stores behind knime:// URIs. */
    public static final class ExplorerFileSystem {

        public AbstractExplorerFileStore getStore(final URI uri) {
            if (!"LOCAL".equals(uri.getHost())) {
                throw new IllegalArgumentException("No mount point " + uri.getHost());
            }
            final File file = Host.workspace().resolve(uri.getPath().replaceFirst("^/", "")).toFile();
            return new AbstractExplorerFileStore() {
                @Override
                public File toLocalFile() {
                    return file;
                }
            };
        }
    }
}
