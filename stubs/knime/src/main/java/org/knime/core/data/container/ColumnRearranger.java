package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/** Stand-in for KNIME's ColumnRearranger: a table's columns followed by the columns of appended cell factories. */
public final class ColumnRearranger {

    private final DataTableSpec spec;

    private final List<SingleCellFactory> appended = new ArrayList<>();

    public ColumnRearranger(final DataTableSpec original) {
        spec = original;
    }

    /**
     * Only appending is supported; KNIME's rearranger can also insert, replace, remove and move
     * columns.
     */
    public void append(final SingleCellFactory factory) {
        appended.add(factory);
    }

    public DataTableSpec createSpec() {
        return new DataTableSpec(Stream.concat(
            IntStream.range(0, spec.getNumColumns()).mapToObj(spec::getColumnSpec),
            appended.stream().map(f -> f.columnSpec)).toArray(DataColumnSpec[]::new));
    }

    /** The table with each row's appended cells, as KNIME's ExecutionContext.createColumnRearrangeTable makes it. */
    public BufferedDataTable createTable(final BufferedDataTable table, final ExecutionContext exec) {
        final BufferedDataContainer container = exec.createDataContainer(createSpec());
        for (final DataRow row : table) {
            final List<DataCell> cells = new ArrayList<>();
            for (int i = 0; i < row.getNumCells(); i++) {
                cells.add(row.getCell(i));
            }
            appended.forEach(f -> cells.add(f.getCell(row)));
            container.addRowToTable(new DefaultRow(row.getKey(), cells.toArray(DataCell[]::new)));
        }
        container.close();
        return container.getTable();
    }
}
