package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's LongCell. */
public final class LongCell extends DataCell {

    public static final DataType TYPE = LongCellFactory.TYPE;

    private final long value;

    public LongCell(final long value) {
        this.value = value;
    }

    public long getLongValue() {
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

    /** Makes LongCells from text. */
    public static final class LongCellFactory implements DataCellFactory.FromString {

        public static final DataType TYPE = DataType.create("Number (long)", LongCellFactory::new);

        private final DataType type;

        LongCellFactory(final DataType type) {
            this.type = type;
        }

        @Override
        public DataType getDataType() {
            return type;
        }

        @Override
        public DataCell createCell(final String input) {
            return new LongCell(Long.parseLong(input));
        }
    }
}
