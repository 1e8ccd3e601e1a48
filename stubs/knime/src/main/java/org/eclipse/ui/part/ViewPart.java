package org.eclipse.ui.part;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;

/** Stand-in for Eclipse's ViewPart: a view that the workbench page creates from org.eclipse.ui.views. */
public abstract class ViewPart implements IViewPart {

    private IViewSite site;

    @Override
    public void init(final IViewSite viewSite) throws PartInitException {
        this.site = viewSite;
    }

    @Override
    public IViewSite getViewSite() {
        return site;
    }

    @Override
    public IWorkbenchPartSite getSite() {
        return site;
    }

    @Override
    public void dispose() {
        // nothing to release
    }
}
