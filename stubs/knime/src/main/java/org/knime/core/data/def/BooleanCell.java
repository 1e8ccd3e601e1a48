package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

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

    /** The type of BooleanCells, made from text. */
    public static final class BooleanCellFactory {

        public static final DataType TYPE = DataType.create("Boolean value", t -> ValueCell.text(t, s -> new BooleanCell(Boolean.parseBoolean(s))));

        private BooleanCellFactory() {}

        public static BooleanCell create(final boolean value) {
            return new BooleanCell(value);
        }
    }
}
