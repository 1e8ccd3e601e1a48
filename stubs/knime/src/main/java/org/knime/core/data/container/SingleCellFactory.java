package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

/** Stand-in for KNIME's SingleCellFactory: the cell of one new column, made from each row. */
public abstract class SingleCellFactory {

    final DataColumnSpec columnSpec;

    protected SingleCellFactory(final DataColumnSpec newColSpec) {
        columnSpec = newColSpec;
    }

    public abstract DataCell getCell(DataRow row);
}
