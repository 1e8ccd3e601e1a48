package org.eclipse.ui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Stand-in for Eclipse's UIJob: runs its work on the workbench's display; cancelled when there is none. */
public abstract class UIJob extends Job {

    public UIJob(final String name) {
        super(name);
    }

    public abstract IStatus runInUIThread(IProgressMonitor monitor);

    @Override
    public final IStatus run(final IProgressMonitor monitor) {
        // Only the workbench display is used; this stub has no constructor that takes a display,
        // unlike Eclipse's UIJob.
        final Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
        if (display == null || display.isDisposed()) {
            return Status.CANCEL_STATUS;
        }
        display.asyncExec(() -> {
            final IStatus result = runInUIThread(monitor);
            if (getState() == RUNNING) {
                done(result);
            }
        });
        return ASYNC_FINISH;
    }
}
