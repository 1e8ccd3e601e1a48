package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbenchPartReference: an open part by id and title. */
public interface IWorkbenchPartReference {

    String getId();

    String getTitle();
}
