/*
 * Opens the view with id com.bratavan.knime.view.bratavan in the active workbench page from the UI
 * thread, and reports any problem as an error status instead of throwing.
 */
package com.bratavan.knime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.progress.UIJob;

/**
 * Opens the BrataVan view on the UI thread, as the workbench requires.
 */
public class OpenViewJob extends UIJob {

    public OpenViewJob(final String name) {
        super(name);
    }

    @Override
    public IStatus runInUIThread(final IProgressMonitor monitor) {
        try {
            final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            final IWorkbenchPage page = window == null ? null : window.getActivePage();
            // If no window is active, or the window has no active page, the job opens nothing and
            // ends with an error status.
            if (page == null) {
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No active workbench page to open the BrataVan view in");
            }
            page.showView("com.bratavan.knime.view.bratavan");
        } catch (WorkbenchException e) {
            // A WorkbenchException from showView is wrapped in the error status so that its cause
            // is kept.
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while opening BrataVan view", e);
        }
        return Status.OK_STATUS;
    }

}
