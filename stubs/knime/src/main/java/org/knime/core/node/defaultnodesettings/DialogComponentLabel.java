package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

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
    protected void setEnabledComponents(final boolean enabled) {
        label.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        label.setToolTipText(text);
    }
}
