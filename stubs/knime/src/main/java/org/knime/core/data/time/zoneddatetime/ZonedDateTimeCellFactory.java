package org.knime.core.data.time.zoneddatetime;

import java.time.ZonedDateTime;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's ZonedDateTimeCellFactory: zoned date and time cells, from ISO text. */
public final class ZonedDateTimeCellFactory {

    public static final DataType TYPE = ValueCell.parsedType("Zoned Date Time", ZonedDateTime::parse);

    private ZonedDateTimeCellFactory() {}

    public static DataCell create(final ZonedDateTime value) {
        return ((DataCellFactory.FromString)TYPE.getCellFactory(null).orElseThrow()).createCell(value.toString());
    }
}
