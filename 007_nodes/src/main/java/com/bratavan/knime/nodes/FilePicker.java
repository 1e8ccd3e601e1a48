/*
 * A text field holding a file path sits next to a button that opens an open-file dialog. Choosing
 * a file writes its absolute path into the field, while cancelling leaves the field unchanged.
 * getFile and setFile read and write the field text directly, so a typed path is returned exactly
 * as entered.
 */
package com.bratavan.knime.nodes;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public final class FilePicker extends JPanel {

  private final JTextField filenameField;
  private final JButton selectButton;

  public FilePicker() {
    this.setLayout(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();

    // grid position
    c.gridx = 0;
    c.gridy = 0;

    // constraints
    c.weightx = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    filenameField = new JTextField(15);
    this.add(filenameField, c);

    c.gridx++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    selectButton = new JButton("Select file …");
    this.add(selectButton, c);

    // listeners
    selectButton.addActionListener(e -> {
      // A new chooser is made on each click and starts from the path currently in the field, so
      // the field is the only state carried between dialogs.
      final JFileChooser fileChooser = new JFileChooser();
      fileChooser.setCurrentDirectory(new File(getFile()));
      final int result = fileChooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        filenameField.setText(fileChooser.getSelectedFile().getAbsolutePath());
      }
    });
  }

  /**
   * Disabling makes the field read-only rather than disabled, and blocks the select button.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    filenameField.setEditable(enabled);
    selectButton.setEnabled(enabled);
  }

  public String getFile() {
    return filenameField.getText();
  }

  public void setFile(String file) {
    filenameField.setText(file);
  }
}
