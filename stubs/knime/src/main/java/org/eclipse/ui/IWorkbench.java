package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/** Stand-in for Eclipse's IWorkbench: the called members. */
public interface IWorkbench {

    Display getDisplay();

    IWorkbenchWindow getActiveWorkbenchWindow();

    IWorkbenchBrowserSupport getBrowserSupport();
}
