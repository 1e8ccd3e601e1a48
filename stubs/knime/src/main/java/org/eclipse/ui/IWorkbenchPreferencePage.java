package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

/** Stand-in for Eclipse's IWorkbenchPreferencePage. */
public interface IWorkbenchPreferencePage extends IPreferencePage {

    void init(IWorkbench workbench);
}
