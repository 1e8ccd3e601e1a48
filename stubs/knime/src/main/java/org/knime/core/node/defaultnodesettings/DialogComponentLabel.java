package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's DialogComponentLabel: a line of text, with no settings. */
public class DialogComponentLabel extends DialogComponent {

    private final JLabel label;

    public DialogComponentLabel(final String text) {
        super(null);
        label = new JLabel(text);
        getComponentPanel().add(label);
    }

    public void setText(final String text) {
        label.setText(text);
    }

    @Override
    protected void updateComponent() {
        // no settings
    }

    @Override
    protected void validateSettingsBeforeSave() {
        // no settings
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // always configurable
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        label.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        label.setToolTipText(text);
    }
}
