package org.knime.workbench.explorer.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * Stand-in for KNIME's AbstractExplorerFileStore: an item of a mount point of the KNIME Explorer, known by its
 * mount ID and its full path in the mount point ("/" is the mount point's root, "/a/b" an item).
 */
public abstract class AbstractExplorerFileStore extends FileStore {

    private final String mountID;

    private final String fullPath;

    protected AbstractExplorerFileStore(final String mountID, final String fullPath) {
        this.mountID = mountID;
        // one slash between segments, none at the end but the root's
        final String path = fullPath.replaceAll("/+", "/");
        this.fullPath = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public final String getMountID() {
        return mountID;
    }

    public final String getFullName() {
        return fullPath;
    }

    @Override
    public String getName() {
        final String name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
        return name.isEmpty() ? mountID : name;
    }

    /** The content provider of the mount point that holds this item. */
    public AbstractContentProvider getContentProvider() {
        return ExplorerMountTable.getMountedContent().get(mountID);
    }

    /** An item of this mount point that shows a message in the tree instead of content. */
    public MessageFileStore getMessageFileStore(final String message) {
        return new MessageFileStore(mountID, message);
    }

    @Override
    public abstract AbstractExplorerFileInfo fetchInfo();

    @Override
    public AbstractExplorerFileInfo fetchInfo(final int options, final IProgressMonitor monitor) {
        return fetchInfo();
    }

    @Override
    public abstract AbstractExplorerFileStore getChild(String name);

    @Override
    public abstract AbstractExplorerFileStore getParent();

    @Override
    public AbstractExplorerFileStore[] childStores(final int options, final IProgressMonitor monitor)
        throws CoreException {
        return Arrays.stream(childNames(options, monitor)).map(this::getChild).toArray(AbstractExplorerFileStore[]::new);
    }

    /** Reads the item again and updates the views that show it. */
    public abstract void refresh();

    /** The item as a local file, for mount points on this computer; null for others. */
    public File toLocalFile() throws CoreException {
        return toLocalFile(EFS.NONE, null);
    }

    /** The item as a local file: remote items are first downloaded. */
    public File resolveToLocalFile() throws CoreException {
        return toLocalFile();
    }

    /** The same item: the same kind of store, mount ID and full path. */
    @Override
    public boolean equals(final Object obj) {
        return obj != null && obj.getClass() == getClass() && ((AbstractExplorerFileStore)obj).mountID.equals(mountID)
            && ((AbstractExplorerFileStore)obj).fullPath.equals(fullPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mountID, fullPath);
    }

    @Override
    public String toString() {
        return mountID + ":" + fullPath;
    }
}
