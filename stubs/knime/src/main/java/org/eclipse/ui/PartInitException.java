package org.eclipse.ui;

/** Stand-in for Eclipse's PartInitException. */
public class PartInitException extends WorkbenchException {

    private static final long serialVersionUID = 1L;

    public PartInitException(final String message) {
        super(message);
    }
}
