/*
 * Supplies the explorer tree for a WebDAV-backed mount: children, labels, icons, context menu,
 * drop handling and copy, move and upload. The constructor builds one root WebDavFileStore at "/"
 * from the shared configuration and registers a listener that refreshes that root when the server
 * URL or credentials change; dispose removes the same listener. Browsing goes through getChildren,
 * which asks a WebDavFileStore for its child stores. Drops go validateDrop, then performDrop, then
 * copyOrMove. Sources from this mount become a MoveOrCopyJob, and local sources go through
 * performUploadAsync to an UploadJob. Both job kinds receive the configuration's WebDAV client.
 * Downloads and data files are not supported.
 */
package com.bratavan.knime.explorer;

import com.bratavan.knime.Configuration;
import com.bratavan.knime.explorer.actions.OpenPreferencesAction;
import com.bratavan.knime.explorer.jobs.MoveOrCopyJob;
import com.bratavan.knime.explorer.jobs.UploadJob;
import com.bratavan.knime.explorer.utils.Lazy;
import com.bratavan.knime.utils.Images;
import com.bratavan.knime.utils.BrataVanConnector;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPoint;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.TmpLocalExplorerFile;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.GlobalDeleteAction;
import org.knime.workbench.explorer.view.actions.GlobalRefreshAction;
import org.knime.workbench.explorer.view.actions.GlobalRenameAction;
import org.knime.workbench.explorer.view.actions.NewWorkflowGroupAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

@SuppressWarnings("restriction")
class WebDavContentProvider extends AbstractContentProvider {

