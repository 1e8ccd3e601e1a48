package org.eclipse.ui;

/** Stand-in for Eclipse's IViewSite. */
public interface IViewSite extends IWorkbenchPartSite {
}
