package org.knime.core.data;

import java.util.Optional;
import java.util.function.Function;

import org.knime.core.node.ExecutionContext;

/** Stand-in for KNIME's DataType: a named type of cells, with the factory that makes them. */
public final class DataType {

    private static final DataCell MISSING = new MissingCell(null);

    private final String name;

    private final DataCellFactory factory;

    private DataType(final String name, final Function<DataType, DataCellFactory> factory) {
        this.name = name;
        this.factory = factory.apply(this);
    }

    /** Creates a type whose factory is made for it. */
    public static DataType create(final String name, final Function<DataType, DataCellFactory> factory) {
        return new DataType(name, factory);
    }

    public String getName() {
        return name;
    }

    public Optional<DataCellFactory> getCellFactory(final ExecutionContext context) {
        return Optional.ofNullable(factory);
    }

    public static DataCell getMissingCell() {
        return MISSING;
    }

    @Override
    public String toString() {
        return name;
    }
}
