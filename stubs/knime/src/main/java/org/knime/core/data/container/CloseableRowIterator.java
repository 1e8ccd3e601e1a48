package org.knime.core.data.container;

import java.util.Iterator;

import org.knime.core.data.DataRow;

/** Stand-in for KNIME's CloseableRowIterator: the rows of a table, one after the other. */
public class CloseableRowIterator implements Iterator<DataRow>, AutoCloseable {

    private final Iterator<DataRow> rows;

    public CloseableRowIterator(final Iterator<DataRow> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public DataRow next() {
        return rows.next();
    }

    @Override
    public void close() {
        // the rows are in memory
    }
}
