package org.knime.core.node;

import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's ExecutionContext: progress plus the creation of result tables. */
public class ExecutionContext extends ExecutionMonitor {

    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }
}
