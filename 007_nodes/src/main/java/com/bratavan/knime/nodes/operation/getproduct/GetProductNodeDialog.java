/*
 * Builds the get-product settings dialog with three rows: KNIME version behind an enable checkbox,
 * a BrataVan ID field, and a result-format combo box. A GetProductNodeSettings object stages
 * values: loadSettingsFrom reads stored settings into it and fills the widgets, and saveSettingsTo
 * copies the widgets back, validates and writes.
 */
package com.bratavan.knime.nodes.operation.getproduct;

import com.bratavan.knime.nodes.LabelButton;
import com.bratavan.knime.nodes.ResponseMapper;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Dialog for the get-product operation; the KNIME version is optional, the BrataVan ID always
 * applies.
 */
class GetProductNodeDialog extends NodeDialogPane {

	/**
	 * Staging object shared by load and save; it is not updated as the user edits.
	 */
	private final GetProductNodeSettings nodeSettings = new GetProductNodeSettings();

	private JTextField knimeVersion;
	private JCheckBox knimeVersionEnabled;
	private JTextField brataVanId;
	private JComboBox<ResponseMapper> resultFormat;


	GetProductNodeDialog() {

	   addTab("Options", createOptionsPanel());

	}

	private Component createOptionsPanel() {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);

		// Three-column grid: right-aligned label, checkbox column, and a value field that alone
		// takes spare width through weightx 1.
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		final LabelButton knimeVersionLabel = new LabelButton("KNIME Version:");
		panel.add(knimeVersionLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		knimeVersionEnabled = new JCheckBox();
		knimeVersionEnabled.addActionListener(e -> updateComponents());
		// The label toggles the checkbox as well; because setSelected fires no ActionEvent,
		// updateComponents is called here directly.
		knimeVersionLabel.addActionListener(e -> {
			knimeVersionEnabled.setSelected(!knimeVersionEnabled.isSelected());
			updateComponents();
		});
		panel.add(knimeVersionEnabled, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		knimeVersion = new JTextField(30);
		panel.add(knimeVersion, c);
		c.gridy++;

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		// No checkbox in this row, so the label gets no listener and an empty JLabel holds the
		// checkbox column to keep the ID field aligned.
		final LabelButton brataVanIdLabel = new LabelButton("BrataVan ID:");
		panel.add(brataVanIdLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(""), c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		brataVanId = new JTextField(30);
		panel.add(brataVanId, c);
		c.gridy++;

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(new LabelButton("Result Format:"), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(""), c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		resultFormat = new JComboBox<>(GetProductNodeSettings.MAPPERS);
		resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
		panel.add(resultFormat, c);
		c.gridy++;

		return panel;
	}

	/**
	 * Only the version field has a switch; the ID field stays editable at all times.
	 */
	private void updateComponents() {
		knimeVersion.setEnabled(knimeVersionEnabled.isSelected());
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// The version text is stored even when its checkbox is off; validateSettings runs before
		// anything is written, so a failed check leaves settings untouched.
		nodeSettings.knimeVersion(knimeVersion.getText());
		nodeSettings.knimeVersionEnabled(knimeVersionEnabled.isSelected());
		nodeSettings.brataVanId(brataVanId.getText());
		nodeSettings.resultFormat(((ResponseMapper)resultFormat.getSelectedItem()).identifier());
		nodeSettings.validateSettings();
		nodeSettings.saveSettingsTo(settings);
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException {
		nodeSettings.loadSettingsFrom(settings);
		knimeVersion.setText(nodeSettings.knimeVersion());
		knimeVersionEnabled.setSelected(nodeSettings.knimeVersionEnabled());
		brataVanId.setText(nodeSettings.brataVanId());
		resultFormat.setSelectedItem(nodeSettings.getResponseMapper());
		// Runs after the checkbox is set from the loaded flag, since setSelected does not trigger
		// the checkbox listener.
		updateComponents();
	}

}
