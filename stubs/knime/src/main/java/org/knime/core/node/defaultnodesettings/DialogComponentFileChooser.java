package org.knime.core.node.defaultnodesettings;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;

/** Stand-in for KNIME's DialogComponentFileChooser: a path field and a Browse button with a JFileChooser. */
public class DialogComponentFileChooser extends DialogComponent {

    private final JTextField field = new JTextField(30);

    private final JButton browse = new JButton("Browse...");

    /**
     * This stub ignores historyID and validExtensions, unlike KNIME, which keeps a history of
     * recent paths under historyID and filters the chooser's files by the extensions.
     */
    public DialogComponentFileChooser(final SettingsModelString model, final String historyID, final int dialogType,
        final boolean directoryOnly, final FlowVariableModel fvm, final String... validExtensions) {
        super(model);
        browse.addActionListener(e -> {
            final JFileChooser chooser = new JFileChooser(field.getText());
            chooser.setDialogType(dialogType);
            chooser.setFileSelectionMode(directoryOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (chooser.showDialog(getComponentPanel(), null) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        getComponentPanel().add(field);
        getComponentPanel().add(browse);
        getComponentPanel().add(new FlowVariableModelButton(fvm));
    }

    public void setBorderTitle(final String title) {
        getComponentPanel().setBorder(BorderFactory.createTitledBorder(title));
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString)getModel()).getStringValue();
        field.setText(value);
    }

    @Override
    protected void validateSettingsBeforeSave() {
        ((SettingsModelString)getModel()).setStringValue(field.getText());
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        field.setEnabled(enabled);
        browse.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        field.setToolTipText(text);
    }
}
