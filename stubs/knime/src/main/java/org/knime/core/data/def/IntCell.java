package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's IntCell. */
public final class IntCell extends DataCell {

    public static final DataType TYPE = IntCellFactory.TYPE;

    private final int value;

    public IntCell(final int value) {
        this.value = value;
    }

    public int getIntValue() {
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

    /** Makes IntCells from text. */
    public static final class IntCellFactory implements DataCellFactory.FromString {

        public static final DataType TYPE = DataType.create("Number (integer)", IntCellFactory::new);

        private final DataType type;

        IntCellFactory(final DataType type) {
            this.type = type;
        }

        @Override
        public DataType getDataType() {
            return type;
        }

        @Override
        public DataCell createCell(final String input) {
            return new IntCell(Integer.parseInt(input));
        }
    }
}
