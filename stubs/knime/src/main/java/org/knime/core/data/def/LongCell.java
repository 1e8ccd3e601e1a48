package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's LongCell. */
public final class LongCell extends DataCell {

    /**
     * KNIME's LongCell implements LongValue and DoubleValue; this stub implements neither, so it
     * is not a LongValue and has no getDoubleValue.
     */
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

    /** The type of LongCells, made from text. */
    public static final class LongCellFactory {

        public static final DataType TYPE = DataType.create("Number (long)", t -> ValueCell.text(t, s -> new LongCell(Long.parseLong(s))));

        private LongCellFactory() {}
    }
}
