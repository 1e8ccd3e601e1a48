/*
 * Builds the options dialog for a KNIME node as one Swing tab: a KNIME version text field switched
 * on and off by a checkbox, an ID text field and a result-format combo box. The widgets are
 * mirrored through the dialog's own GetCategoryNodeSettings. loadSettingsFrom fills that object
 * from stored settings and then copies its values into the widgets. saveSettingsTo copies the
 * widgets back into it, validates and writes. updateComponents keeps the version field's enabled
 * state in step with the checkbox and is called after every change to the checkbox, including
 * changes made in code.
 */
package com.bratavan.knime.nodes.operation.getcategory;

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

class GetCategoryNodeDialog extends NodeDialogPane {

    /**
     * Kept for the dialog's lifetime as the bridge between widgets and stored settings; each save
     * sets all four values on it before writing.
     */
    private final GetCategoryNodeSettings nodeSettings = new GetCategoryNodeSettings();

    private JTextField knimeVersion;
    private JCheckBox knimeVersionEnabled;
    private JTextField brataVanId;
    private JComboBox<ResponseMapper> resultFormat;

    GetCategoryNodeDialog() {
        addTab("Options", createOptionsPanel());
    }

    @SuppressWarnings("Duplicates")
    private Component createOptionsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // One constraints object serves every cell, so each row resets gridx, weightx, fill and
        // anchor; otherwise values from the previous cell would carry over.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2,2,2,2);
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        LabelButton knimeVersionLabel = new LabelButton("KNIME Version:");
        panel.add(knimeVersionLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        knimeVersionEnabled = new JCheckBox();
        knimeVersionEnabled.addActionListener(e -> updateComponents());
        // Clicking the label flips the checkbox, and because setSelected fires no action event,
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
        LabelButton brataVanIdLabel = new LabelButton("BrataVan ID:");
        panel.add(brataVanIdLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        // An empty label fills the checkbox column so this row's text field sits in the third
        // column, lined up with the version field above.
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
        // The choices come from MAPPERS, and the renderer set next decides how each mapper is
        // displayed.
        resultFormat = new JComboBox<>(GetCategoryNodeSettings.MAPPERS);
        resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
        panel.add(resultFormat, c);

        c.gridy++;
        return panel;
    }

    /**
     * Disabling leaves the typed text in place, so saveSettingsTo still stores it along with the
     * unchecked flag.
     */
    private void updateComponents() {
        this.knimeVersion.setEnabled(this.knimeVersionEnabled.isSelected());
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        nodeSettings.knimeVersion(knimeVersion.getText());
        nodeSettings.knimeVersionEnabled(knimeVersionEnabled.isSelected());
        nodeSettings.brataVanId(brataVanId.getText());
        // Only the mapper's identifier string goes into the settings; this cast and call need a
        // selected item.
        nodeSettings.resultFormat(((ResponseMapper) resultFormat.getSelectedItem()).identifier());
        // Validation comes before writing, so if validateSettings throws, saveSettingsTo below is
        // never reached.
        nodeSettings.validateSettings();
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
        nodeSettings.loadSettingsFrom(settings);
        knimeVersion.setText(nodeSettings.knimeVersion());
        knimeVersionEnabled.setSelected(nodeSettings.knimeVersionEnabled());
        brataVanId.setText(nodeSettings.brataVanId());
        resultFormat.setSelectedItem(nodeSettings.getResponseMapper());
        // Needed because setSelected above fires no action listener; without it the field's
        // enabled state would not match the loaded checkbox.
        updateComponents();
    }
}
