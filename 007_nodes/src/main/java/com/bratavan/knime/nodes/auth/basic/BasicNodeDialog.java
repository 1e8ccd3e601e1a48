/*
 * Provides an Options tab with username and password fields for the node's settings. The
 * constructor builds the fields, so they exist before either settings callback runs. On save, both
 * values must be non-empty; they are then copied into a BasicNodeSettings object and serialized
 * through DefaultNodeSettings. On load, the settings are deserialized into a replacement object
 * and shown in the two fields.
 */
package com.bratavan.knime.nodes.auth.basic;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.setting.credentials.Credentials;

/**
 * <code>NodeDialog</code> for the "BasicAuth" Node, asking for a username
 * and a password.
 * 
 * @see org.knime.core.node.NodeDialogPane
 */
class BasicNodeDialog extends NodeDialogPane {
    
    /**
     * Holds the settings from the last load; save overwrites its fields, and load swaps in a new
     * instance.
     */
    private BasicNodeSettings nodeSettings = new BasicNodeSettings();

    private JTextField username;
    private JPasswordField password;

    BasicNodeDialog() {
        this.addTab("Options", this.createOptionsPanel());
    }

    /**
     * Two rows, each with a right-aligned label in column 0 and a field in column 1 that takes all
     * extra width (weightx 1).
     */
    private Component createOptionsPanel() {
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      final GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(2, 2, 2, 2);
      
      // Username
      c.gridy = 0;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      panel.add(new JLabel("Username:"), c);
      // value
      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      this.username = new JTextField(30);
      panel.add(this.username, c);
      
      // Password
      c.gridy++;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      panel.add(new JLabel("Password:"), c);
      // value
      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      this.password = new JPasswordField(30);
      panel.add(this.password, c);
      
      return panel;
    }

    /**
     * {@inheritDoc}
     * @throws InvalidSettingsException 
     */
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Both checks run before nodeSettings is touched, so a rejected save leaves the object as
        // it was last loaded.
        if (this.username.getText().isEmpty()) {
          throw new InvalidSettingsException("Value for username is required.");
        }
        if (this.password.getText().isEmpty()) {
          throw new InvalidSettingsException("Value for password is required.");
        }

        this.nodeSettings.username = this.username.getText();
        // The password is stored wrapped in a Credentials object, while the username is kept as a
        // separate plain field.
        this.nodeSettings.password = new Credentials("", this.password.getText());

        DefaultNodeSettings.saveSettings(BasicNodeSettings.class, this.nodeSettings, settings);
    }

    /**
     * {@inheritDoc}
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final PortObjectSpec[] specs) throws NotConfigurableException {

        try {
            this.nodeSettings = DefaultNodeSettings.loadSettings(settings, BasicNodeSettings.class);
        } catch (InvalidSettingsException e) {
            // NotConfigurableException is the only checked exception this callback declares, so a
            // deserialization failure is rethrown as one, keeping its message.
            throw new NotConfigurableException(e.getMessage());
        }

        this.username.setText(this.nodeSettings.username);
        // The password shown in the field is read back out of the stored Credentials.
        this.password.setText(this.nodeSettings.password.getPassword());
    }
}
