package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's IntCell. */
public final class IntCell extends DataCell {

    /**
     * KNIME's IntCell implements IntValue and DoubleValue; this stub implements neither, so it is
     * not an IntValue and has no getDoubleValue.
     */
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

    /** The type of IntCells, made from text. */
    public static final class IntCellFactory {

        public static final DataType TYPE = DataType.create("Number (integer)", t -> ValueCell.text(t, s -> new IntCell(Integer.parseInt(s))));

        private IntCellFactory() {}
    }
}
