/*
 * Provides the settings dialog for a node-image request, shown as a single "Options" tab of
 * labelled rows. Each optional parameter row pairs an enable checkbox with a value control, and
 * updateComponents greys a control whenever its checkbox is cleared. updateComponents also
 * rebuilds the result-format list from GetNodeImageNodeSettings.MAPPERS so that it holds only
 * mappers supporting the chosen response type. loadSettingsFrom and saveSettingsTo copy values
 * between the controls and one shared GetNodeImageNodeSettings instance, which then reads from or
 * writes to the KNIME settings object.
 */
package com.bratavan.knime.nodes.operation.getnodeimage;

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
 * Dialog for the node-image request. Each optional parameter sits in a row of label, enable
 * checkbox and value control. The BrataVan ID, response type and result format rows have no
 * checkbox and are always editable.
 */
class GetNodeImageNodeDialog extends NodeDialogPane {

  /**
   * A single settings instance is reused for every load and save, so it holds the values of the
   * most recent load or save between calls.
   */
  private final GetNodeImageNodeSettings nodeSettings;

  /**
   * Every optional value control has a matching *Enabled checkbox. The checkbox only greys the
   * control, and both the value and the flag are saved regardless, so a disabled value is kept for
   * later.
   */
  private JTextField knimeVersion;
  private JCheckBox knimeVersionEnabled;
  private JComboBox<String> executionState;
  private JCheckBox executionStateEnabled;
  private JCheckBox addNodeName;
  private JCheckBox addNodeNameEnabled;
  private JSpinner width;
  private JCheckBox widthEnabled;
  private JSpinner height;
  private JCheckBox heightEnabled;
  private JSpinner canvasWidth;
  private JCheckBox canvasWidthEnabled;
  private JSpinner canvasHeight;
  private JCheckBox canvasHeightEnabled;
  private JTextField backgroundColor;
  private JCheckBox backgroundColorEnabled;
  private JComboBox<String> imageType;
  private JCheckBox imageTypeEnabled;
  private JTextField brataVanId;
  private JComboBox<String> responseType;
  private JComboBox<ResponseMapper> resultFormat;

  GetNodeImageNodeDialog() {
    this.nodeSettings = new GetNodeImageNodeSettings();
    // Every control field is assigned inside createOptionsPanel, so updateComponents,
    // loadSettingsFrom and saveSettingsTo all depend on this call having run in the constructor.
    addTab("Options", createOptionsPanel());
  }

