package org.knime.workbench.explorer.filesystem;

import java.io.OutputStream;

/** Stand-in for KNIME's RemoteUploadStream: content written to a server's item. */
public abstract class RemoteUploadStream extends OutputStream {
}
