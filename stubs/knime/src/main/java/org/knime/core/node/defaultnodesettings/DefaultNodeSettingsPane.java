/*
 * Has no createNewGroup or closeCurrentGroup, which KNIME's pane offers for framed groups of
 * components.
 */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's DefaultNodeSettingsPane: dialog components one below the other (or side by side after
 * setHorizontalPlacement(true)) in tabs; their models are loaded and saved with the node's settings, then the
 * additional settings.
 */
public class DefaultNodeSettingsPane extends NodeDialogPane {

    private static final String DEFAULT_TAB = "Options";

    private final List<DialogComponent> components = new ArrayList<>();

    private JPanel tab;

    private JPanel row;

    private String defaultTabTitle = DEFAULT_TAB;

    public DefaultNodeSettingsPane() {
        createNewTab(DEFAULT_TAB);
    }

    public final void createNewTab(final String title) {
        tab = new JPanel();
        tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
        row = null;
        addTab(title, tab);
    }

    public void setDefaultTabTitle(final String title) {
        renameTab(defaultTabTitle, title);
        defaultTabTitle = title;
    }

    /** With true, the components added next stand side by side in a new row. */
    public void setHorizontalPlacement(final boolean horizontal) {
        row = horizontal ? new JPanel() : null;
        if (row != null) {
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            tab.add(row);
        }
    }

    public void addDialogComponent(final DialogComponent component) {
        components.add(component);
        (row != null ? row : tab).add(component.getComponentPanel());
    }

    @Override
    public final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        for (final DialogComponent component : components) {
            component.loadSettingsFrom(settings, specs);
        }
        loadAdditionalSettingsFrom(settings, specs);
    }

    @Override
    public final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        for (final DialogComponent component : components) {
            component.saveSettingsTo(settings);
        }
        saveAdditionalSettingsTo(settings);
    }

    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        // none
    }

    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // none
    }
}
