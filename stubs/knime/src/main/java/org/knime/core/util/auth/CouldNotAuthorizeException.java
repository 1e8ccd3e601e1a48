package org.knime.core.util.auth;

/** Stand-in for KNIME's CouldNotAuthorizeException. */
public class CouldNotAuthorizeException extends Exception {

    private static final long serialVersionUID = 1L;
}
