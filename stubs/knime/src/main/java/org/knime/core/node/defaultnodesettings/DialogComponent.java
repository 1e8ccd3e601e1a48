package org.knime.core.node.defaultnodesettings;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's DialogComponent: a panel of Swing widgets showing one settings model (none for labels and
 * buttons); it follows the model's changes and writes the model before the settings are saved.
 */
public abstract class DialogComponent {

    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    private final SettingsModel model;

    protected DialogComponent(final SettingsModel model) {
        this.model = model;
        if (model != null) {
            model.addChangeListener(e -> updateComponent());
        }
    }

    public JPanel getComponentPanel() {
        return panel;
    }

    public SettingsModel getModel() {
        return model;
    }

    /** Shows the model's value; components without a model show nothing of it. */
    protected void updateComponent() {
        // no model
    }

    /** Writes what the component shows into its model; components that follow their widgets at once need not. */
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        // the model is up to date
    }

    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) throws NotConfigurableException {
        // always configurable
    }

    protected abstract void setEnabledComponents(boolean enabled);

    public abstract void setToolTipText(String text);

    void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        validateSettingsBeforeSave();
        if (model != null) {
            model.saveSettingsTo(settings);
        }
    }

    void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        checkConfigurabilityBeforeLoad(specs);
        if (model != null) {
            model.loadSettingsForDialog(settings);
        }
        updateComponent();
    }
}
