package org.knime.workbench.explorer.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.ui.wrapper.NodeContainerWrapper;
import org.knime.workbench.editor2.editparts.NodeContainerEditPart;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.actions.OpenWorkflowAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Stand-in for the KNIME Explorer view: a tree over the mounted content providers (a mount point shows as
 * "MOUNTID (provider)"), with the labels and icons, the context menu and the drop handling of each provider.
 * Double-click opens a workflow in the workflow editor; items drag within the tree, local files and the
 * workflow editor's selected node (saved as a template) drop onto it.
 */
public class ExplorerView extends ViewPart {

    public static final String ID = "org.knime.workbench.explorer.view";

    private static final Set<ExplorerView> OPEN = new CopyOnWriteArraySet<>();

    private TreeViewer viewer;

    @Override
    public void createPartControl(final Composite parent) {
        viewer = new TreeViewer(parent, SWT.MULTI);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(final Object input) {
                return ExplorerMountTable.getMountedContent().values().toArray();
            }

            @Override
            public Object[] getChildren(final Object element) {
                return provider(element).getChildren(DragAndDropUtils.getFileStore(element));
            }

            @Override
            public Object getParent(final Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(final Object element) {
                return element instanceof AbstractContentProvider || provider(element).hasChildren(element);
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                return element instanceof AbstractContentProvider p ? p.getMountID() + " (" + p + ")"
                    : provider(element).getText(element);
            }

            @Override
            public Image getImage(final Object element) {
                return element instanceof AbstractContentProvider p ? p.getImage() : provider(element).getImage(element);
            }
        });
        final MenuManager menu = new MenuManager();
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(manager -> {
            final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection = getSelection();
            if (selection.size() == 1) {
                selection.keySet().iterator().next().addContextMenuActions(this, manager,
                    ExplorerMountTable.getMountedContent().keySet(), selection);
            }
        });
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        viewer.addDoubleClickListener(e -> open());
        final Transfer[] transfers = {LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance()};
        viewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY, new Transfer[]{LocalSelectionTransfer.getTransfer()},
            new DragSourceAdapter() {
                @Override
                public void dragStart(final DragSourceEvent event) {
                    final List<AbstractExplorerFileStore> stores = getSelectedStores();
                    event.doit = !stores.isEmpty() && stores.get(0).getContentProvider().dragStart(stores);
                    LocalSelectionTransfer.getTransfer().setSelection(viewer.getStructuredSelection());
                }

                @Override
                public void dragFinished(final DragSourceEvent event) {
                    LocalSelectionTransfer.getTransfer().setSelection(null);
                }
            });
        viewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT, transfers, new ViewerDropAdapter(viewer) {
            @Override
            public boolean validateDrop(final Object target, final int operation, final TransferData type) {
                final AbstractExplorerFileStore store = DragAndDropUtils.getFileStore(target);
                if (store == null) {
                    return false;
                }
                if (draggedNode() != null) {
                    return store.fetchInfo().isWorkflowGroup() && store.getContentProvider().canHostMetaNodeTemplates();
                }
                return store.getContentProvider().validateDrop(store, operation, type);
            }

            @Override
            public boolean performDrop(final Object data) {
                final AbstractExplorerFileStore store = DragAndDropUtils.getFileStore(getCurrentTarget());
                final NativeNodeContainer node = draggedNode();
                try {
                    if (node == null) {
                        return store.getContentProvider().performDrop(ExplorerView.this, data, store,
                            getCurrentOperation());
                    }
                    store.getContentProvider().saveMetaNodeTemplate(template(node), store.getChild(node.getName()));
                    return true;
                } catch (final Exception e) {
                    NodeLogger.getLogger(ExplorerView.class).error(e.getMessage(), e);
                    MessageDialog.openError(getSite().getShell(), "Drop failed", String.valueOf(e.getMessage()));
                    return false;
                }
            }
        });
        viewer.setInput(ExplorerMountTable.class);
        OPEN.add(this);
    }

    /** The node that the workflow editor is dragging, or null. */
    private static NativeNodeContainer draggedNode() {
        return LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection s
            && s.getFirstElement() instanceof NodeContainerEditPart part
            ? (NativeNodeContainer)((NodeContainerWrapper<?>)part.getNodeContainer()).unwrap() : null;
    }

    /** A new project that holds a copy of the node with its settings. */
    private static WorkflowManager template(final NativeNodeContainer node) throws Exception {
        final WorkflowManager template = WorkflowManager.ROOT.createAndAddProject(node.getName(), null);
        final NodeSettings settings = new NodeSettings("model");
        node.getParent().saveNodeSettings(node.getID(), settings);
        template.loadNodeSettings(template.createAndAddNode(node.getNode().getFactory()), settings);
        return template;
    }

    private static AbstractContentProvider provider(final Object element) {
        return element instanceof AbstractContentProvider p ? p
            : ExplorerMountTable.getMountedContent().get(((AbstractExplorerFileStore)element).getMountID());
    }

    private void open() {
        for (final AbstractExplorerFileStore store : getSelectedStores()) {
            if (store.fetchInfo().isWorkflow()) {
                try {
                    OpenWorkflowAction.openEditor(store);
                } catch (final Exception e) {
                    NodeLogger.getLogger(ExplorerView.class).error(e.getMessage(), e);
                    MessageDialog.openError(getSite().getShell(), "Open failed", String.valueOf(e.getMessage()));
                }
            }
        }
    }

    /** The selected items by the content provider that holds them; a mount point stands for its root. */
    public Map<AbstractContentProvider, List<AbstractExplorerFileStore>> getSelection() {
        final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection = new LinkedHashMap<>();
        for (final Object element : viewer.getStructuredSelection().toList()) {
            selection.computeIfAbsent(provider(element), p -> new ArrayList<>())
                .add(DragAndDropUtils.getFileStore(element));
        }
        return selection;
    }

    public List<AbstractExplorerFileStore> getSelectedStores() {
        return getSelection().values().stream().flatMap(List::stream).toList();
    }

    /** Shows a store's new content in the open views: a mount point's root is its provider's tree item. */
    static void refresh(final AbstractContentProvider provider, final AbstractExplorerFileStore store) {
        final Display display = Display.getCurrent();
        for (final ExplorerView view : OPEN) {
            final Runnable update = () -> {
                if (!view.viewer.getControl().isDisposed()) {
                    view.viewer.refresh("/".equals(store.getFullName()) ? provider : store);
                }
            };
            if (display != null) {
                update.run();
            } else {
                view.viewer.getControl().getDisplay().asyncExec(update);
            }
        }
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        OPEN.remove(this);
    }
}
