package org.eclipse.ui.internal;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/** Stand-in for the Eclipse workbench: one display, one window; outside links go to the system's browser. */
public final class Workbench implements IWorkbench {

    private static Workbench instance;

    private final Display display;

    private final WorkbenchWindow window;

    private Workbench(final Display display) {
        this.display = display;
        this.window = new WorkbenchWindow(this);
    }

    /** Creates the workbench and its window on the current thread, which becomes the UI thread. */
    public static Workbench create() {
        instance = new Workbench(new Display());
        return instance;
    }

    public static Workbench getInstance() {
        return instance;
    }

    /** Opens the window and runs the event loop until it is closed. */
    public void run() {
        window.getShell().open();
        while (!window.getShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        instance = null;
        display.dispose();
    }

    @Override
    public Display getDisplay() {
        return display;
    }

    @Override
    public IWorkbenchWindow getActiveWorkbenchWindow() {
        return window;
    }

    @Override
    public IWorkbenchBrowserSupport getBrowserSupport() {
        return () -> url -> {
            if (!Program.launch(url.toString())) {
                throw new PartInitException("No external browser for " + url);
            }
        };
    }
}
