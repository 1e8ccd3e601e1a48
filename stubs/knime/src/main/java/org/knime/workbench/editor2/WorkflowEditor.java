/*
 * Unlike KNIME's workflow editor, which is a GEF graphical editor opened in the editor area, this
 * stub is a view part that lists the workflow's nodes in a table and is opened through showView,
 * using the project's ID as the secondary ID so that each project gets one tab. A static field
 * hands the workflow to the view's constructor. Another static field tracks the tab that was
 * brought to the front last, and getWorkflow reads that tab's workflow.
 */
package org.knime.workbench.editor2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.ConnectionContainer;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.ui.wrapper.NodeContainerWrapper;
import org.knime.workbench.editor2.editparts.NodeContainerEditPart;
import org.knime.core.webui.node.port.PortViewManager;
import org.knime.node.DefaultNodeFactory;
import org.knime.stub.Parameters;
import org.knime.stub.ParametersDialog;
import org.knime.stub.SwingDialog;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Stand-in for KNIME's workflow editor, one tab per open workflow: its nodes in a table, the nodes of the node
 * repository to add, connections typed as "node:port node:port", execute, remove, and the first output of
 * the selected node (a data table as text, a port view as its page in a browser). Opening a node (double click)
 * shows its dialog (a classic node's in a Swing window); selecting one tells the page. Closing it closes its project.
 * A link dropped on the nodes is imported (URIDropTarget).
 */
public class WorkflowEditor extends ViewPart implements IEditorPart {

    public static final String ID = "org.knime.workbench.editor.WorkflowEditor";

    /** The workflow that the next editor shows (open sets it); a new one when none is set. */
    private static WorkflowManager next;

    /** The editor whose tab was brought to the front last. */
    private static WorkflowEditor front;

    private final WorkflowManager workflow =
        next != null ? next : WorkflowManager.ROOT.createAndAddProject("Workflow", new WorkflowCreationHelper());

    /** What the table shows, to refresh it only when the workflow changed. */
    private String shown = "";

    private Table nodes;

    private Text output;

    /** The selected node's port view, shown in place of the text. */
    private Browser page;

    /** The workflow of the editor in front. */
    public static synchronized WorkflowManager getWorkflow() {
        return front.workflow;
    }

    /** Shows a project in its own editor tab, on the UI thread: a new one, or the one that already shows it. */
    public static synchronized void open(final WorkflowManager project) throws PartInitException {
        next = project;
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ID,
                project.getID().toString(), IWorkbenchPage.VIEW_ACTIVATE);
        } finally {
            next = null;
        }
    }

    @Override
    public void createPartControl(final Composite parent) {
        front = this;
        // the tab brought to the front shows its body
        parent.addListener(SWT.Show, e -> front = this);
        parent.setLayout(new GridLayout(1, false));
        final Composite bar = new Composite(parent, SWT.NONE);
        bar.setLayout(new RowLayout());
        final Combo repository = new Combo(bar, SWT.READ_ONLY);
        final List<IConfigurationElement> elements = new ArrayList<>();
        for (final IConfigurationElement element : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.knime.workbench.repository.nodes")) {
            elements.add(element);
            final String factory = element.getAttribute("factory-class");
            repository.add(factory.substring(factory.lastIndexOf('.') + 1).replace("NodeFactory", ""));
        }
        button(bar, "Add", () -> {
            if (repository.getSelectionIndex() >= 0) {
                workflow.createAndAddNode(
                    (NodeFactory<?>)elements.get(repository.getSelectionIndex()).createExecutableExtension("factory-class"));
            }
        });
        final Text connection = new Text(bar, SWT.BORDER);
        connection.setMessage("1:1 2:1");
        button(bar, "Connect", () -> {
            final String[] ends = connection.getText().trim().split("\\s+");
            final String[] from = ends[0].split(":");
            final String[] to = ends[1].split(":");
            workflow.addConnection(id(from[0]), Integer.parseInt(from[1]), id(to[0]), Integer.parseInt(to[1]));
        });
        button(bar, "Configure", this::open);
        button(bar, "Execute", () -> workflow.executeUpToHere(selected().getID()));
        button(bar, "Remove", () -> workflow.removeNode(selected().getID()));

        nodes = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        nodes.setHeaderVisible(true);
        nodes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (final String title : new String[]{"ID", "Node", "State", "Message", "Inputs from"}) {
            new TableColumn(nodes, SWT.NONE).setText(title);
        }
        nodes.addListener(SWT.Selection, e -> select());
        nodes.addListener(SWT.DefaultSelection, e -> open());
        URIDropTarget.attach(nodes);
        // the selected node drags out as the editor's selection (the KNIME Explorer saves it as a template)
        final DragSource drag = new DragSource(nodes, DND.DROP_COPY | DND.DROP_MOVE);
        drag.setTransfer(LocalSelectionTransfer.getTransfer());
        drag.addDragListener(new DragSourceAdapter() {
            @Override
            public void dragStart(final DragSourceEvent event) {
                event.doit = nodes.getSelectionIndex() >= 0;
                LocalSelectionTransfer.getTransfer().setSelection(event.doit
                    ? new StructuredSelection(new NodeContainerEditPart(new NodeContainerWrapper<>(selected()))) : null);
            }

            @Override
            public void dragFinished(final DragSourceEvent event) {
                LocalSelectionTransfer.getTransfer().setSelection(null);
            }
        });
        output = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        page = new Browser(parent, SWT.BORDER);
        page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        show(page, false);
        refresh();
        follow(parent);
    }

    /** Refreshes once a second while the workflow changes under the editor (e.g. through the MCP tools). */
    private void follow(final Composite parent) {
        parent.getDisplay().timerExec(1000, () -> {
            if (!nodes.isDisposed()) {
                if (!shown.equals(state())) {
                    refresh();
                }
                follow(parent);
            }
        });
    }

    private String state() {
        final StringBuilder state = new StringBuilder(workflow.getID().toString());
        workflow.getNodeContainers().forEach(n -> state.append(n.getID()).append(n.getNodeContainerState())
            .append(n.getNodeMessage().getMessage()));
        workflow.getConnectionContainers().forEach(state::append);
        return state.toString();
    }

    private NodeID id(final String index) {
        return workflow.getID().createChild(Integer.parseInt(index));
    }

    private void button(final Composite bar, final String text, final Action action) {
        final Button button = new Button(bar, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> {
            try {
                action.run();
            } catch (final Exception ex) {
                MessageDialog.openError(getSite().getShell(), text, String.valueOf(ex.getMessage()));
            }
            refresh();
        });
    }

    /** A button's work. */
    @FunctionalInterface
    private interface Action {
        void run() throws Exception;
    }

    private NativeNodeContainer selected() {
        if (nodes.getSelectionIndex() < 0) {
            throw new IllegalStateException("Select a node first.");
        }
        return (NativeNodeContainer)nodes.getSelection()[0].getData();
    }

    private void refresh() {
        shown = state();
        final int selection = nodes.getSelectionIndex();
        nodes.removeAll();
        for (final NodeContainer node : workflow.getNodeContainers()) {
            final StringBuilder inputs = new StringBuilder();
            for (final ConnectionContainer c : workflow.getConnectionContainers()) {
                if (c.getDest().equals(node.getID())) {
                    inputs.append(c.getSource().getIndex()).append(':').append(c.getSourcePort()).append("->")
                        .append(c.getDestPort()).append(' ');
                }
            }
            final TableItem item = new TableItem(nodes, SWT.NONE);
            item.setData(node);
            item.setText(new String[]{String.valueOf(node.getID().getIndex()), node.getName(),
                node.getNodeContainerState().toString(), node.getNodeMessage().getMessage(), inputs.toString()});
        }
        for (final TableColumn column : nodes.getColumns()) {
            column.pack();
        }
        if (selection >= 0 && selection < nodes.getItemCount()) {
            nodes.setSelection(selection);
            select();
        }
    }

    private void select() {
        final NativeNodeContainer node = selected();
        ((WorkbenchWindow)getViewSite().getPage()).fireSelection(this,
            new StructuredSelection(new NodeContainerEditPart(new NodeContainerWrapper<>(node))));
        final StringBuilder text = new StringBuilder();
        String html = null;
        if (node.getNrOutPorts() > 1) {
            final PortObject object = node.getOutPort(1).getPortObject();
            final PortObjectSpec spec = node.getOutPort(1).getPortObjectSpec();
            if (object instanceof DataTable table) {
                text.append(String.join(" | ", table.getDataTableSpec().getColumnNames())).append('\n');
                for (final DataRow row : table) {
                    text.append(row.getKey());
                    for (int i = 0; i < row.getNumCells(); i++) {
                        text.append(" | ").append(row.getCell(i));
                    }
                    text.append('\n');
                }
            } else if (node.getOutPort(1).getPortType() != null) {
                html = PortViewManager.getPortView(node.getOutPort(1).getPortType().getPortObjectClass(), spec, object)
                    .map(view -> view.getPage().getContent()).orElse(null);
            }
        }
        output.setText(text.toString());
        if (html != null) {
            page.setText(html);
        }
        show(output, html == null);
        show(page, html != null);
        output.getParent().layout();
    }

    private static void show(final Control control, final boolean visible) {
        ((GridData)control.getLayoutData()).exclude = !visible;
        control.setVisible(visible);
    }

    private void open() {
        final NativeNodeContainer node = selected();
        if (node.hasDialog()) {
            SwingDialog.open(getSite().getShell(), workflow, node);
        }
        if (!(node.getNode().getFactory() instanceof DefaultNodeFactory factory)) {
            return;
        }
        final NodeSettings settings = new NodeSettings("model");
        workflow.saveNodeSettings(node.getID(), settings);
        try {
            final ParametersDialog dialog = new ParametersDialog(getSite().getShell(), node.getName(),
                Parameters.load(factory.getNode().getModel().getParametersClass(), settings.getNodeSettings("model")),
                workflow.getInSpecs(node.getID()));
            if (dialog.open() == Window.OK) {
                dialog.getSettings().copyTo(settings.addNodeSettings("model"));
                workflow.loadNodeSettings(node.getID(), settings);
            }
        } catch (final Exception e) {
            MessageDialog.openError(getSite().getShell(), node.getName(), String.valueOf(e.getMessage()));
        }
        refresh();
    }

    @Override
    public void setFocus() {
        nodes.setFocus();
    }

    @Override
    public String getTitle() {
        return workflow.getName();
    }

    @Override
    public boolean isDirty() {
        return workflow.isDirty();
    }

    /** Closing the editor closes its project. */
    @Override
    public void dispose() {
        WorkflowManager.ROOT.removeProject(workflow.getID());
        if (front == this) {
            front = null;
        }
    }
}
