package org.eclipse.ui;

/** Stand-in for Eclipse's IViewPart: the called members. */
public interface IViewPart extends IWorkbenchPart {

    void init(IViewSite site) throws PartInitException;

    IViewSite getViewSite();
}
