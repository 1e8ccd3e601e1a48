package org.knime.core.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's UniqueNameGenerator: column names that no column of a table has yet. */
public final class UniqueNameGenerator {

    private final Set<String> names;

    public UniqueNameGenerator(final DataTableSpec spec) {
        names = new HashSet<>(List.of(spec.getColumnNames()));
    }

    /** The suggested name, or it with the first free suffix " (#1)", " (#2)"…; the name is taken from then on. */
    public String newName(final String suggested) {
        String name = suggested;
        for (int i = 1; !names.add(name); i++) {
            name = suggested + " (#" + i + ")";
        }
        return name;
    }
}
