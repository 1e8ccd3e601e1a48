package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.views.IViewRegistry;

/** Stand-in for Eclipse's IWorkbench: the called members. */
public interface IWorkbench {

    Display getDisplay();

    IWorkbenchWindow getActiveWorkbenchWindow();

    IWorkbenchBrowserSupport getBrowserSupport();

    IWorkbenchWindow[] getWorkbenchWindows();

    IViewRegistry getViewRegistry();

    /** The command service (ICommandService) or the handler service (IHandlerService). */
    Object getService(Class<?> api);
}
