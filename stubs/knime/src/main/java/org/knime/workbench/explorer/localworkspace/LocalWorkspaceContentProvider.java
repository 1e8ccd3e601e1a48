package org.knime.workbench.explorer.localworkspace;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPoint;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointSettings;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointState;
import org.knime.stub.Host;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.GlobalRefreshAction;

/**
 * Stand-in for KNIME's LocalWorkspaceContentProvider: the LOCAL mount point, the workspace's workflows, groups
 * and files; its items drag to other mount points, and it takes no drops.
 */
public final class LocalWorkspaceContentProvider extends AbstractContentProvider {

    public LocalWorkspaceContentProvider() {
        super(null, new WorkbenchMountPoint(
            new WorkbenchMountPointSettings("LOCAL", "LOCAL", "LOCAL", WorkbenchMountPointState.EMPTY_SETTINGS, true), null));
    }

    @Override
    public String toString() {
        return "Local Workspace";
    }

    @Override
    public String getText(final Object element) {
        return ((AbstractExplorerFileStore)element).getName();
    }

    @Override
    public Image getImage(final Object element) {
        return getWorkspaceImage((AbstractExplorerFileStore)element);
    }

    @Override
    public AbstractExplorerFileStore[] getChildren(final Object parent) {
        try {
            return ((AbstractExplorerFileStore)parent).childStores(0, null);
        } catch (final CoreException e) {
            return NO_CHILD;
        }
    }

    @Override
    public boolean hasChildren(final Object element) {
        return getChildren(element).length > 0;
    }

    @Override
    public Object[] getElements(final Object input) {
        return null;
    }

    @Override
    public Object getParent(final Object element) {
        return null;
    }

    @Override
    public AbstractExplorerFileStore getFileStore(final String fullPath) {
        return new LocalWorkspaceFileStore(fullPath.replaceAll("/+$", ""));
    }

    @Override
    public LocalExplorerFileStore fromLocalFile(final File file) {
        final String path = Host.workspace().relativize(file.toPath().toAbsolutePath()).toString();
        return new LocalWorkspaceFileStore("/" + path.replace(File.separatorChar, '/'));
    }

    @Override
    public void addContextMenuActions(final ExplorerView view, final IMenuManager manager,
        final Set<String> visibleMountIDs, final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection) {
        manager.add(new GlobalRefreshAction(view));
    }

    /**
     * This stub refuses every drop. KNIME's Local Workspace accepts items dragged into it in the
     * explorer.
     */
    @Override
    public boolean validateDrop(final AbstractExplorerFileStore target, final int operation,
        final TransferData transferType) {
        return false;
    }

    @Override
    public boolean performDrop(final ExplorerView view, final Object data, final AbstractExplorerFileStore target,
        final int operation) {
        return false;
    }

    @Override
    public boolean dragStart(final List<AbstractExplorerFileStore> fileStores) {
        return true;
    }

    /**
     * This stub reports that LOCAL cannot hold metanode or component templates. In KNIME,
     * templates can be shared to the Local Workspace.
     */
    @Override
    public boolean canHostMetaNodeTemplates() {
        return false;
    }

    @Override
    protected File metaTemplateDropGetTempDir(final AbstractExplorerFileStore target) {
        throw new UnsupportedOperationException("The stand-in's LOCAL mount point takes no templates");
    }

    @Override
    protected void metaTemplateDropFinish(final AbstractExplorerFileStore target, final File tmpDir) {
        throw new UnsupportedOperationException("The stand-in's LOCAL mount point takes no templates");
    }

    @Override
    public boolean canHostDataFiles() {
        return true;
    }

    @Override
    public boolean supportsSnapshots() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    /**
     * This stub neither copies nor moves anything and returns false. KNIME's Local Workspace
     * copies and moves items within the workspace.
     */
    @Override
    public boolean copyOrMove(final ExplorerView view, final List<AbstractExplorerFileStore> fileStores,
        final AbstractExplorerFileStore targetDir, final boolean performMove) {
        return false;
    }

    @Override
    public void performDownloadAsync(final RemoteExplorerFileStore source, final LocalExplorerFileStore target,
        final boolean deleteSource, final AfterRunCallback afterRunCallback) {
        throw new UnsupportedOperationException("The stand-in's LOCAL mount point takes no downloads");
    }

    @Override
    public void performUploadAsync(final LocalExplorerFileStore source, final RemoteExplorerFileStore target,
        final boolean deleteSource, final boolean excludeDataInWorkflows, final AfterRunCallback callback) {
        throw new UnsupportedOperationException("Uploads are the target mount point's");
    }
}
