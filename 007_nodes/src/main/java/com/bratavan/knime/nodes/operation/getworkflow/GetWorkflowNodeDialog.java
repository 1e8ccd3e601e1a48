/*
 * Builds a one-tab KNIME options dialog with an ID text field and a result-format combo box, and
 * moves values between those widgets and a GetWorkflowNodeSettings object. When the dialog opens,
 * loadSettingsFrom reads the stored settings into that object and then into the widgets. When the
 * user applies, saveSettingsTo copies the widgets back into the same object, validates it and
 * writes it out. The constructor builds the widgets, so they exist before either callback runs.
 */
package com.bratavan.knime.nodes.operation.getworkflow;

import com.bratavan.knime.nodes.LabelButton;
import com.bratavan.knime.nodes.ResponseMapper;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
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
 * Options dialog with one row for the BrataVan ID and one for the result format; the edited values
 * live in a private settings object.
 */
class GetWorkflowNodeDialog extends NodeDialogPane {
    /**
     * Reused by every load and save, so between openings it keeps whatever was last loaded or
     * applied.
     */
    private final GetWorkflowNodeSettings nodeSettings = new GetWorkflowNodeSettings();

    private JTextField brataVanId;

    private JComboBox<ResponseMapper> resultFormat;

    GetWorkflowNodeDialog() {
        super();
        addTab("Options", createOptionsPanel());
    }

    private Component createOptionsPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // One constraints object serves every cell, so each row resets gridx, weightx, fill and
        // anchor; any field left unset carries over from the previous cell.
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);

        c.gridy = 0;

        c.gridx = 0;
        c.weightx = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        final LabelButton brataVanIdLabel = new LabelButton("BrataVan ID:");
        panel.add(brataVanIdLabel, c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        // The blank label fills the middle column so the input lands in column 2 of the
        // three-column grid.
        panel.add(new JLabel(""), c);

        c.gridx++;
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        brataVanId = new JTextField(30);
        panel.add(brataVanId, c);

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
        resultFormat = new JComboBox<>(GetWorkflowNodeSettings.MAPPERS);
        resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
        panel.add(resultFormat, c);

        c.gridy++;

        return panel;
    }

    private void updateComponents() {
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        nodeSettings.brataVanId(brataVanId.getText());

        // Only the chosen mapper's identifier goes into the settings; on load, the mapper returned
        // by getResponseMapper is selected.
        nodeSettings.resultFormat(((ResponseMapper) resultFormat.getSelectedItem()).identifier());

        // Validation runs before writing, so an InvalidSettingsException stops the apply before
        // anything reaches the store, though nodeSettings already holds the new values.
        nodeSettings.validateSettings();
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        nodeSettings.loadSettingsFrom(settings);

        brataVanId.setText(nodeSettings.brataVanId());

        resultFormat.setSelectedItem(nodeSettings.getResponseMapper());

        updateComponents();
    }
}
