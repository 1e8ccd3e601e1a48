/*
 * A KNIME dialog component that keeps a text field and a string settings model in step, and lets
 * the user fill the field from a modal Dropbox browser. A document listener writes every edit of
 * the field straight into the model. updateComponent copies model changes back only when the text
 * differs, so setting identical text never re-fires that listener. The Browse button needs the
 * connector spec handed in through loadSettings, because the spec's client backs the picker. While
 * a flow variable replaces the setting, the field and Browse button are disabled and the field
 * shows the variable's value.
 */
package com.bratavan.knime.dropbox;

import com.dropbox.core.DbxException;
import com.bratavan.knime.dropbox.port.AbstractDropboxConnectorPortObjectSpec;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * A NodeDialog component to select a folder or a file on Dropbox. It renders
 * a text box (for manual input of a path) and a "Browse" button to open a
 * {@link DropboxPicker} where the user can browse their Dropbox and make
 * a selection.
 */
public class DialogComponentDbxPath extends DialogComponent {

	private final JTextField textField;
	private final JButton browseButton;
	private final FlowVariableModelButton flowVariableModelButton;
	private final DropboxPicker.NodeType type;
	/**
	 * Stays null until loadSettings runs, and the Browse action dereferences it, so loadSettings
	 * must be called before the button can be used.
	 */
	private AbstractDropboxConnectorPortObjectSpec spec;
	
	public DialogComponentDbxPath(final SettingsModelString settingsModel, 
			final String label, final DropboxPicker.NodeType type, FlowVariableModel fvm) {
		super(settingsModel);
		this.type = type;
		TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), label);
		getComponentPanel().setBorder(border);
		// Only the height is capped, so the bordered panel can widen with the dialog but never
		// grows taller than one row of controls.
		getComponentPanel().setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));
		
		this.textField = new JTextField();
		this.textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		this.textField.setPreferredSize(new Dimension(300, 25));
		// All three events write the field's whole text to the model, so typing, Browse results
		// and flow variable values all reach the model the same way.
		this.textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateModel();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateModel();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateModel();
			}
		});
		
		getComponentPanel().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// Weight 1 gives the text field all extra horizontal space; the button columns keep their
		// natural width.
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 0, 0);
		getComponentPanel().add(textField, c);
		
		// The same constraints object is reused for the next two columns, so only the fields
		// changed here differ from the text field's settings.
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 5, 0, 5);
		this.browseButton = new JButton("Browse...");
		this.browseButton.addActionListener(e -> {
			Frame ownerFrame = (Frame) SwingUtilities.getWindowAncestor(getComponentPanel());
			final DropboxPicker picker;
			try {
				// getClient may throw DbxException; the message is shown in an error dialog and
				// the browse is abandoned with the text unchanged.
				picker = new DropboxPicker(ownerFrame, type, spec.getClient());
			} catch (DbxException ex) {
				JOptionPane.showMessageDialog(getComponentPanel(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The picker is modal, so setVisible blocks until Cancel or Choose hides it; the
			// current text preselects the matching tree node.
			picker.setSelection(textField.getText());
			picker.setVisible(true);
			picker.dispose();
			// A null selection means the dialog was cancelled or closed, and the field keeps its
			// old text.
			if(picker.getSelection() != null) {
				textField.setText(picker.getSelection());
			}
		});
		getComponentPanel().add(this.browseButton, c);
		
		this.flowVariableModelButton = new FlowVariableModelButton(fvm);
		c.gridx = 2;
		c.insets = new Insets(2, 0, 0, 5);
		getComponentPanel().add(this.flowVariableModelButton, c);
		
		// Enable or disable variable replacement
		fvm.addChangeListener(e -> {
			boolean fvmEnabled = fvm.isVariableReplacementEnabled();
			textField.setEnabled(!fvmEnabled);
			browseButton.setEnabled(!fvmEnabled);
			if (fvmEnabled) {
				// Set flow variable value
				fvm.getVariableValue().ifPresent(fv -> textField.setText(fv.getStringValue()));
			}
		});
	}
	
	@Override
	protected void updateComponent() {
		// Called when model is changed
		String stringValue = ((SettingsModelString) getModel()).getStringValue();
		if (!textField.getText().equals(stringValue)) {
			textField.setText(stringValue);
		}
		setEnabledComponents(getModel().isEnabled());
	}
	
	private void checkAndUpdateModel() throws InvalidSettingsException {
		// Only FILE requires a path; FOLDER and FILE_OR_FOLDER accept empty text, which the picker
		// treats as the Dropbox root.
		if (type == DropboxPicker.NodeType.FILE && (textField.getText() == null || textField.getText().isEmpty())) {
			throw new InvalidSettingsException("Please enter a file path.");
		}
		updateModel();
	}
	
	private void updateModel() {
		// Called to set text field content in the model
		((SettingsModelString) getModel()).setStringValue(textField.getText());
	}
	
	@Override
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
		// Called before settings are saved, updates model with text field value
		checkAndUpdateModel();
	}

	@Override
	protected void checkConfigurabilityBeforeLoad(PortObjectSpec[] specs) throws NotConfigurableException {
		// no need to check this here
	}

	@Override
	protected void setEnabledComponents(boolean enabled) {
		// The text field and Browse button are enabled only when the component is enabled and no
		// flow variable replaces the value; the variable button itself follows just the enabled
		// flag.
		boolean fvmReplacement = this.flowVariableModelButton.getFlowVariableModel().isVariableReplacementEnabled();
		this.textField.setEnabled(enabled && !fvmReplacement);
		this.browseButton.setEnabled(enabled && !fvmReplacement);
		this.flowVariableModelButton.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		this.textField.setToolTipText(text);
		this.browseButton.setToolTipText(text);
	}
	
	/**
	 * Stores the connector spec whose client the Browse action uses.
	 */
	public void loadSettings(AbstractDropboxConnectorPortObjectSpec spec) {
		this.spec = spec;
	}
	
}
