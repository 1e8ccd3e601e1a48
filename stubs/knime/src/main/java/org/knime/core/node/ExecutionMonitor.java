package org.knime.core.node;

import java.util.function.Supplier;

/** Stand-in for KNIME's ExecutionMonitor: a node's progress, which the stand-in's screens do not show. */
public class ExecutionMonitor {

    public void setProgress(final String text) {
        // not shown
    }

    public void setProgress(final double value, final Supplier<String> text) {
        // not shown
    }

    public void setMessage(final String text) {
        // not shown
    }

    public void setProgress(final double value) {
        // not shown
    }

    /** Execution runs on the calling thread and is not cancelled. */
    public void checkCanceled() throws CanceledExecutionException {
        // nothing cancels
    }

    public ExecutionMonitor createSubProgress(final double fraction) {
        return new ExecutionMonitor();
    }
}
