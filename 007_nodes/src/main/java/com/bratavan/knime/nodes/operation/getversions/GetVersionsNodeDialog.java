/*
 * Builds the get-versions settings dialog with optional arch and OS text fields, each switched by
 * a checkbox, plus a result-format combo box. A GetVersionsNodeSettings object stages values:
 * loadSettingsFrom reads stored settings into it and fills the widgets, and saveSettingsTo copies
 * the widgets back, validates and writes. updateComponents keeps each field's editability in step
 * with its checkbox.
 */
package com.bratavan.knime.nodes.operation.getversions;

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

class GetVersionsNodeDialog extends NodeDialogPane {

	/**
	 * Staging object shared by load and save, holding only the values of the latest transfer.
	 */
	private final GetVersionsNodeSettings nodeSettings = new GetVersionsNodeSettings();

	private JTextField arch;
	private JCheckBox archEnabled;
	private JTextField os;
	private JCheckBox osEnabled;
	private JComboBox<ResponseMapper> resultFormat;

	GetVersionsNodeDialog() {

	   addTab("Options", createOptionsPanel());

	}

	private Component createOptionsPanel() {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// One constraints object serves every cell; each row resets gridx, weightx, fill and
		// anchor so the label and checkbox columns stay narrow while the text field takes spare
		// width.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);

		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		final LabelButton archLabel = new LabelButton("Arch:");
		panel.add(archLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		archEnabled = new JCheckBox();
		archEnabled.addActionListener(e -> updateComponents());
		// Clicking the label flips the checkbox; since setSelected fires no ActionEvent,
		// updateComponents is called explicitly.
		archLabel.addActionListener(e -> {
			archEnabled.setSelected(!archEnabled.isSelected());
			updateComponents();
		});
		panel.add(archEnabled, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		arch = new JTextField(30);
		panel.add(arch, c);
		c.gridy++;

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		final LabelButton osLabel = new LabelButton("OS:");
		panel.add(osLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		osEnabled = new JCheckBox();
		osEnabled.addActionListener(e -> updateComponents());
		osLabel.addActionListener(e -> {
			osEnabled.setSelected(!osEnabled.isSelected());
			updateComponents();
		});
		panel.add(osEnabled, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		os = new JTextField(30);
		panel.add(os, c);
		c.gridy++;

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(new LabelButton("Result Format:"), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		// Empty placeholder fills the checkbox column because result format has no switch.
		panel.add(new JLabel(""), c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		resultFormat = new JComboBox<>(GetVersionsNodeSettings.MAPPERS);
		resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
		panel.add(resultFormat, c);
		c.gridy++;

		return panel;
	}

	/**
	 * Disabling a field only blocks editing; its text is kept and still saved.
	 */
	private void updateComponents() {
		arch.setEnabled(archEnabled.isSelected());
		os.setEnabled(osEnabled.isSelected());
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Field text is saved regardless of the checkbox; validateSettings runs before
		// saveSettingsTo, so a failure writes nothing.
		nodeSettings.arch(arch.getText());
		nodeSettings.archEnabled(archEnabled.isSelected());
		nodeSettings.os(os.getText());
		nodeSettings.osEnabled(osEnabled.isSelected());
		nodeSettings.resultFormat(((ResponseMapper)resultFormat.getSelectedItem()).identifier());
		nodeSettings.validateSettings();
		nodeSettings.saveSettingsTo(settings);
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException {
		nodeSettings.loadSettingsFrom(settings);
		arch.setText(nodeSettings.arch());
		archEnabled.setSelected(nodeSettings.archEnabled());
		os.setText(nodeSettings.os());
		osEnabled.setSelected(nodeSettings.osEnabled());
		resultFormat.setSelectedItem(nodeSettings.getResponseMapper());
		// Needed after loading because the setSelected calls above fire no ActionEvent, so field
		// enablement would otherwise keep its previous state.
		updateComponents();
	}

}
