package org.knime.core.node;

import java.util.Optional;

import javax.swing.event.ChangeListener;

import org.knime.core.node.workflow.FlowVariable;

/**
 * Stand-in for KNIME's FlowVariableModel: whether a dialog field is overridden by a flow variable. The stand-in's
 * engine hands no variables to the settings, so no field is ever overridden.
 */
public final class FlowVariableModel {

    private final String key;

    FlowVariableModel(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isVariableReplacementEnabled() {
        return false;
    }

    public Optional<FlowVariable> getVariableValue() {
        return Optional.empty();
    }

    /** Nothing changes the replacement, so the listener is never called. */
    public void addChangeListener(final ChangeListener listener) {
        // no replacement to change
    }
}
