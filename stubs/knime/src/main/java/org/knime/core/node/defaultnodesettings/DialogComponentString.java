package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;

/** Stand-in for KNIME's DialogComponentString: a label and a text field; a compulsory one refuses empty text. */
public class DialogComponentString extends DialogComponent {

    private final JTextField field;

    private final boolean compulsory;

    public DialogComponentString(final SettingsModelString model, final String label, final boolean compulsory,
        final int width) {
        super(model);
        this.compulsory = compulsory;
        field = new JTextField(width);
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(field);
    }

    public DialogComponentString(final SettingsModelString model, final String label, final boolean compulsory,
        final int width, final FlowVariableModel fvm) {
        this(model, label, compulsory, width);
        getComponentPanel().add(new FlowVariableModelButton(fvm));
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString)getModel()).getStringValue();
        if (!field.getText().equals(value == null ? "" : value)) {
            field.setText(value);
        }
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        if (compulsory && field.getText().isEmpty()) {
            throw new InvalidSettingsException("Please enter a value.");
        }
        ((SettingsModelString)getModel()).setStringValue(field.getText());
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        field.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        field.setToolTipText(text);
    }
}
