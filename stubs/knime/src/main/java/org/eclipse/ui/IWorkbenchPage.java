package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbenchPage: the called members. */
public interface IWorkbenchPage {

    IViewPart showView(String viewId) throws PartInitException;

    void addSelectionListener(ISelectionListener listener);

    void removeSelectionListener(ISelectionListener listener);
}
