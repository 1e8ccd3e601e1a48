package org.knime.core.node;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's BufferedDataContainer: collects rows into a table, in memory. */
public class BufferedDataContainer {

    private final DataTableSpec spec;

    private final List<DataRow> rows = new ArrayList<>();

    private BufferedDataTable table;

    BufferedDataContainer(final DataTableSpec spec) {
        this.spec = spec;
    }

    public void addRowToTable(final DataRow row) {
        // Like KNIME's container, this stub rejects a row whose cell count differs from the spec.
        // Unlike KNIME's container, it neither checks cell types against the column types nor
        // rejects duplicate row keys.
        if (row.getNumCells() != spec.getNumColumns()) {
            throw new IllegalArgumentException("Row " + row.getKey() + " has " + row.getNumCells() + " cells, the table "
                + spec.getNumColumns() + " columns");
        }
        rows.add(row);
    }

    public void close() {
        table = new BufferedDataTable(spec, rows);
    }

    public BufferedDataTable getTable() {
        if (table == null) {
            throw new IllegalStateException("Container not closed");
        }
        return table;
    }
}
