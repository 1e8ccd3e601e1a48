/*
 * Provides an Options tab for optional query parameters: a KNIME version text, and skip and limit
 * counts. Each parameter has a checkbox that turns it on, and the tab also offers a result format
 * choice. Clicking a parameter's label toggles its checkbox, and every toggle runs
 * updateComponents, so a value field is enabled only while its box is checked. Save copies every
 * widget, including disabled ones, into one reused GetCategoriesNodeSettings object, validates it
 * and writes it. Load reads into that same object, pushes the values into the widgets and then
 * syncs the enabled states.
 */
package com.bratavan.knime.nodes.operation.getcategories;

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

/**
 * <code>NodeDialog</code> for the "GetCategories" Node.
 * 
 * @see org.knime.core.node.NodeDialogPane
 */
class GetCategoriesNodeDialog extends NodeDialogPane {
    
    /**
     * A single instance serves for the dialog's lifetime; both save and load go through it, so
     * values from the last load stay until overwritten.
     */
    private final GetCategoriesNodeSettings nodeSettings = new GetCategoriesNodeSettings();

    private JTextField knimeVersion;
    private JCheckBox knimeVersionEnabled;
    private JSpinner skip;
    private JCheckBox skipEnabled;
    private JSpinner limit;
    private JCheckBox limitEnabled;
    /**
     * The list holds ResponseMapper objects, while the settings store only the selected mapper's
     * identifier.
     */
    private JComboBox<ResponseMapper> resultFormat;

    GetCategoriesNodeDialog() {
        this.addTab("Options", this.createOptionsPanel());
    }

    @SuppressWarnings("serial")
    private Component createOptionsPanel() {
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      final GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(2, 2, 2, 2);
      
      // KNIME Version
      c.gridy = 0;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      final LabelButton knimeVersionLabel = new LabelButton("KNIME Version:");
      panel.add(knimeVersionLabel, c);
      // enabled
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      this.knimeVersionEnabled = new JCheckBox();
      // A user click on the checkbox fires an ActionEvent, which re-syncs the value fields.
      this.knimeVersionEnabled.addActionListener(e -> {
        updateComponents();
      });
      knimeVersionLabel.addActionListener(e -> {
        // setSelected does not fire ActionListeners, so updateComponents has to be called
        // explicitly after the toggle.
        this.knimeVersionEnabled.setSelected(!this.knimeVersionEnabled.isSelected());
        updateComponents();
      });
      panel.add(this.knimeVersionEnabled, c);
      // value
      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      this.knimeVersion = new JTextField(30);
      panel.add(this.knimeVersion, c);
      
      // skip
      c.gridy++;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      final LabelButton skipLabel = new LabelButton("Skip:");
      panel.add(skipLabel, c);
      // enabled
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      this.skipEnabled = new JCheckBox();
      this.skipEnabled.addActionListener(e -> {
        updateComponents();
      });
      skipLabel.addActionListener(e -> {
        this.skipEnabled.setSelected(!this.skipEnabled.isSelected());
        updateComponents();
      });
      panel.add(this.skipEnabled, c);
      // value
      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      // The default, range and step of 1 come from the settings constants; saving casts the value
      // to int, so the model must hold Integer values.
      this.skip = new JSpinner(new SpinnerNumberModel(GetCategoriesNodeSettings.SKIP_DEFAULT_VALUE, GetCategoriesNodeSettings.SKIP_MINIMUM_VALUE, GetCategoriesNodeSettings.SKIP_MAXIMUM_VALUE, Integer.valueOf(1)));
      panel.add(this.skip, c);
      
      // limit
      c.gridy++;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      final LabelButton limitLabel = new LabelButton("Limit:");
      panel.add(limitLabel, c);
      // enabled
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      this.limitEnabled = new JCheckBox();
      this.limitEnabled.addActionListener(e -> {
        updateComponents();
      });
      limitLabel.addActionListener(e -> {
        this.limitEnabled.setSelected(!this.limitEnabled.isSelected());
        updateComponents();
      });
      panel.add(this.limitEnabled, c);
      // value
      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      this.limit = new JSpinner(new SpinnerNumberModel(GetCategoriesNodeSettings.LIMIT_DEFAULT_VALUE, GetCategoriesNodeSettings.LIMIT_MINIMUM_VALUE, GetCategoriesNodeSettings.LIMIT_MAXIMUM_VALUE, Integer.valueOf(1)));
      panel.add(this.limit, c);
      
      // result format
      c.gridy++;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      final LabelButton resultFormatLabel = new LabelButton("Result Format:");
      panel.add(resultFormatLabel, c);
      // placeholder where the other rows have their checkbox
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      final JLabel resultFormatEnabled = new JLabel("");
      panel.add(resultFormatEnabled, c);
      // value
      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      this.resultFormat = new JComboBox<>(GetCategoriesNodeSettings.MAPPERS);
      // The renderer decides how each ResponseMapper appears in the list and in the closed combo
      // box.
      this.resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
      panel.add(this.resultFormat, c);
      
      c.gridy++;

      return panel;
    }

    /**
     * Only the enabled state changes; the values stay in place while disabled and are still saved.
     */
    private void updateComponents() {
      this.knimeVersion.setEnabled(this.knimeVersionEnabled.isSelected());
      this.skip.setEnabled(this.skipEnabled.isSelected());
      this.limit.setEnabled(this.limitEnabled.isSelected());
    }

    /**
     * {@inheritDoc}
     * @throws InvalidSettingsException 
     */
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Every value is copied whatever its checkbox says, so a disabled parameter keeps its
        // value and is saved with its flag set to false.
        this.nodeSettings.knimeVersion(this.knimeVersion.getText());
        this.nodeSettings.knimeVersionEnabled(this.knimeVersionEnabled.isSelected());
        this.nodeSettings.skip((int) this.skip.getValue());
        this.nodeSettings.skipEnabled(this.skipEnabled.isSelected());
        this.nodeSettings.limit((int) this.limit.getValue());
        this.nodeSettings.limitEnabled(this.limitEnabled.isSelected());
        this.nodeSettings.resultFormat(((ResponseMapper) this.resultFormat.getSelectedItem()).identifier());
          
        // Validation runs after all fields are set, so it sees the complete state, and it runs
        // before anything is written to settings.
        this.nodeSettings.validateSettings();

        this.nodeSettings.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final PortObjectSpec[] specs) throws NotConfigurableException {

        this.nodeSettings.loadSettingsFrom(settings);

        this.knimeVersion.setText(this.nodeSettings.knimeVersion());
        this.knimeVersionEnabled.setSelected(this.nodeSettings.knimeVersionEnabled());
        this.skip.setValue(this.nodeSettings.skip());
        this.skipEnabled.setSelected(this.nodeSettings.skipEnabled());
        this.limit.setValue(this.nodeSettings.limit());
        this.limitEnabled.setSelected(this.nodeSettings.limitEnabled());
        // The settings resolve their stored identifier to a mapper, and a non-editable JComboBox
        // selects it only if it equals one of its listed items.
        this.resultFormat.setSelectedItem(this.nodeSettings.getResponseMapper());
        
        // The setSelected calls above fire no ActionEvents, so the value fields are synced to the
        // loaded checkbox states here.
        this.updateComponents();
    }
}
