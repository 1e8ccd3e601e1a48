package org.knime.core.node;

/** Stand-in for KNIME's KNIMEException: a node's execution failed, with a message for the user. */
public class KNIMEException extends Exception {

    private static final long serialVersionUID = 1L;

    public KNIMEException(final String message) {
        super(message);
    }

    public KNIMEException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
