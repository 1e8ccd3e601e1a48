package org.knime.core.data;

import java.util.Objects;

/** Stand-in for KNIME's DataCell: one value of a table, of a data type. */
public abstract class DataCell {

    public abstract DataType getType();

    public boolean isMissing() {
        return false;
    }

    /** The value the cell holds, compared by equals. */
    protected abstract Object value();

    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass() && getType() == ((DataCell)other).getType()
            && Objects.deepEquals(value(), ((DataCell)other).value());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value());
    }

    @Override
    public String toString() {
        return String.valueOf(value());
    }
}
