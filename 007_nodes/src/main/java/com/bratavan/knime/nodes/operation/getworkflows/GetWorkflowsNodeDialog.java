/*
 * Builds a one-tab KNIME options dialog with two optional integer spinners, each gated by a
 * checkbox, and a result-format combo box, all mirrored into a GetWorkflowsNodeSettings object.
 * Ticking a checkbox, or clicking its row label, calls updateComponents, which enables a spinner
 * only while its checkbox is ticked. loadSettingsFrom fills the settings object from the store,
 * pushes it into the widgets and then refreshes the enabled state. saveSettingsTo copies the
 * widgets back, validates and writes. Spinner values are saved and restored even while disabled,
 * so a number survives switching its option off and on again.
 */
package com.bratavan.knime.nodes.operation.getworkflows;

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
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

class GetWorkflowsNodeDialog extends NodeDialogPane {
    /**
     * Staging object shared by both settings callbacks; it keeps the last loaded or applied values
     * between openings of the dialog.
     */
    private final GetWorkflowsNodeSettings nodeSettings = new GetWorkflowsNodeSettings();

    private JSpinner skip;
    private JCheckBox skipEnabled;

    private JSpinner limit;
    private JCheckBox limitEnabled;

    private JComboBox<ResponseMapper> resultFormat;

    GetWorkflowsNodeDialog() {
        super();
        addTab("Options", createOptionsPanel());
    }

    private Component createOptionsPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // This constraints object is reused for every cell, so each row's first cell resets gridx,
        // weightx, fill and anchor; any field not reset leaks in from the previous cell.
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);

        c.gridy = 0;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        final LabelButton skipLabel = new LabelButton("Skip:");
        panel.add(skipLabel, c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        skipEnabled = new JCheckBox();
        skipEnabled.addActionListener(e -> updateComponents());
        // Clicking the label flips the checkbox in code. setSelected fires no ActionEvent, so the
        // checkbox's own listener never runs and updateComponents has to be called here.
        skipLabel.addActionListener(e -> {
            skipEnabled.setSelected(!skipEnabled.isSelected());
            updateComponents();
        });
        panel.add(skipEnabled, c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        // SpinnerNumberModel throws IllegalArgumentException when the default lies outside
        // minimum..maximum, so these three constants must stay consistent; the step is 1.
        skip = new JSpinner(new SpinnerNumberModel(
                GetWorkflowsNodeSettings.SKIP_DEFAULT_VALUE,
                GetWorkflowsNodeSettings.SKIP_MINIMUM_VALUE,
                GetWorkflowsNodeSettings.SKIP_MAXIMUM_VALUE,
                1));
        panel.add(skip, c);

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
        // The label toggles the checkbox the same way as the Skip row, and calls updateComponents
        // explicitly for the same reason.
        limitLabel.addActionListener(e -> {
            limitEnabled.setSelected(!limitEnabled.isSelected());
            updateComponents();
        });
        panel.add(limitEnabled, c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        limit = new JSpinner(new SpinnerNumberModel(
                GetWorkflowsNodeSettings.LIMIT_DEFAULT_VALUE,
                GetWorkflowsNodeSettings.LIMIT_MINIMUM_VALUE,
                GetWorkflowsNodeSettings.LIMIT_MAXIMUM_VALUE,
                1));
        panel.add(limit, c);

        c.gridy++;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        panel.add(new LabelButton("Result Format:"), c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        // Result Format has no on/off switch, so an empty label takes the checkbox column.
        panel.add(new JLabel(""), c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        resultFormat = new JComboBox<>(GetWorkflowsNodeSettings.MAPPERS);
        resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
        panel.add(resultFormat, c);

        c.gridy++;

        return panel;
    }

    private void updateComponents() {
        skip.setEnabled(skipEnabled.isSelected());
        limit.setEnabled(limitEnabled.isSelected());
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // The value is stored even when the option is disabled; skipEnabled separately records
        // whether it applies.
        nodeSettings.skip((int) skip.getValue());
        nodeSettings.skipEnabled(skipEnabled.isSelected());

        nodeSettings.limit((int) limit.getValue());
        nodeSettings.limitEnabled(limitEnabled.isSelected());

        nodeSettings.resultFormat(((ResponseMapper) resultFormat.getSelectedItem()).identifier());

        // Validation runs before writing, so an InvalidSettingsException aborts the apply and
        // leaves the stored settings untouched.
        nodeSettings.validateSettings();
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        nodeSettings.loadSettingsFrom(settings);

        skip.setValue(nodeSettings.skip());
        skipEnabled.setSelected(nodeSettings.skipEnabled());

        limit.setValue(nodeSettings.limit());
        limitEnabled.setSelected(nodeSettings.limitEnabled());

        resultFormat.setSelectedItem(nodeSettings.getResponseMapper());

        // Required after the setSelected calls above, because they fire no action listeners that
        // would otherwise sync which spinners are enabled.
        updateComponents();
    }
}
