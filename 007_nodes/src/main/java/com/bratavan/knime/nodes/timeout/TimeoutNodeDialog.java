/*
 * Builds a KNIME node dialog whose single "Options" tab holds three integer spinners for the
 * connect, read and write timeouts in seconds. Values travel through one held TimeoutNodeSettings
 * object in both directions. Loading fills that object from the framework's settings and then
 * copies its values into the spinners. Saving checks each spinner for null, copies the values into
 * the object and writes it out. The constructor builds the spinners, so they exist before the
 * framework calls load or save.
 */
package com.bratavan.knime.nodes.timeout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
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

class TimeoutNodeDialog extends NodeDialogPane {

  /**
   * Shared by load and save: loading fills it from stored settings, and saving overwrites its
   * three values before writing.
   */
  private final TimeoutNodeSettings nodeSettings = new TimeoutNodeSettings();

  /**
   * Assigned in createOptionsPanel during construction, so they are non-null whenever the
   * framework calls load or save.
   */
  private JSpinner connectTimeout;
  private JSpinner readTimeout;
  private JSpinner writeTimeout;

  TimeoutNodeDialog() {
    addTab("Options", createOptionsPanel());
  }

  /**
   * Lays out three rows of label, spinner and "Seconds" unit label, resetting gridx to 0 and
   * advancing gridy for each row, with 2-pixel insets around every cell.
   */
  private Component createOptionsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 2, 2, 2);

    c.gridy = 0;
    c.gridx = 0;
    c.anchor = GridBagConstraints.EAST;
    panel.add(new JLabel("Connect Timeout:"), c);
    c.gridx++;
    // Starts at 10 with a floor of 0 and a step of 1, so the arrows cannot go negative;
    // loadSettingsFrom replaces the 10 with the stored value.
    connectTimeout = new JSpinner(new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 1));
    setColumns(connectTimeout);
    panel.add(connectTimeout, c);
    c.gridx++;
    panel.add(new JLabel("Seconds"), c);

    c.gridy++;
    c.gridx = 0;
    c.anchor = GridBagConstraints.EAST;
    panel.add(new JLabel("Read Timeout:"), c);
    c.gridx++;
    readTimeout = new JSpinner(new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 1));
    setColumns(readTimeout);
    panel.add(readTimeout, c);
    c.gridx++;
    panel.add(new JLabel("Seconds"), c);

    c.gridy++;
    c.gridx = 0;
    c.anchor = GridBagConstraints.EAST;
    panel.add(new JLabel("Write Timeout:"), c);
    c.gridx++;
    writeTimeout = new JSpinner(new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 1));
    setColumns(writeTimeout);
    panel.add(writeTimeout, c);
    c.gridx++;
    panel.add(new JLabel("Seconds"), c);

    return panel;
  }

  /**
   * The cast relies on a number model producing a JSpinner.DefaultEditor subclass; 10 columns sets
   * the field's preferred width.
   */
  private static void setColumns(final JSpinner spinner) {
    Component editor = spinner.getEditor();
    JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
    textField.setColumns(10);
  }

  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
    if (connectTimeout.getValue() == null) {
      throw new InvalidSettingsException("Value for connect timeout is required.");
    }
    if (readTimeout.getValue() == null) {
      throw new InvalidSettingsException("Value for read timeout is required.");
    }
    if (writeTimeout.getValue() == null) {
      throw new InvalidSettingsException("Value for write timeout is required.");
    }
    // The null checks above must run first, because the Number cast and unboxing would otherwise
    // fail on a null value.
    nodeSettings.connectTimeout(((Number) connectTimeout.getValue()).intValue());
    nodeSettings.readTimeout(((Number) readTimeout.getValue()).intValue());
    nodeSettings.writeTimeout(((Number) writeTimeout.getValue()).intValue());
    nodeSettings.saveSettingsTo(settings);
  }

  @Override
  protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
      throws NotConfigurableException {
    // Settings are loaded before the spinners are set, so the getters return the stored values
    // rather than earlier ones.
    nodeSettings.loadSettingsFrom(settings);
    connectTimeout.setValue(nodeSettings.connectTimeout());
    readTimeout.setValue(nodeSettings.readTimeout());
    writeTimeout.setValue(nodeSettings.writeTimeout());
  }

}
