package org.knime.core.data.def;

import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** Stand-in for KNIME's DefaultRow. */
public class DefaultRow implements DataRow {

    private final RowKey key;

    private final DataCell[] cells;

    /**
     * Unlike KNIME's DefaultRow, which rejects a null row key or a null cell, this stub stores
     * both without checking.
     */
    public DefaultRow(final RowKey key, final DataCell... cells) {
        this.key = key;
        this.cells = cells.clone();
    }

    public DefaultRow(final String key, final DataCell... cells) {
        this(new RowKey(key), cells);
    }

    public DefaultRow(final RowKey key, final List<? extends DataCell> cells) {
        this(key, cells.toArray(DataCell[]::new));
    }

    public DefaultRow(final String key, final List<? extends DataCell> cells) {
        this(new RowKey(key), cells.toArray(DataCell[]::new));
    }

    @Override
    public RowKey getKey() {
        return key;
    }

    @Override
    public int getNumCells() {
        return cells.length;
    }

    @Override
    public DataCell getCell(final int index) {
        return cells[index];
    }
}
