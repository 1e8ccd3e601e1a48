package org.knime.core.node;

/** Stand-in for KNIME's CanceledExecutionException: the user cancelled execution. */
public class CanceledExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CanceledExecutionException(final String message) {
        super(message);
    }

    public CanceledExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
