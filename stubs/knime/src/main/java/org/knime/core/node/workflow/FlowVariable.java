package org.knime.core.node.workflow;

/** Stand-in for KNIME's FlowVariable: a named value passed along the workflow. */
public final class FlowVariable {

    /** The types of variables a dialog field may take. */
    public enum Type {
        STRING
    }

    private final String name;

    private final String value;

    public FlowVariable(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValueAsString() {
        return value;
    }

    public String getStringValue() {
        return value;
    }
}
