package org.knime.core.data.time.localdate;

import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's LocalDateCellFactory: local date cells, from ISO text. */
public final class LocalDateCellFactory {

    public static final DataType TYPE = ValueCell.parsedType("Local Date", java.time.LocalDate::parse);

    private LocalDateCellFactory() {}
}
