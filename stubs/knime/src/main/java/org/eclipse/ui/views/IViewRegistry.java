package org.eclipse.ui.views;

/** Stand-in for Eclipse's IViewRegistry: the views registered in org.eclipse.ui.views. */
public interface IViewRegistry {

    IViewDescriptor[] getViews();
}
