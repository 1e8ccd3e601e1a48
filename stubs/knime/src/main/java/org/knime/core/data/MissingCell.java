package org.knime.core.data;

/** Stand-in for KNIME's MissingCell: no value, with the reason why. */
public final class MissingCell extends DataCell {

    private final String error;

    public MissingCell(final String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /**
     * This is null here, unlike KNIME, where a missing cell still has a type.
     */
    @Override
    public DataType getType() {
        return null;
    }

    @Override
    public boolean isMissing() {
        return true;
    }

    @Override
    protected Object value() {
        return null;
    }

    @Override
    public String toString() {
        return "?";
    }
}
