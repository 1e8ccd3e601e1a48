package org.knime.core.data;

/** Stand-in for KNIME's DataColumnSpec: a column's name and type. */
public final class DataColumnSpec {

    private final String name;

    private final DataType type;

    DataColumnSpec(final String name, final DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    /**
     * There is no equals here, unlike KNIME's, so two specs are equal only if they are the same
     * object.
     */
    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
