package org.eclipse.ui;

import org.eclipse.jface.viewers.ISelection;

/** Stand-in for Eclipse's ISelectionListener. */
public interface ISelectionListener {

    void selectionChanged(IWorkbenchPart part, ISelection selection);
}
