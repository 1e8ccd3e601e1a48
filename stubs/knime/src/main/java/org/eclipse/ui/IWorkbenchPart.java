package org.eclipse.ui;

import org.eclipse.swt.widgets.Composite;

/** Stand-in for Eclipse's IWorkbenchPart: the called members. */
public interface IWorkbenchPart {

    void createPartControl(Composite parent);

    IWorkbenchPartSite getSite();

    void setFocus();

    void dispose();
}
