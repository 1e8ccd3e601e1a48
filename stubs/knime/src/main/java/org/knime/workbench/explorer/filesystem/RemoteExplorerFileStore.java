package org.knime.workbench.explorer.filesystem;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.core.node.workflow.contextv2.RestLocationInfo;

/** Stand-in for KNIME's RemoteExplorerFileStore: an item of a mount point on a server. */
public abstract class RemoteExplorerFileStore extends AbstractExplorerFileStore {

    protected RemoteExplorerFileStore(final String mountID, final String fullPath) {
        super(mountID, fullPath);
    }

    @Override
    public abstract RemoteExplorerFileInfo fetchInfo();

    public abstract String getRemoteHostID();

    public abstract RemoteDownloadStream openDownloadStream() throws CoreException;

    public abstract RemoteUploadStream openWorkflowUploadStream() throws CoreException;

    public abstract RemoteUploadStream openFileUploadStream() throws CoreException;

    public abstract String createSnapshot(String comment) throws CoreException;

    public abstract void replaceWithSnapshot(String snapshotName) throws CoreException;

    public abstract void saveJobAsWorkflow(RemoteExplorerFileStore destination) throws CoreException;

    public abstract void cancelExecution() throws CoreException;

    public abstract Optional<File> resolveToLocalFileConditional(IProgressMonitor monitor,
        ZonedDateTime ifModifiedSince) throws CoreException;

    public abstract Optional<? extends RestLocationInfo> locationInfo();

    public abstract IFileStore getNativeFilestore();
}