  /**
   * Lays out a three-column grid with one shared constraints object: column 0 holds the
   * right-aligned label, column 1 holds the checkbox or a blank placeholder, and column 2 holds
   * the value control, which alone gets weightx 1 and stretches horizontally. Each row resets
   * gridx, weightx, fill and anchor because the constraints object carries its values over from
   * the previous row.
   */
  private Component createOptionsPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    final GridBagConstraints c = new GridBagConstraints();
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
    knimeVersionEnabled.addActionListener(e -> updateComponents());
    // Clicking the label toggles its checkbox. updateComponents is then called explicitly because
    // setSelected does not fire the checkbox's own action listener.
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
    final LabelButton executionStateLabel = new LabelButton("Execution State:");
    panel.add(executionStateLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    executionStateEnabled = new JCheckBox();
    executionStateEnabled.addActionListener(e -> updateComponents());
    executionStateLabel.addActionListener(e -> {
      executionStateEnabled.setSelected(!executionStateEnabled.isSelected());
      updateComponents();
    });
    panel.add(executionStateEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    // A JComboBox built from an array starts with the first element selected, and loadSettingsFrom
    // later replaces that selection with the stored value.
    executionState = new JComboBox<String>(GetNodeImageNodeSettings.EXECUTION_STATE_VALUES);
    panel.add(executionState, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton addNodeNameLabel = new LabelButton("Add Node Name:");
    panel.add(addNodeNameLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    addNodeNameEnabled = new JCheckBox();
    addNodeNameEnabled.addActionListener(e -> updateComponents());
    addNodeNameLabel.addActionListener(e -> {
      addNodeNameEnabled.setSelected(!addNodeNameEnabled.isSelected());
      updateComponents();
    });
    panel.add(addNodeNameEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    // The checkbox state is the parameter value. The "true" caption is only display text, and
    // saveSettingsTo reads isSelected, not the caption.
    addNodeName = new JCheckBox("true");
    panel.add(addNodeName, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton widthLabel = new LabelButton("Width:");
    panel.add(widthLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    widthEnabled = new JCheckBox();
    widthEnabled.addActionListener(e -> updateComponents());
    widthLabel.addActionListener(e -> {
      widthEnabled.setSelected(!widthEnabled.isSelected());
      updateComponents();
    });
    panel.add(widthEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    // The spinner is bounded by the settings' minimum and maximum with step 1, and it starts at
    // the default. Its values are Integer, which lets saveSettingsTo unbox getValue with an (int)
    // cast.
    width = new JSpinner(new SpinnerNumberModel(GetNodeImageNodeSettings.WIDTH_DEFAULT_VALUE, GetNodeImageNodeSettings.WIDTH_MINIMUM_VALUE, GetNodeImageNodeSettings.WIDTH_MAXIMUM_VALUE, Integer.valueOf(1)));
    panel.add(width, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton heightLabel = new LabelButton("Height:");
    panel.add(heightLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    heightEnabled = new JCheckBox();
    heightEnabled.addActionListener(e -> updateComponents());
    heightLabel.addActionListener(e -> {
      heightEnabled.setSelected(!heightEnabled.isSelected());
      updateComponents();
    });
    panel.add(heightEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    height = new JSpinner(new SpinnerNumberModel(GetNodeImageNodeSettings.HEIGHT_DEFAULT_VALUE, GetNodeImageNodeSettings.HEIGHT_MINIMUM_VALUE, GetNodeImageNodeSettings.HEIGHT_MAXIMUM_VALUE, Integer.valueOf(1)));
    panel.add(height, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton canvasWidthLabel = new LabelButton("Canvas Width:");
    panel.add(canvasWidthLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    canvasWidthEnabled = new JCheckBox();
    canvasWidthEnabled.addActionListener(e -> updateComponents());
    canvasWidthLabel.addActionListener(e -> {
      canvasWidthEnabled.setSelected(!canvasWidthEnabled.isSelected());
      updateComponents();
    });
    panel.add(canvasWidthEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    canvasWidth = new JSpinner(new SpinnerNumberModel(GetNodeImageNodeSettings.CANVAS_WIDTH_DEFAULT_VALUE, GetNodeImageNodeSettings.CANVAS_WIDTH_MINIMUM_VALUE, GetNodeImageNodeSettings.CANVAS_WIDTH_MAXIMUM_VALUE, Integer.valueOf(1)));
    panel.add(canvasWidth, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton canvasHeightLabel = new LabelButton("Canvas Height:");
    panel.add(canvasHeightLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    canvasHeightEnabled = new JCheckBox();
    canvasHeightEnabled.addActionListener(e -> updateComponents());
    canvasHeightLabel.addActionListener(e -> {
      canvasHeightEnabled.setSelected(!canvasHeightEnabled.isSelected());
      updateComponents();
    });
    panel.add(canvasHeightEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    canvasHeight = new JSpinner(new SpinnerNumberModel(GetNodeImageNodeSettings.CANVAS_HEIGHT_DEFAULT_VALUE, GetNodeImageNodeSettings.CANVAS_HEIGHT_MINIMUM_VALUE, GetNodeImageNodeSettings.CANVAS_HEIGHT_MAXIMUM_VALUE, Integer.valueOf(1)));
    panel.add(canvasHeight, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton backgroundColorLabel = new LabelButton("Background Color:");
    panel.add(backgroundColorLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    backgroundColorEnabled = new JCheckBox();
    backgroundColorEnabled.addActionListener(e -> updateComponents());
    backgroundColorLabel.addActionListener(e -> {
      backgroundColorEnabled.setSelected(!backgroundColorEnabled.isSelected());
      updateComponents();
    });
    panel.add(backgroundColorEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    backgroundColor = new JTextField(30);
    panel.add(backgroundColor, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton imageTypeLabel = new LabelButton("Image Type:");
    panel.add(imageTypeLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    imageTypeEnabled = new JCheckBox();
    imageTypeEnabled.addActionListener(e -> updateComponents());
    imageTypeLabel.addActionListener(e -> {
      imageTypeEnabled.setSelected(!imageTypeEnabled.isSelected());
      updateComponents();
    });
    panel.add(imageTypeEnabled, c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    imageType = new JComboBox<String>(GetNodeImageNodeSettings.IMAGE_TYPE_VALUES);
    panel.add(imageType, c);
    c.gridy++;

    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    final LabelButton brataVanIdLabel = new LabelButton("BrataVan ID:");
    panel.add(brataVanIdLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    // A blank label fills column 1 of each row that has no checkbox, so the value control still
    // lands in column 2 and lines up with the rows above.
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
    panel.add(new JLabel("Response Type:"), c);
    c.gridx++;
    panel.add(new JLabel(""), c);
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    responseType = new JComboBox<String>(GetNodeImageNodeSettings.RESPONSE_TYPE_VALUES);
    // Changing the response type re-filters the result formats. The listener is added only after
    // the combo box has set its initial selection, so no event fires while resultFormat is still
    // unassigned.
    responseType.addActionListener(e -> updateComponents());
    panel.add(responseType, c);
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
    // Until updateComponents runs for the first time, this list holds every mapper, unfiltered.
    resultFormat = new JComboBox<ResponseMapper>(GetNodeImageNodeSettings.MAPPERS);
    // The custom renderer controls how each ResponseMapper appears in the list, since the items
    // are mapper objects rather than strings.
    resultFormat.setRenderer(new ResponseMapper.ListCellRenderer());
    panel.add(resultFormat, c);
    c.gridy++;

    return panel;
  }

  /**
   * Syncs each value control's enabled state with its checkbox, then rebuilds the result-format
   * list for the current response type. It runs after every checkbox toggle, every label click,
   * every response-type change and at the end of loadSettingsFrom.
   */
  private void updateComponents() {
    knimeVersion.setEnabled(knimeVersionEnabled.isSelected());
    executionState.setEnabled(executionStateEnabled.isSelected());
    addNodeName.setEnabled(addNodeNameEnabled.isSelected());
    width.setEnabled(widthEnabled.isSelected());
    height.setEnabled(heightEnabled.isSelected());
    canvasWidth.setEnabled(canvasWidthEnabled.isSelected());
    canvasHeight.setEnabled(canvasHeightEnabled.isSelected());
    backgroundColor.setEnabled(backgroundColorEnabled.isSelected());
    imageType.setEnabled(imageTypeEnabled.isSelected());
    // offer only the result formats that support the chosen response type
    final Object previousSelection = resultFormat.getSelectedItem();
    // The rebuilt list uses DefaultComboBoxModel, which auto-selects the first item added to an
    // empty list.
    resultFormat.removeAllItems();
    for (final ResponseMapper mapper : GetNodeImageNodeSettings.MAPPERS)
      if (mapper.supportsResponseType((String) responseType.getSelectedItem()))
        resultFormat.addItem(mapper);
    // A non-editable JComboBox matches this item by equals and ignores an object that is not in
    // the list. For example, if mapper X was selected and the new response type supports only A
    // and B, the list becomes [A, B] and A stays selected. If nothing was selected before, the
    // selection is set to null.
    resultFormat.setSelectedItem(previousSelection);
  }

  @Override
  protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    // Values of disabled rows are written as well, so the enable flags alone decide which
    // parameters are active.
    nodeSettings.knimeVersion(knimeVersion.getText());
    nodeSettings.knimeVersionEnabled(knimeVersionEnabled.isSelected());
    nodeSettings.executionState((String) executionState.getSelectedItem());
    nodeSettings.executionStateEnabled(executionStateEnabled.isSelected());
    nodeSettings.addNodeName(addNodeName.isSelected());
    nodeSettings.addNodeNameEnabled(addNodeNameEnabled.isSelected());
    // The spinner value is an Integer, so this cast unboxes it. The value is taken from the
    // spinner model.
    nodeSettings.width((int) width.getValue());
    nodeSettings.widthEnabled(widthEnabled.isSelected());
    nodeSettings.height((int) height.getValue());
    nodeSettings.heightEnabled(heightEnabled.isSelected());
    nodeSettings.canvasWidth((int) canvasWidth.getValue());
    nodeSettings.canvasWidthEnabled(canvasWidthEnabled.isSelected());
    nodeSettings.canvasHeight((int) canvasHeight.getValue());
    nodeSettings.canvasHeightEnabled(canvasHeightEnabled.isSelected());
    nodeSettings.backgroundColor(backgroundColor.getText());
    nodeSettings.backgroundColorEnabled(backgroundColorEnabled.isSelected());
    nodeSettings.imageType((String) imageType.getSelectedItem());
    nodeSettings.imageTypeEnabled(imageTypeEnabled.isSelected());
    nodeSettings.brataVanId(brataVanId.getText());
    nodeSettings.responseType((String) responseType.getSelectedItem());
    // Only the mapper's identifier is stored, not the mapper object. Loading maps it back through
    // getResponseMapper.
    nodeSettings.resultFormat(((ResponseMapper) resultFormat.getSelectedItem()).identifier());

    // Validation runs before anything is written, so if it throws InvalidSettingsException the
    // method exits and the settings object is left unchanged.
    nodeSettings.validateSettings();
    nodeSettings.saveSettingsTo(settings);
  }

  @Override
  protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
    // The stored settings are read into the shared instance first, and every control below is
    // filled from that instance.
    nodeSettings.loadSettingsFrom(settings);
    knimeVersion.setText(nodeSettings.knimeVersion());
    knimeVersionEnabled.setSelected(nodeSettings.knimeVersionEnabled());
    // The combo box keeps its current selection when the stored value is not one of its items,
    // because it matches items by equals.
    executionState.setSelectedItem(nodeSettings.executionState());
    executionStateEnabled.setSelected(nodeSettings.executionStateEnabled());
    addNodeName.setSelected(nodeSettings.addNodeName());
    addNodeNameEnabled.setSelected(nodeSettings.addNodeNameEnabled());
    width.setValue(nodeSettings.width());
    widthEnabled.setSelected(nodeSettings.widthEnabled());
    height.setValue(nodeSettings.height());
    heightEnabled.setSelected(nodeSettings.heightEnabled());
    canvasWidth.setValue(nodeSettings.canvasWidth());
    canvasWidthEnabled.setSelected(nodeSettings.canvasWidthEnabled());
    canvasHeight.setValue(nodeSettings.canvasHeight());
    canvasHeightEnabled.setSelected(nodeSettings.canvasHeightEnabled());
    backgroundColor.setText(nodeSettings.backgroundColor());
    backgroundColorEnabled.setSelected(nodeSettings.backgroundColorEnabled());
    imageType.setSelectedItem(nodeSettings.imageType());
    imageTypeEnabled.setSelected(nodeSettings.imageTypeEnabled());
    brataVanId.setText(nodeSettings.brataVanId());
    // The response type must be set before the result format. When the selection changes, the
    // response-type listener re-filters the format list, so a format selected earlier could be
    // replaced by the first supported mapper.
    responseType.setSelectedItem(nodeSettings.responseType());
    resultFormat.setSelectedItem(nodeSettings.getResponseMapper());

    // The checkboxes were set with setSelected, which fires no action listeners, so this call is
    // what greys the disabled controls. It also rebuilds the format list once more, keeping the
    // loaded format when the current response type supports it.
    updateComponents();
  }
}
