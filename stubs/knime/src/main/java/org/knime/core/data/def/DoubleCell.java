package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's DoubleCell. */
public final class DoubleCell extends DataCell {

    public static final DataType TYPE = DoubleCellFactory.TYPE;

    private final double value;

    public DoubleCell(final double value) {
        this.value = value;
    }

    public double getDoubleValue() {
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

    /** The type of DoubleCells, made from text. */
    public static final class DoubleCellFactory {

        public static final DataType TYPE = DataType.create("Number (double)", t -> ValueCell.text(t, s -> new DoubleCell(Double.parseDouble(s))));

        private DoubleCellFactory() {}
    }
}
