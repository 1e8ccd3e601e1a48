package org.knime.core.data;

/** Stand-in for KNIME's RowKey: the id of a row. */
public final class RowKey {

    private final String key;

    public RowKey(final String key) {
        this.key = key;
    }

    public static RowKey createRowKey(final long index) {
        return new RowKey("Row" + index);
    }

    public String getString() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
