package org.knime.core.node;

/** Stand-in for KNIME's NotConfigurableException: a dialog cannot open with the inputs it has. */
public class NotConfigurableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotConfigurableException(final String message) {
        super(message);
    }
}
