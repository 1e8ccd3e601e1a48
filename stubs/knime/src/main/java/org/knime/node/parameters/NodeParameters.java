package org.knime.node.parameters;

import org.knime.core.node.InvalidSettingsException;

/** Stand-in for KNIME's NodeParameters: a node's settings as annotated fields, persisted by field name. */
public interface NodeParameters extends WidgetGroup {

    default void validate() throws InvalidSettingsException {
        // valid unless the parameters say otherwise
    }
}
