package org.knime.core.data;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for KNIME's DataCellFactory: makes cells of one data type. */
public interface DataCellFactory {

    DataType getDataType();

    /** Makes a cell from text. */
    interface FromString extends DataCellFactory {
        DataCell createCell(String input);
    }

    /** Makes a cell from a stream of bytes. */
    interface FromInputStream extends DataCellFactory {
        DataCell createCell(InputStream input) throws IOException;
    }
}
