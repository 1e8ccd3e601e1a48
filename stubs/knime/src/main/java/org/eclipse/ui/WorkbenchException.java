package org.eclipse.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Stand-in for Eclipse's WorkbenchException. */
public class WorkbenchException extends CoreException {

    private static final long serialVersionUID = 1L;

    public WorkbenchException(final String message) {
        super(new Status(IStatus.ERROR, "org.eclipse.ui", message));
    }
}