    static final private NodeLogger LOGGER = NodeLogger.getLogger(WebDavContentProvider.class);
    /**
     * Resolved on the first call to get rather than at class load, so Activator.getDefault() is
     * only consulted when a public directory is first drawn.
     */
    private static final Lazy<Image> PUBLIC_DIRECTORY_IMAGE_LAZY =
            new Lazy<>(() -> ImageRepository.getImage(FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/globe-share.png"), null)));

    private final WebDavFileStoreConfig config;
    private final WebDavFileStore rootStore;
    private final IPropertyChangeListener configPropertyListener;
    /**
     * Handed to the root store at construction; this class never synchronises on it itself.
     */
    private final Object globalLock = new Object();

    /**
     * @param myCreator The creator for this instance.
     */
    WebDavContentProvider(AbstractContentProviderFactory myCreator, WorkbenchMountPoint mountPoint) {
        super(myCreator, mountPoint);
        LOGGER.debugWithFormat("new BrataVanContentProvider(%s,%s)", myCreator, mountPoint.getMountID());
        this.config = WebDavFileStoreConfigSource.getConfig();
        // The root store carries this provider's mount ID and the path "/"; every path given to
        // getFileStore(String) is resolved from it.
        this.rootStore = new WebDavFileStore(this.getMountID(), "/", this.config, null, null, globalLock);
        // Kept in a field because dispose must remove this exact listener object, and a second
        // evaluation of the method reference is not guaranteed to give an equal object.
        this.configPropertyListener = this::refresh;
        Configuration.addPropertyChangeListener(this.configPropertyListener);
    }

    private void refresh(PropertyChangeEvent event) {
        // Only these three keys trigger a refresh, and only while the root reports itself
        // refreshable; for example a change to "brataVanUrl" refreshes it, and any other key is
        // ignored.
        if (this.rootStore.isRefreshable() && (Arrays.asList("brataVanUrl", "personalBrataVanUsername", "personalBrataVanPassword").contains(event.getProperty()))) {
            LOGGER.debugWithFormat("Changed property %s -- refreshing the store", event.getProperty());
            this.rootStore.refresh();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren(final Object element) {
        // Lists all children through getChildren just to test for at least one, so each call costs
        // a full child listing; a listing that failed counts as no children.
        if (this.getChildren(element).length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        LOGGER.debug("dispose");
        Configuration.removePropertyChangeListener(this.configPropertyListener);
    }

    @Override
    public String toString() {
        // The mount's label is the connected user name, or a warning text when no user is
        // configured.
        return BrataVanConnector.getUserOptional().orElse("Missing credentials!");
    }

    public Image getImage() {
        return Images.BRATAVAN_IMAGE_16PX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(final Object element) {
        // The public-directory check comes first and calls fetchInfo on the store.
        if (element instanceof WebDavFileStore && ((WebDavFileStore) element).fetchInfo().isPublicDirectory()) {
            return PUBLIC_DIRECTORY_IMAGE_LAZY.get();
        }

        final Image image = super.getImage(element);
        // The fallback casts the element, so an element that is not a WebDavFileStore and has no
        // image from the superclass throws ClassCastException.
        return image != null ? image : getWorkspaceImage((WebDavFileStore) element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText(final Object element) {
        if (!(element instanceof WebDavFileStore)) {
            // Elements of other types, such as message entries, are labelled by their own
            // toString.
            return element.toString();
        }
        return ((WebDavFileStore)element).getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractExplorerFileStore getFileStore(final String fullPath) {
        return (AbstractExplorerFileStore) this.rootStore.getFileStore(new Path(fullPath));
    }

    public AbstractExplorerFileStore getFileStore(URI uri) {
        // Without a configured user every URI maps to the root store.
        if (!BrataVanConnector.getUserOptional().isPresent()) {
            return rootStore;
        }
        String path = uri.getPath();
        // Drops a leading "/" plus the user name, quoted so characters in the name are matched
        // literally; with user u1, "/u1/a/b" becomes "/a/b" before the extension is stripped,
        // while a path not starting that way is left as is.
        path = path.replaceAll("^/" + Pattern.quote(BrataVanConnector.getUserOptional().get()), "");
        path = WebDavFileStore.stripExtension(path);
        return getFileStore(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalExplorerFileStore fromLocalFile(final File file) {
        // No local file maps to a store of this provider, so null is returned.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addContextMenuActions(final ExplorerView view, final IMenuManager manager,
                                      final Set<String> visibleMountIDs, final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection) {
        // If the only selected element is a MessageFileStore, offer just the
        // action that opens the preferences.
        manager.removeAll();

        // The preferences-only menu applies only when the selection has exactly one provider entry
        // and this provider's list holds exactly one store.
        if ((selection != null) && (selection.entrySet().size() == 1)) {
            List<AbstractExplorerFileStore> selectedStores = selection.get(this);
            if ((selectedStores != null) && (selectedStores.size() == 1)) {
                if (selectedStores.get(0) instanceof MessageFileStore) {
                    manager.add(new OpenPreferencesAction(view));
                    return;
                }
            }
        }

        // Every other selection gets this fixed menu: new group, then delete and rename, then
        // refresh, with separators between the groups.
        manager.add(new NewWorkflowGroupAction(view));
        manager.add(new Separator());
        manager.add(new GlobalDeleteAction(view));
        manager.add(new GlobalRenameAction(view));
        manager.add(new Separator());
        manager.add(new GlobalRefreshAction(view));
        manager.add(new Separator());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateDrop(final AbstractExplorerFileStore target, final int operation,
                                final TransferData transferType) {

        // If the target is not a workflow group, the drop is not valid.
        if (!(target instanceof WebDavFileStore)) {
            return false;
        }
        WebDavFileStore fileStore = (WebDavFileStore) target;
        // fetchInfo is queried on every validation, so the target must report itself as a workflow
        // group.
        if (!fileStore.fetchInfo().isWorkflowGroup()) {
            return false;
        }

        final LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();

        final ISelection selection = transfer.getSelection();
        if ((selection == null) || !(selection instanceof IStructuredSelection)) {
            // With no structured local selection, for example raw file paths that performDrop
            // handles in its String[] branch, a workflow-group target is enough to accept the
            // drop.
            return true;
        }

        // Dropping is allowed only of the dragged elements are
        // either in the same mount point as the target (copy or move) or they are
        // local workflows, templates, files or workflow groups.
        for (Object obj : ((IStructuredSelection) selection).toList()) {
            AbstractExplorerFileStore source = DragAndDropUtils.getFileStore(obj);

            if (source == null) {
                LOGGER.debug("DragAndDropUtils.getFileStore returned null");
                // One dragged element that cannot be resolved rejects the whole drop.
                return false;
            }
            if (source.getMountID().equals(this.getMountID())) {
                // Stores from this same mount are accepted without checking their kind.
                continue; // move or copy operation
            } else {
                if (!(source instanceof LocalExplorerFileStore)) {
                    return false;
                }
                AbstractExplorerFileInfo fInfo = source.fetchInfo();
                if (!fInfo.isWorkflow() && !fInfo.isWorkflowTemplate() && !fInfo.isFile() && !fInfo.isWorkflowGroup()) {
                    return false;
                }
            }
        }
        // target is a workflow group and sources are copiable to the target.
        return true;
    }

    @Override
    public boolean performDrop(final ExplorerView view, final Object data,
                               final AbstractExplorerFileStore target, final int operation) {
        // DND.DROP_MOVE is a move, everything else a copy
        final LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
        final ISelection selection = transfer.getSelection();
        if (selection instanceof IStructuredSelection) {
            final List<AbstractExplorerFileStore> fileStores = DragAndDropUtils
                    .getExplorerFileStores((IStructuredSelection)selection);

            // A selection inside the workbench takes precedence over raw paths; operation DND.DROP_MOVE
            // means move.
            return this.copyOrMove(view, fileStores, target, DND.DROP_MOVE == operation);
        } else if (data instanceof String[]) {
            // Each dropped path is wrapped as a TmpLocalExplorerFile, a LocalExplorerFileStore,
            // which is the kind of source that copyOrMove uploads.
            final List<AbstractExplorerFileStore> fileStores = Arrays.stream((String[])data)
                    .map(path -> new TmpLocalExplorerFile(new File(path)))
                    .collect(Collectors.toList());
            return this.copyOrMove(view, fileStores, target, DND.DROP_MOVE == operation);
        }
        // Neither a structured selection nor a path array was dropped, so nothing is done.
        return false;
    }

    @Override
    public boolean dragStart(final List<AbstractExplorerFileStore> fileStores) {
        return true;
    }

    @Override
    public boolean canHostMetaNodeTemplates() {
        return true;
    }

    @Override
    protected File metaTemplateDropGetTempDir(final AbstractExplorerFileStore target)  {
        try {
            // For a target named "Flow" this creates a fresh temp directory with the prefix
            // "BrataVanTemplate_Flow" and then plans a subfolder "Flow" inside it.
            File wrapperDir = Files.createTempDirectory("BrataVanTemplate_" + target.getName()).toFile();
            File tempDir = new File(wrapperDir, target.getName());
            // Returns the inner folder when mkdirs created it, and otherwise the wrapper directory
            // itself.
            return tempDir.mkdirs() ? tempDir : wrapperDir;
        }
        catch (IOException e) {
            // IOException is rethrown unchecked because the overridden signature declares no
            // checked exception.
            throw new IllegalStateException(String.format("Error while uploading template %s", target.getName()), e);
        }
    }

    @Override
    protected void metaTemplateDropFinish(final AbstractExplorerFileStore targetFileStore, final File tmpDir) {
        LocalExplorerFileStore source = new TmpLocalExplorerFile(tmpDir, true);
        WebDavFileStore target = (WebDavFileStore) targetFileStore;
        // The true argument sits in the position that performUploadAsync fills with
        // excludeDataInWorkflows. The callback ignores the outcome and always refreshes the
        // target's parent on the UI thread through syncExec.
        new UploadJob(
                source, target, true,
                t -> Display.getDefault().syncExec(() -> target.getParent().refresh()),
                this.config.getSardine()
        ).schedule();
    }

    @Override
    public boolean canHostDataFiles() {
        return false;
    }

    @Override
    public boolean supportsSnapshots() {
        return false;
    }

    @Override
    public AbstractExplorerFileStore[] getChildren(final Object parentElement) {
        if (parentElement instanceof WebDavFileStore) {
            WebDavFileStore fStore = (WebDavFileStore)parentElement;
            try {
                // A CoreException from the listing is swallowed and shown as an empty folder.
                return fStore.childStores(EFS.NONE, null);
            } catch (CoreException e) {
                return NO_CHILD;
            }
        }
        return NO_CHILD;
    }

    @Override
    public AbstractExplorerFileStore[] getElements(final Object inputElement) {
        return null;
    }

    @Override
    public AbstractExplorerFileStore getParent(final Object element) {
        return null;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    /**
     * @param fileStores The files/folders to copy or move.
     * @param targetDir The target directory to copy/move the files to
     * @param performMove <b>true</b> to run a move operation, false to run a copy operation
     * @return <b>false</b> if scheduling an upload failed, <b>true</b> otherwise.
     */
    @Override
    public boolean copyOrMove(ExplorerView view,
                              final List<AbstractExplorerFileStore> fileStores,
                              final AbstractExplorerFileStore targetDir, final boolean performMove) {
        for (AbstractExplorerFileStore source : fileStores) {
            // The target is the child of targetDir named after the source; the cast requires that
            // child to be a WebDavFileStore.
            WebDavFileStore targetStore = (WebDavFileStore) targetDir.getChild(source.getName());
            if (source.getMountID().equals(this.getMountID())) {
                // Sources in this mount are moved or copied on the server by a job, and the source
                // must itself be a WebDavFileStore.
                new MoveOrCopyJob((WebDavFileStore) source, targetStore, performMove ? MoveOrCopyJob.Operation.MOVE : MoveOrCopyJob.Operation.COPY, this.config.getSardine()).schedule();
            } else {
                if (source instanceof LocalExplorerFileStore) {
                    try {
                        // Each local source is scheduled as its own upload with workflow data
                        // included. After each one finishes, targetDir is refreshed on the UI
                        // thread, and a move deletes the local source.
                        performUploadAsync((LocalExplorerFileStore) source, targetStore, performMove, false, t -> Display.getDefault().syncExec(targetDir::refresh));
                    } catch (CoreException e) {
                        LOGGER.error(e);
                        // A CoreException stops the loop and returns false; jobs already scheduled
                        // for earlier sources keep running.
                        return false;
                    }
                } else {
                    // Sources from any other mount that are not local stores end the loop with an
                    // exception.
                    throw new UnsupportedOperationException("copyOrMove is (currently) not supported");
                }
            }
        }
        // true means every job was scheduled, not that any of them has finished or succeeded.
        return true;
    }

    @Override
    public void performDownloadAsync(RemoteExplorerFileStore source, LocalExplorerFileStore target, boolean deleteSource, AfterRunCallback afterRunCallback) {
        throw new UnsupportedOperationException("performDownloadAsync is (currently) not supported");
    }

    @Override
    public void performUploadAsync(LocalExplorerFileStore source, RemoteExplorerFileStore target, boolean deleteSource, boolean excludeDataInWorkflows, AfterRunCallback callback) throws CoreException {
        // The job receives the configuration's WebDAV client; scheduling returns at once and the
        // callback runs after the upload. With deleteSource (a move) the local source is deleted once
        // its upload has succeeded, and its folder refreshed.
        new UploadJob(source, (WebDavFileStore) target, excludeDataInWorkflows, t -> {
            // A null throwable means the upload succeeded; only then is the source deleted for a
            // move, and its parent is refreshed.
            if (t == null && deleteSource) {
                try {
                    source.delete(EFS.NONE, null);
                    source.getParent().refresh();
                } catch (CoreException e) {
                    LOGGER.error(e);
                }
            }
            // The caller's callback is optional and, when given, runs after the deletion step with
            // the same throwable.
            if (callback != null) {
                callback.afterCompletion(t);
            }
        }, this.config.getSardine()).schedule();
    }
}
