package org.eclipse.equinox.p2.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/** Stand-in for p2's ProvisionException. */
public class ProvisionException extends CoreException {

    private static final long serialVersionUID = 1L;

    public ProvisionException(final IStatus status) {
        super(status);
    }
}
