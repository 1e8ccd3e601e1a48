package org.knime.workbench.explorer.filesystem;

import org.eclipse.core.runtime.IProgressMonitor;

import java.io.InputStream;
import java.net.URI;

/** Stand-in for KNIME's MessageFileStore: a tree entry that shows a message (an error) instead of an item. */
public final class MessageFileStore extends AbstractExplorerFileStore {

    private final String message;

    public MessageFileStore(final String mountID, final String message) {
        super(mountID, "/" + message);
        this.message = message;
    }

    @Override
    public String getName() {
        return message;
    }

    @Override
    public AbstractExplorerFileInfo fetchInfo() {
        return new LocalExplorerFileInfo(null);
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) {
        return EMPTY_STRING_ARRAY;
    }

    @Override
    public AbstractExplorerFileStore getChild(final String name) {
        return null;
    }

    @Override
    public AbstractExplorerFileStore getParent() {
        return null;
    }

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public URI toURI() {
        return null;
    }

    @Override
    public void refresh() {
        // a message has nothing to read again
    }

    @Override
    public String toString() {
        return message;
    }
}
