package org.knime.node.parameters.widget.choices.util;

import java.util.List;
import java.util.stream.IntStream;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.StringCell;
import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.widget.choices.StringChoicesProvider;

/** Stand-in for KNIME's CompatibleColumnsProvider: the columns of the first input table that hold a kind of value. */
public final class CompatibleColumnsProvider {

    private CompatibleColumnsProvider() {}

    /** The string columns (their cells are StringValues) of the first input table. */
    public static final class StringColumnsProvider implements StringChoicesProvider {

        @Override
        public List<String> choices(final NodeParametersInput context) {
            final var specs = context.getInPortSpecs();
            if (specs.length == 0 || !(specs[0] instanceof DataTableSpec spec)) {
                return List.of();
            }
            return IntStream.range(0, spec.getNumColumns()).mapToObj(spec::getColumnSpec)
                .filter(c -> c.getType() == StringCell.TYPE).map(c -> c.getName()).toList();
        }
    }
}
