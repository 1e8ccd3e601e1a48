package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/** Stand-in for Eclipse's IWorkbenchWindow: the called members. */
public interface IWorkbenchWindow {

    IWorkbenchPage getActivePage();

    Shell getShell();

    IWorkbench getWorkbench();

    IWorkbenchPage[] getPages();
}
