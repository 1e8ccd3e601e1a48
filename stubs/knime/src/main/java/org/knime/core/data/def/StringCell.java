package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's StringCell. */
public final class StringCell extends DataCell implements StringValue {

    public static final DataType TYPE = StringCellFactory.TYPE;

    private final String value;

    /**
     * This stub stores a null string as given, unlike KNIME's StringCell, which throws a
     * NullPointerException for null.
     */
    public StringCell(final String value) {
        this.value = value;
    }

    @Override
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

    /** The type of StringCells, made from text. */
    public static final class StringCellFactory {

        public static final DataType TYPE = DataType.create("String", t -> ValueCell.text(t, StringCell::new));

        private StringCellFactory() {}
    }
}
