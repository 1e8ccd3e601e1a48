package org.knime.core.data;

/** Stand-in for KNIME's DataRow: a row's key and cells. */
public interface DataRow {

    RowKey getKey();

    int getNumCells();

    DataCell getCell(int index);
}
