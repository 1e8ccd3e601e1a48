package org.knime.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;

/**
 * Stand-in for KNIME's cells of the richer types (JSON, XML, SVG, PNG, binary objects, dates): the value
 * as text, bytes or a parsed object, under its data type.
 */
public final class ValueCell extends DataCell {

    private final DataType type;

    private final Object value;

    private ValueCell(final DataType type, final Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    protected Object value() {
        return value;
    }

    /** The text, bytes or parsed object the cell holds. */
    public Object get() {
        return value;
    }

    @Override
    public String toString() {
        return value instanceof byte[] b ? type + " (" + b.length + " bytes)" : String.valueOf(value);
    }

    /** A type whose cells hold text, made from text or from a UTF-8 stream. */
    public static DataType textType(final String name) {
        return parsedType(name, s -> s);
    }

    /** A type whose cells hold a value parsed from text. */
    public static DataType parsedType(final String name, final Function<String, Object> parser) {
        return DataType.create(name, t -> text(t, s -> new ValueCell(t, parser.apply(s))));
    }

    /** A factory of the type's cells from text or from a UTF-8 stream. */
    public static DataCellFactory text(final DataType type, final Function<String, DataCell> make) {
        return new Text(type, make);
    }

    /** A type whose cells hold the bytes of a stream. */
    public static DataType bytesType(final String name) {
        return DataType.create(name, t -> new DataCellFactory.FromInputStream() {
            @Override
            public DataType getDataType() {
                return t;
            }

            @Override
            public DataCell createCell(final InputStream input) throws IOException {
                return new ValueCell(t, input.readAllBytes());
            }
        });
    }

    private record Text(DataType type, Function<String, DataCell> make)
        implements DataCellFactory.FromString, DataCellFactory.FromInputStream {

        @Override
        public DataType getDataType() {
            return type;
        }

        @Override
        public DataCell createCell(final String input) {
            return make.apply(input);
        }

        @Override
        public DataCell createCell(final InputStream input) throws IOException {
            return createCell(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
