package org.knime.core.data;

import java.util.Arrays;
import java.util.List;

import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's DataTableSpec: the columns of a table. */
public final class DataTableSpec implements PortObjectSpec {

    private final List<DataColumnSpec> columns;

    public DataTableSpec(final DataColumnSpec... columns) {
        this.columns = List.of(columns);
    }

    public int getNumColumns() {
        return columns.size();
    }

    public DataColumnSpec getColumnSpec(final int index) {
        return columns.get(index);
    }

    /** The index of the column of that name, or -1 when there is none. */
    public int findColumnIndex(final String name) {
        return Arrays.asList(getColumnNames()).indexOf(name);
    }

    public String[] getColumnNames() {
        return columns.stream().map(DataColumnSpec::getName).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return Arrays.toString(columns.toArray());
    }
}
