package org.eclipse.ui;

import org.eclipse.ui.internal.Workbench;

/** Stand-in for Eclipse's PlatformUI: the workbench of the host stand-in, when it has a display. */
public final class PlatformUI {

    private PlatformUI() {}

    public static IWorkbench getWorkbench() {
        if (Workbench.getInstance() == null) {
            throw new IllegalStateException("Workbench has not been created yet.");
        }
        return Workbench.getInstance();
    }

    public static boolean isWorkbenchRunning() {
        return Workbench.getInstance() != null;
    }
}
