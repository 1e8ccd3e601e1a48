package org.knime.core.data;

/** Stand-in for KNIME's DataColumnSpecCreator. */
public final class DataColumnSpecCreator {

    private final String name;

    private final DataType type;

    /**
     * A null name or type is accepted here, unlike KNIME, which throws.
     */
    public DataColumnSpecCreator(final String name, final DataType type) {
        this.name = name;
        this.type = type;
    }

    public DataColumnSpec createSpec() {
        return new DataColumnSpec(name, type);
    }
}
