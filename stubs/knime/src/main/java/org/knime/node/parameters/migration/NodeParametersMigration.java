package org.knime.node.parameters.migration;

import java.util.List;

/** Stand-in for KNIME's NodeParametersMigration: the migrations of one field. */
public interface NodeParametersMigration<T> {

    List<ConfigMigration<T>> getConfigMigrations();
}
