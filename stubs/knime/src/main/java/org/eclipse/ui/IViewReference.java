package org.eclipse.ui;

/** Stand-in for Eclipse's IViewReference: an open view. */
public interface IViewReference extends IWorkbenchPartReference {
}
