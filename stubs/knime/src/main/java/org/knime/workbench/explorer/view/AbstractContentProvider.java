package org.knime.workbench.explorer.view;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPoint;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * Stand-in for KNIME's AbstractContentProvider: the content of one mount point of the KNIME Explorer, its labels
 * and icons, its context menu, its drop target and its transfers.
 */
public abstract class AbstractContentProvider extends LabelProvider implements ITreeContentProvider {

    protected static final AbstractExplorerFileStore[] NO_CHILD = new AbstractExplorerFileStore[0];

    private final String mountID;

    /** Told when a transfer has run, with its error or null. */
    public interface AfterRunCallback {
        void afterCompletion(Throwable throwable);
    }

    protected AbstractContentProvider(final AbstractContentProviderFactory myCreator,
        final WorkbenchMountPoint mountPoint) {
        this.mountID = mountPoint.getMountID();
    }

    public String getMountID() {
        return mountID;
    }

    /** Shows the store's new content in the open explorer views. */
    public void refresh(final AbstractExplorerFileStore store) {
        ExplorerView.refresh(this, store);
    }

    @Override
    public Image getImage(final Object element) {
        return element instanceof MessageFileStore ? icon("message") : null;
    }

    /** The icon of the mount point. */
    public Image getImage() {
        return icon("folder");
    }

    /** The icon of an item by its kind. */
    public static Image getWorkspaceImage(final AbstractExplorerFileStore store) {
        final AbstractExplorerFileInfo info = store.fetchInfo();
        return icon(info.isWorkflow() ? "workflow" : info.isWorkflowTemplate() ? "template"
            : info.isWorkflowGroup() ? "folder" : "file");
    }

    private static Image icon(final String name) {
        return ImageRepository.getImage(AbstractContentProvider.class.getResource("/icons/" + name + ".png"));
    }

    public abstract AbstractExplorerFileStore getFileStore(String fullPath);

    /** The store behind a knime:// URI of this mount point. */
    public AbstractExplorerFileStore getFileStore(final URI uri) {
        return getFileStore(uri.getPath());
    }

    public abstract LocalExplorerFileStore fromLocalFile(File file);

    public abstract void addContextMenuActions(ExplorerView view, IMenuManager manager, Set<String> visibleMountIDs,
        Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection);

    public abstract boolean validateDrop(AbstractExplorerFileStore target, int operation, TransferData transferType);

    public abstract boolean performDrop(ExplorerView view, Object data, AbstractExplorerFileStore target,
        int operation);

    public abstract boolean dragStart(List<AbstractExplorerFileStore> fileStores);

    public abstract boolean canHostMetaNodeTemplates();

    /** A local folder to write a template into before it goes to its target. */
    protected abstract File metaTemplateDropGetTempDir(AbstractExplorerFileStore target);

    /** Takes the template written into the folder to its target. */
    protected abstract void metaTemplateDropFinish(AbstractExplorerFileStore target, File tmpDir);

    /** Saves a workflow as a template (a component or metanode) under the target's name. */
    public final void saveMetaNodeTemplate(final WorkflowManager template, final AbstractExplorerFileStore target)
        throws IOException {
        final File dir = metaTemplateDropGetTempDir(target);
        template.save(dir, new ExecutionMonitor(), true);
        Files.writeString(dir.toPath().resolve("template.knime"), template.getName());
        metaTemplateDropFinish(target, dir);
    }

    public abstract boolean canHostDataFiles();

    public abstract boolean supportsSnapshots();

    public abstract boolean isRemote();

    public abstract boolean isWritable();

    public abstract boolean copyOrMove(ExplorerView view, List<AbstractExplorerFileStore> fileStores,
        AbstractExplorerFileStore targetDir, boolean performMove);

    public abstract void performDownloadAsync(RemoteExplorerFileStore source, LocalExplorerFileStore target,
        boolean deleteSource, AfterRunCallback afterRunCallback);

    public abstract void performUploadAsync(LocalExplorerFileStore source, RemoteExplorerFileStore target,
        boolean deleteSource, boolean excludeDataInWorkflows, AfterRunCallback callback) throws CoreException;
}
