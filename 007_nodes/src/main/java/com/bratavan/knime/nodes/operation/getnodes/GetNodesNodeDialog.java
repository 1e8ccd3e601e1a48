/*
 * Builds the get-nodes settings dialog: one Options tab with an optional KNIME version text,
 * optional skip and limit spinners, and a result-format combo box. Each optional row pairs a
 * clickable label with a checkbox, and updateComponents enables an input only while its checkbox
 * is ticked. One GetNodesNodeSettings object carries values both ways: loadSettingsFrom reads
 * stored settings into it and then into the widgets, and saveSettingsTo copies the widgets back,
 * validates and writes.
 */
package com.bratavan.knime.nodes.operation.getnodes;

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
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

class GetNodesNodeDialog extends NodeDialogPane {

	/**
	 * Staging object reused by load and save; it holds the values of the latest load or save, not
	 * the live widget state.
	 */
	private final GetNodesNodeSettings nodeSettings = new GetNodesNodeSettings();

	/**
	 * Each value widget is paired with an Enabled checkbox that only changes editability; the
	 * value itself is saved whether or not the box is ticked.
	 */
	private JTextField knimeVersion;
	private JCheckBox knimeVersionEnabled;
	private JSpinner skip;
	private JCheckBox skipEnabled;
	private JSpinner limit;
	private JCheckBox limitEnabled;
	private JComboBox<ResponseMapper> resultFormat;


	GetNodesNodeDialog() {

	   addTab("Options", createOptionsPanel());

	}

	private Component createOptionsPanel() {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// One constraints object is reused for every cell, so each row resets gridx, weightx, fill
		// and anchor; otherwise the previous row's weightx 1 and horizontal fill would stretch the
		// label column.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);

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
		// Clicking the label toggles the checkbox too; setSelected fires no ActionEvent, so the
		// label listener must call updateComponents itself.
		knimeVersionEnabled.addActionListener(e -> updateComponents());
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
		final LabelButton skipLabel = new LabelButton("Skip:");
		panel.add(skipLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		skipEnabled = new JCheckBox();
		skipEnabled.addActionListener(e -> updateComponents());
		skipLabel.addActionListener(e -> {
			skipEnabled.setSelected(!skipEnabled.isSelected());
			updateComponents();
		});
		panel.add(skipEnabled, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Spinner bounds come from the settings constants with a step of 1; saveSettingsTo casts
		// the spinner value to Integer, so the model must hold Integer values.
		skip = new JSpinner(new SpinnerNumberModel(
				GetNodesNodeSettings.SKIP_DEFAULT_VALUE, GetNodesNodeSettings.SKIP_MINIMUM_VALUE,
				GetNodesNodeSettings.SKIP_MAXIMUM_VALUE, Integer.valueOf(1)));
		panel.add(skip, c);
		c.gridy++;

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		final LabelButton limitLabel = new LabelButton("Limit:");
		panel.add(limitLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		limitEnabled = new JCheckBox();
		limitEnabled.addActionListener(e -> updateComponents());
		limitLabel.addActionListener(e -> {
			limitEnabled.setSelected(!limitEnabled.isSelected());
			updateComponents();
		});
		panel.add(limitEnabled, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		limit = new JSpinner(new SpinnerNumberModel(
				GetNodesNodeSettings.LIMIT_DEFAULT_VALUE, GetNodesNodeSettings.LIMIT_MINIMUM_VALUE,
				GetNodesNodeSettings.LIMIT_MAXIMUM_VALUE, Integer.valueOf(1)));
		panel.add(limit, c);
		c.gridy++;

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(new LabelButton("Result Format:"), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		// Empty placeholder in the checkbox column, since result format has no on/off switch; it
		// keeps the combo box aligned with the value fields above.
		panel.add(new JLabel(""), c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		resultFormat = new JComboBox<>(GetNodesNodeSettings.MAPPERS);
		resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
		panel.add(resultFormat, c);
		c.gridy++;

		return panel;
	}

	private void updateComponents() {
		knimeVersion.setEnabled(knimeVersionEnabled.isSelected());
		skip.setEnabled(skipEnabled.isSelected());
		limit.setEnabled(limitEnabled.isSelected());
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Copies every widget into the staging object; validateSettings runs before
		// saveSettingsTo, so if it throws InvalidSettingsException nothing is written to settings.
		nodeSettings.knimeVersion(knimeVersion.getText());
		nodeSettings.knimeVersionEnabled(knimeVersionEnabled.isSelected());
		nodeSettings.skip((Integer) skip.getValue());
		nodeSettings.skipEnabled(skipEnabled.isSelected());
		nodeSettings.limit((Integer) limit.getValue());
		nodeSettings.limitEnabled(limitEnabled.isSelected());
		nodeSettings.resultFormat(((ResponseMapper)resultFormat.getSelectedItem()).identifier());
		nodeSettings.validateSettings();
		nodeSettings.saveSettingsTo(settings);
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException {
		// The staging object is filled first and then pushed into the widgets; updateComponents
		// runs last because the setSelected calls fire no ActionEvent, so field enablement would
		// not yet match the loaded flags.
		nodeSettings.loadSettingsFrom(settings);
		knimeVersion.setText(nodeSettings.knimeVersion());
		knimeVersionEnabled.setSelected(nodeSettings.knimeVersionEnabled());
		skip.setValue(nodeSettings.skip());
		skipEnabled.setSelected(nodeSettings.skipEnabled());
		limit.setValue(nodeSettings.limit());
		limitEnabled.setSelected(nodeSettings.limitEnabled());
		// JComboBox matches this by equals against the MAPPERS entries; if none matches, the
		// current selection stays.
		resultFormat.setSelectedItem(nodeSettings.getResponseMapper());
		updateComponents();
	}

}
