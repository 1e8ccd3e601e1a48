package org.knime.workbench.core.imports;

/** Stand-in for KNIME's ImportForbiddenException. */
public class ImportForbiddenException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImportForbiddenException(final String message) {
        super(message);
    }
}
