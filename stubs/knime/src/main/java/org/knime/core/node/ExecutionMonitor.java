package org.knime.core.node;

import java.util.function.Supplier;

/** Stand-in for KNIME's ExecutionMonitor: a node's progress and its cancellation. */
public class ExecutionMonitor {

    private volatile double progress;

    private volatile String message;

    private volatile boolean canceled;

    public void setProgress(final double value) {
        progress = value;
    }

    public void setProgress(final String text) {
        message = text;
    }

    public void setProgress(final double value, final String text) {
        progress = value;
        message = text;
    }

    public void setProgress(final double value, final Supplier<String> text) {
        setProgress(value, text.get());
    }

    public void setMessage(final String text) {
        message = text;
    }

    public double getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public ExecutionMonitor createSubProgress(final double fraction) {
        return new ExecutionMonitor();
    }

    /** Asked by the engine to stop the node. */
    public void cancel() {
        canceled = true;
    }

    public void checkCanceled() throws CanceledExecutionException {
        if (canceled) {
            throw new CanceledExecutionException("Execution canceled");
        }
    }
}
