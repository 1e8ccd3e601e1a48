package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbenchPage: the called members. */
public interface IWorkbenchPage {

    IViewPart showView(String viewId) throws PartInitException;

    void addSelectionListener(ISelectionListener listener);

    void removeSelectionListener(ISelectionListener listener);

    IViewReference[] getViewReferences();

    void hideView(IViewReference view);

    IEditorReference[] getEditorReferences();

    boolean closeAllEditors(boolean save);

    boolean closeEditors(IEditorReference[] editors, boolean save);
}
