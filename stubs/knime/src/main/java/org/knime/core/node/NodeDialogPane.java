package org.knime.core.node;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Stand-in for KNIME's NodeDialogPane: a classic node's Swing dialog, as tabs; the workflow editor shows its panel
 * in a dialog with OK and Cancel, loads the node's settings into it and saves them back on OK.
 */
public abstract class NodeDialogPane {

    private final JTabbedPane tabs = new JTabbedPane();

    public JPanel getPanel() {
        final JPanel panel = new JPanel(new java.awt.BorderLayout());
        panel.add(tabs);
        return panel;
    }

    protected void addTab(final String title, final Component component) {
        tabs.addTab(title, component);
    }

    protected void renameTab(final String oldTitle, final String newTitle) {
        tabs.setTitleAt(tabs.indexOfTab(oldTitle), newTitle);
    }

    public FlowVariableModel createFlowVariableModel(final String key, final FlowVariable.Type type) {
        return new FlowVariableModel(key);
    }

    public abstract void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
        throws NotConfigurableException;

    public abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

    /** Called when the dialog closes. */
    public void onClose() {
        // nothing to release
    }
}
