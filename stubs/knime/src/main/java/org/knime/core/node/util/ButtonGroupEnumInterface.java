package org.knime.core.node.util;

/** Stand-in for KNIME's ButtonGroupEnumInterface: one choice of a button group. */
public interface ButtonGroupEnumInterface {

    String getText();

    String getActionCommand();

    String getToolTip();

    boolean isDefault();
}
