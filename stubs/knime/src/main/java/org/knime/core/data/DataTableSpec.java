package org.knime.core.data;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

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

    public DataColumnSpec getColumnSpec(final String name) {
        final int index = findColumnIndex(name);
        return index < 0 ? null : columns.get(index);
    }

    public int findColumnIndex(final String name) {
        return IntStream.range(0, columns.size()).filter(i -> columns.get(i).getName().equals(name)).findFirst()
            .orElse(-1);
    }

    public boolean containsName(final String name) {
        return findColumnIndex(name) >= 0;
    }

    public String[] getColumnNames() {
        return columns.stream().map(DataColumnSpec::getName).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return Arrays.toString(columns.toArray());
    }
}
