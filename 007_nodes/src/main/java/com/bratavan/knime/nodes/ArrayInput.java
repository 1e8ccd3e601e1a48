/*
 * Builds a single-column list of rows, each holding one input component plus "–" and "+" buttons,
 * and reads or writes their contents as a string array. A static factory picks the row kind (text
 * fields, combo boxes over fixed choices, or file pickers) by supplying a function that the panel
 * calls whenever it needs a new row. The panel passes itself to that function so each row's
 * buttons can call back into removeRow and addRowAfter. Several methods cast every child to
 * ArrayInputRow without checking, so only rows may be added to this panel. setValues rebuilds all
 * rows from an array and getValues reads them back in display order.
 */
package com.bratavan.knime.nodes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public final class ArrayInput extends JPanel {

  /**
   * Called by createInputRow for every new row; it receives this panel so the new row can wire its
   * buttons back to it.
   */
  private Function<ArrayInput, ? extends ArrayInputRow<?>> rowFactory;

  /**
   * Lays out the wrapped component stretched across the width, followed by two buttons fixed at 40
   * pixels wide. Subclasses map getValue and setValue onto their component's own text API.
   */
  private static abstract class ArrayInputRow<C extends JComponent> extends JPanel {

    protected final C component;

    private final JButton removeButton;
    private final JButton addButton;

    ArrayInputRow(ArrayInput parent, C component) {
      this.component = component;

      this.setLayout(new GridBagLayout());
      final GridBagConstraints c = new GridBagConstraints();

      // grid position
      c.gridx = 0;
      // A fresh GridBagConstraints has gridy RELATIVE (-1), so incrementing it places every cell
      // on row 0.
      c.gridy++;

      // constraints
      c.weightx = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      this.add(component, c);

      c.gridx++;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      removeButton = new JButton("–");
      Dimension removeButtonSize = removeButton.getPreferredSize();
      removeButtonSize.width = 40;
      removeButton.setPreferredSize(removeButtonSize);
      // The listener captures the row itself, so the parent can find the row among its children
      // when the button is pressed.
      removeButton.addActionListener(e -> {
        parent.removeRow(ArrayInputRow.this);
      });
      this.add(removeButton, c);

      c.gridx++;
      addButton = new JButton("+");
      Dimension addButtonSize = addButton.getPreferredSize();
      addButtonSize.width = 40;
      addButton.setPreferredSize(addButtonSize);
      addButton.addActionListener(e -> {
        parent.addRowAfter(ArrayInputRow.this);
      });
      this.add(addButton, c);
    }

    /**
     * Component.setEnabled does not reach child components, so the inner component and both
     * buttons are switched here explicitly.
     */
    @Override
    public final void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      this.component.setEnabled(enabled);
      this.removeButton.setEnabled(enabled);
      this.addButton.setEnabled(enabled);
    }

    abstract String getValue();

    abstract void setValue(String value);
  }

  private final static class TextFieldArrayInputRow extends ArrayInputRow<JTextField> {

    TextFieldArrayInputRow(ArrayInput parent) {
      super(parent, new JTextField(15));
    }

    @Override
    String getValue() {
      return component.getText();
    }

    @Override
    void setValue(String value) {
      component.setText(value);
    }
  }

  private final static class ComboBoxArrayInputRow extends ArrayInputRow<JComboBox<String>> {

    ComboBoxArrayInputRow(ArrayInput parent, String[] values) {
      super(parent, new JComboBox<String>(values));
    }

    @Override
    String getValue() {
      // Returns null when nothing is selected, which is the case for an empty choices array.
      return (String) component.getSelectedItem();
    }

    @Override
    void setValue(String value) {
      component.setSelectedItem(value);
    }
  }

  private final static class FilePickerArrayInputRow extends ArrayInputRow<FilePicker> {

    FilePickerArrayInputRow(ArrayInput parent) {
      super(parent, new FilePicker());
    }

    @Override
    String getValue() {
      return component.getFile();
    }

    @Override
    void setValue(String value) {
      component.setFile(value);
    }
  }

  /**
   * GridLayout(0, 1) gives one column with one equal-height row per child, and the panel starts
   * with a single input row.
   */
  private ArrayInput(Function<ArrayInput, ? extends ArrayInputRow<?>> rowFactory) {
    this.setLayout(new GridLayout(0, 1));

    this.rowFactory = rowFactory;

    this.add(createInputRow());
  }

  public static ArrayInput textFields() {
    return new ArrayInput(input -> new ArrayInput.TextFieldArrayInputRow(input));
  }

  public static ArrayInput comboBoxes(String[] values) {
    return new ArrayInput(input -> new ArrayInput.ComboBoxArrayInputRow(input, values));
  }

  public static ArrayInput filePickers() {
    return new ArrayInput(input -> new ArrayInput.FilePickerArrayInputRow(input));
  }

  private void addRowAfter(ArrayInputRow<?> arrayInputRow) {
    // The insertion index is one past the clicked row. For example, pressing "+" on the second row
    // (index 1) inserts the new row at index 2, directly below it.
    int index = Arrays.asList(this.getComponents()).indexOf(arrayInputRow) + 1;
    this.add(createInputRow(), index);
    // The row count has just changed, so the remove-button rule is recomputed for all rows.
    this.enableDisableRemoveButton();
    this.revalidate();
  }

  private void removeRow(ArrayInputRow<?> arrayInputRow) {
    this.remove(arrayInputRow);
    this.enableDisableRemoveButton();
    this.revalidate();
  }

  private void enableDisableRemoveButton() {
    // the last remaining row cannot be removed
    boolean canRemove = this.isEnabled() && this.getComponentCount() > 1;
    for (Component component : this.getComponents()) {
      final ArrayInputRow<?> row = (ArrayInputRow<?>) component;
      row.removeButton.setEnabled(canRemove);
    }
  }

  /**
   * Propagates the state to every row and then reapplies the remove rule, because
   * row.setEnabled(true) would otherwise also re-enable a lone row's remove button.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    for (Component component : this.getComponents()) {
      component.setEnabled(enabled);
    }
    this.enableDisableRemoveButton();
  }

  public final String[] getValues() {
    // The array has one slot per row, filled in display order.
    final String[] values = new String[this.getComponents().length];
    for (int i = 0; i < this.getComponentCount(); i++) {
      final ArrayInputRow<?> row = (ArrayInputRow<?>) this.getComponent(i);
      values[i] = row.getValue();
    }
    return values;
  }

  public final void setValues(String[] values) {
    // Every existing row is discarded; an empty array leaves the panel with no rows at all.
    this.removeAll();
    for (int i = 0; i < values.length; i++) {
      final ArrayInputRow<?> row = createInputRow();
      row.setValue(values[i]);
      // Rows created here start enabled, so they take the panel's state; the remove-button rule
      // is reapplied below.
      row.setEnabled(this.isEnabled());
      this.add(row, i);
    }
    this.enableDisableRemoveButton();
  }

  /**
   * Each call builds a new, independent row through the factory chosen at construction.
   */
  private final ArrayInputRow<?> createInputRow() {
    return rowFactory.apply(this);
  }
}
