package org.knime.stub;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.WorkflowManager;

/**
 * Stand-in for KNIME's classic node dialog: the node's NodeDialogPane in a Swing window (a frame, as KNIME embeds
 * the pane in one) with OK and Cancel. It opens with the node's settings and its input specs; OK hands the pane's
 * settings to the node and closes, or shows why they were refused; closing tells the pane.
 */
public final class SwingDialog {

    private SwingDialog() {}

    /** Opens the dialog of a node on the Swing thread, without waiting for it. */
    public static void open(final WorkflowManager workflow, final NativeNodeContainer node) {
        SwingUtilities.invokeLater(() -> {
            final JFrame frame = new JFrame("Dialog - " + node.getNameWithID());
            try {
                final NodeDialogPane pane = node.getNode().createDialogPane();
                final NodeSettings settings = new NodeSettings("settings");
                workflow.saveNodeSettings(node.getID(), settings);
                pane.loadSettingsFrom(settings.getNodeSettings("model"), workflow.getInSpecs(node.getID()));
                final JButton ok = new JButton("OK");
                ok.addActionListener(e -> {
                    try {
                        pane.saveSettingsTo(settings.addNodeSettings("model"));
                        workflow.loadNodeSettings(node.getID(), settings);
                        frame.dispose();
                    } catch (final Exception ex) {
                        JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
                final JButton cancel = new JButton("Cancel");
                cancel.addActionListener(e -> frame.dispose());
                final JPanel buttons = new JPanel();
                buttons.add(ok);
                buttons.add(cancel);
                frame.add(pane.getPanel(), BorderLayout.CENTER);
                frame.add(buttons, BorderLayout.SOUTH);
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(final WindowEvent e) {
                        pane.onClose();
                    }
                });
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            } catch (final Exception e) {
                frame.dispose();
                JOptionPane.showMessageDialog(null, String.valueOf(e.getMessage()), node.getName(),
                    JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
