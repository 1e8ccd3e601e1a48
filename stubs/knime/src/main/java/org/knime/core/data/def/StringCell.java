package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's StringCell. */
public final class StringCell extends DataCell {

    public static final DataType TYPE = StringCellFactory.TYPE;

    private final String value;

    public StringCell(final String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return TYPE;
    }

    @Override
    protected Object value() {
        return value;
    }

    /** Makes StringCells from text. */
    public static final class StringCellFactory implements DataCellFactory.FromString {

        public static final DataType TYPE = DataType.create("String", StringCellFactory::new);

        private final DataType type;

        StringCellFactory(final DataType type) {
            this.type = type;
        }

        @Override
        public DataType getDataType() {
            return type;
        }

        @Override
        public DataCell createCell(final String input) {
            return new StringCell(input);
        }
    }
}
