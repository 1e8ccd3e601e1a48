package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

/** Stand-in for KNIME's DialogComponentBoolean: a check box. */
public class DialogComponentBoolean extends DialogComponent {

    private final JCheckBox box;

    public DialogComponentBoolean(final SettingsModelBoolean model, final String label) {
        super(model);
        box = new JCheckBox(label, model.getBooleanValue());
        box.addItemListener(e -> model.setBooleanValue(box.isSelected()));
        getComponentPanel().add(box);
    }

    @Override
    protected void updateComponent() {
        box.setSelected(((SettingsModelBoolean)getModel()).getBooleanValue());
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        box.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        box.setToolTipText(text);
    }
}
