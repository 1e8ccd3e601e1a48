package org.knime.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for KNIME's DataTableSpecCreator. */
public final class DataTableSpecCreator {

    private final List<DataColumnSpec> columns = new ArrayList<>();

    public DataTableSpecCreator() {
        // no columns yet
    }

    public DataTableSpecCreator(final DataTableSpec spec) {
        for (int i = 0; i < spec.getNumColumns(); i++) {
            columns.add(spec.getColumnSpec(i));
        }
    }

    /**
     * Duplicate column names are kept here, unlike KNIME, which rejects them.
     */
    public DataTableSpecCreator addColumns(final DataColumnSpec... specs) {
        columns.addAll(Arrays.asList(specs));
        return this;
    }

    public DataTableSpec createSpec() {
        return new DataTableSpec(columns.toArray(DataColumnSpec[]::new));
    }
}
