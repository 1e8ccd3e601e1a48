package org.knime.stub;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.WorkflowManager;

/**
 * Stand-in for KNIME's classic node dialog: a modal SWT dialog whose content is the node's NodeDialogPane in an
 * untitled AWT frame embedded with SWT_AWT, with SWT OK and Cancel. It opens with the node's settings and its input
 * specs; OK hands the pane's settings to the node and closes, or shows why they were refused; closing tells the pane.
 * The pane is used on the Swing thread only, and the SWT thread never waits for it.
 */
public final class SwingDialog extends Dialog {

    private final WorkflowManager workflow;

    private final NativeNodeContainer node;

    private final NodeDialogPane pane;

    private final NodeSettings settings;

    private final Dimension size;

    private Frame frame;

    private SwingDialog(final Shell shell, final WorkflowManager workflow, final NativeNodeContainer node,
        final NodeDialogPane pane, final NodeSettings settings) {
        super(shell);
        this.workflow = workflow;
        this.node = node;
        this.pane = pane;
        this.settings = settings;
        this.size = pane.getPanel().getPreferredSize();
    }

    /** Opens the dialog of a node: the pane is made on the Swing thread, then shown on the SWT one, without waiting. */
    public static void open(final Shell shell, final WorkflowManager workflow, final NativeNodeContainer node) {
        final Display display = shell.getDisplay();
        SwingUtilities.invokeLater(() -> {
            try {
                final NodeDialogPane pane = node.getNode().createDialogPane();
                final NodeSettings settings = new NodeSettings("settings");
                workflow.saveNodeSettings(node.getID(), settings);
                pane.loadSettingsFrom(settings.getNodeSettings("model"), workflow.getInSpecs(node.getID()));
                final SwingDialog dialog = new SwingDialog(shell, workflow, node, pane, settings);
                display.asyncExec(dialog::open);
            } catch (final Exception e) {
                JOptionPane.showMessageDialog(null, String.valueOf(e.getMessage()), node.getName(),
                    JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Dialog - " + node.getNameWithID());
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite)super.createDialogArea(parent);
        final Composite embedded = new Composite(area, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = size.width;
        data.heightHint = size.height;
        embedded.setLayoutData(data);
        frame = SWT_AWT.new_Frame(embedded);
        SwingUtilities.invokeLater(() -> {
            frame.add(pane.getPanel());
            frame.validate();
        });
        return area;
    }

    @Override
    protected void okPressed() {
        final Display display = getShell().getDisplay();
        SwingUtilities.invokeLater(() -> {
            try {
                pane.saveSettingsTo(settings.addNodeSettings("model"));
                workflow.loadNodeSettings(node.getID(), settings);
                display.asyncExec(super::okPressed);
            } catch (final Exception ex) {
                JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    public boolean close() {
        SwingUtilities.invokeLater(pane::onClose);
        return super.close();
    }
}
