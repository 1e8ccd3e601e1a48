package org.eclipse.ui;

/** Stand-in for Eclipse's IStartup: run once the workbench is up (org.eclipse.ui.startup). */
public interface IStartup {

    void earlyStartup();
}
