package org.eclipse.ui.views;

/** Stand-in for Eclipse's IViewDescriptor: a view of org.eclipse.ui.views. */
public interface IViewDescriptor {

    String getId();

    String getLabel();
}
