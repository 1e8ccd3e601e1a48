package org.knime.workbench.explorer.filesystem;

import java.io.InputStream;

/** Stand-in for KNIME's RemoteDownloadStream: the content of a server's item as it arrives. */
public abstract class RemoteDownloadStream extends InputStream {
}
