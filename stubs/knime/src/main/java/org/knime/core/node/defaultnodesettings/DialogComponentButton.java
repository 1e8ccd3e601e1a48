package org.knime.core.node.defaultnodesettings;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/** Stand-in for KNIME's DialogComponentButton: a button, with no settings of its own. */
public class DialogComponentButton extends DialogComponent {

    private final JButton button;

    public DialogComponentButton(final String label) {
        super(null);
        button = new JButton(label);
        getComponentPanel().add(button);
    }

    public void addActionListener(final ActionListener listener) {
        button.addActionListener(listener);
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        button.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        button.setToolTipText(text);
    }
}
