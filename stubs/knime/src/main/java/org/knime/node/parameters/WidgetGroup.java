package org.knime.node.parameters;

/** Stand-in for KNIME's WidgetGroup: a class whose fields are dialog widgets. */
public interface WidgetGroup {
}
