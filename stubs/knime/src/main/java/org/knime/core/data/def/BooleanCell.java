package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's BooleanCell. */
public final class BooleanCell extends DataCell {

    public static final DataType TYPE = BooleanCellFactory.TYPE;

    private final boolean value;

    public BooleanCell(final boolean value) {
        this.value = value;
    }

    public boolean getBooleanValue() {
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

    /** Makes BooleanCells from text. */
    public static final class BooleanCellFactory implements DataCellFactory.FromString {

        public static final DataType TYPE = DataType.create("Boolean value", BooleanCellFactory::new);

        private final DataType type;

        BooleanCellFactory(final DataType type) {
            this.type = type;
        }

        @Override
        public DataType getDataType() {
            return type;
        }

        @Override
        public DataCell createCell(final String input) {
            return new BooleanCell(Boolean.parseBoolean(input));
        }
    }
}
