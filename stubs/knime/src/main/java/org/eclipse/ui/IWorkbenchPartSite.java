package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/** Stand-in for Eclipse's IWorkbenchPartSite: the called members. */
public interface IWorkbenchPartSite {

    String getId();

    IWorkbenchPage getPage();

    IWorkbenchWindow getWorkbenchWindow();

    Shell getShell();
}
