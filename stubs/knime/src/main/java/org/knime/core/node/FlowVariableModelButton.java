package org.knime.core.node;

import javax.swing.JButton;

/** Stand-in for KNIME's FlowVariableModelButton: the "v" button beside a field; no variable can be picked here. */
public final class FlowVariableModelButton extends JButton {

    private static final long serialVersionUID = 1L;

    private final transient FlowVariableModel model;

    public FlowVariableModelButton(final FlowVariableModel model) {
        super("v");
        this.model = model;
        setToolTipText("No flow variables to pick for " + model.getKey());
    }

    public FlowVariableModel getFlowVariableModel() {
        return model;
    }
}
