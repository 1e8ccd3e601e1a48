package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbenchPage: the called members. */
public interface IWorkbenchPage {

    int VIEW_ACTIVATE = 1;

    IViewPart showView(String viewId) throws PartInitException;

    IViewPart showView(String viewId, String secondaryId, int mode) throws PartInitException;

    void addSelectionListener(ISelectionListener listener);

    void removeSelectionListener(ISelectionListener listener);

    IViewReference[] getViewReferences();

    void hideView(IViewReference view);

    IEditorReference[] getEditorReferences();

    boolean closeAllEditors(boolean save);

    boolean closeEditors(IEditorReference[] editors, boolean save);
}
