package org.knime.workbench.explorer.filesystem;

import java.io.File;

/** Stand-in for KNIME's AbstractExplorerFileStore: an item of a mount point of the KNIME Explorer. */
public abstract class AbstractExplorerFileStore {

    /** The item as a local file, for mount points on this computer. */
    public abstract File toLocalFile();
}
