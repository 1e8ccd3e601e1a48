/*
 * Builds a one-tab KNIME options dialog for a search. It has an always-active query field, three
 * optional inputs (a version text field, a limit spinner and a kind input), each gated by a
 * checkbox, and a result-format combo box. Ticking a checkbox, or clicking its row label, runs
 * updateComponents, which enables each optional input only while its checkbox is on.
 * loadSettingsFrom reads stored settings into a SearchNodeSettings object, copies them into the
 * widgets and then refreshes the enabled state. saveSettingsTo copies every widget back, disabled
 * ones included, then validates and writes.
 */
package com.bratavan.knime.nodes.operation.search;

import com.bratavan.knime.nodes.ArrayInput;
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

class SearchNodeDialog extends NodeDialogPane {
    /**
     * Staging object shared by load and save; it keeps the last loaded or applied values between
     * openings of the dialog.
     */
    private final SearchNodeSettings nodeSettings = new SearchNodeSettings();

    private JTextField query;

    private JTextField knimeVersion;
    private JCheckBox knimeVersionEnabled;
    
    private JSpinner limit;
    private JCheckBox limitEnabled;

    private ArrayInput kind;
    private JCheckBox kindEnabled;

    private JComboBox<ResponseMapper> resultFormat;

    SearchNodeDialog() {
        super();
        addTab("Options", createOptionsPanel());
    }

    private Component createOptionsPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // A single constraints object is reused for every cell, so each row's first cell resets
        // gridx, weightx, fill and anchor; anything not reset carries over.
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);

        c.gridy = 0;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        final LabelButton queryLabel = new LabelButton("Query:");
        panel.add(queryLabel, c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        // Query has no on/off switch and is always editable, so a blank label fills its checkbox
        // column.
        panel.add(new JLabel(""), c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        query = new JTextField(30);
        panel.add(query, c);

        c.gridy++;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        final LabelButton knimeVersionLabel = new LabelButton("KNIME Version:");
        panel.add(knimeVersionLabel, c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        knimeVersionEnabled = new JCheckBox();
        knimeVersionEnabled.addActionListener(e -> updateComponents());
        // Clicking the label flips the checkbox in code. setSelected fires no ActionEvent, so the
        // checkbox listener does not run and updateComponents is called directly.
        knimeVersionLabel.addActionListener(e -> {
            knimeVersionEnabled.setSelected(!knimeVersionEnabled.isSelected());
            updateComponents();
        });
        panel.add(knimeVersionEnabled, c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        knimeVersion = new JTextField(30);
        panel.add(knimeVersion, c);

        c.gridy++;

        c.gridx = 0;
        c.weightx = 0.0d;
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
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        // SpinnerNumberModel throws IllegalArgumentException if the default falls outside
        // minimum..maximum, so these constants must agree; the step is 1.
        limit = new JSpinner(new SpinnerNumberModel(
                SearchNodeSettings.LIMIT_DEFAULT_VALUE,
                SearchNodeSettings.LIMIT_MINIMUM_VALUE,
                SearchNodeSettings.LIMIT_MAXIMUM_VALUE,
                1));
        panel.add(limit, c);

        c.gridy++;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        final LabelButton kindLabel = new LabelButton("Kind:");
        panel.add(kindLabel, c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        kindEnabled = new JCheckBox();
        kindEnabled.addActionListener(e -> updateComponents());
        kindLabel.addActionListener(e -> {
            kindEnabled.setSelected(!kindEnabled.isSelected());
            updateComponents();
        });
        panel.add(kindEnabled, c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The kind input is built from KIND_VALUES and is read and written as a whole through
        // getValues and setValues.
        kind = ArrayInput.comboBoxes(SearchNodeSettings.KIND_VALUES);
        panel.add(kind, c);

        c.gridy++;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        panel.add(new LabelButton("Result Format:"), c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(""), c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        resultFormat = new JComboBox<>(SearchNodeSettings.MAPPERS);
        resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
        panel.add(resultFormat, c);

        c.gridy++;

        return panel;
    }

    /**
     * Only the three gated inputs are toggled; query and result format stay enabled. Disabling
     * keeps the entered value, so it is still saved.
     */
    private void updateComponents() {
        knimeVersion.setEnabled(knimeVersionEnabled.isSelected());
        limit.setEnabled(limitEnabled.isSelected());
        kind.setEnabled(kindEnabled.isSelected());
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        nodeSettings.query(query.getText());

        nodeSettings.knimeVersion(knimeVersion.getText());
        nodeSettings.knimeVersionEnabled(knimeVersionEnabled.isSelected());

        nodeSettings.limit((int) limit.getValue());
        nodeSettings.limitEnabled(limitEnabled.isSelected());

        // Saved regardless of kindEnabled, so the chosen values return on the next load even while
        // the option is off.
        nodeSettings.kind(kind.getValues());
        nodeSettings.kindEnabled(kindEnabled.isSelected());

        // Only the selected mapper's identifier is stored; on load, the mapper returned by
        // getResponseMapper is selected.
        nodeSettings.resultFormat(((ResponseMapper) resultFormat.getSelectedItem()).identifier());

        // Validation precedes writing, so an InvalidSettingsException aborts the apply before the
        // store changes, though nodeSettings already holds the new values.
        nodeSettings.validateSettings();
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        nodeSettings.loadSettingsFrom(settings);

        query.setText(nodeSettings.query());

        knimeVersion.setText(nodeSettings.knimeVersion());
        knimeVersionEnabled.setSelected(nodeSettings.knimeVersionEnabled());

        limit.setValue(nodeSettings.limit());
        limitEnabled.setSelected(nodeSettings.limitEnabled());

        kind.setValues(nodeSettings.kind());
        kindEnabled.setSelected(nodeSettings.kindEnabled());

        resultFormat.setSelectedItem(nodeSettings.getResponseMapper());

        // Needed after the setSelected calls above, because they trigger no action listeners, and
        // the three gated inputs would otherwise keep a stale enabled state.
        updateComponents();
    }
}
