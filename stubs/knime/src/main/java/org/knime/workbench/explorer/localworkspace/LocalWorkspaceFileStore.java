package org.knime.workbench.explorer.localworkspace;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.stub.Host;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;

/** Stand-in for KNIME's LocalWorkspaceFileStore: an item of the LOCAL mount point, which is the workspace. */
public final class LocalWorkspaceFileStore extends LocalExplorerFileStore {

    LocalWorkspaceFileStore(final String fullPath) {
        super("LOCAL", fullPath.isEmpty() ? "/" : fullPath);
    }

    @Override
    public File toLocalFile(final int options, final IProgressMonitor monitor) {
        return Host.workspace().resolve(getFullName().substring(1)).toFile();
    }

    @Override
    public LocalWorkspaceFileStore getChild(final String name) {
        return new LocalWorkspaceFileStore(getFullName().replaceAll("/$", "") + "/" + name);
    }

    @Override
    public LocalWorkspaceFileStore getParent() {
        return "/".equals(getFullName()) ? null
            : new LocalWorkspaceFileStore(getFullName().substring(0, getFullName().lastIndexOf('/')));
    }
}
