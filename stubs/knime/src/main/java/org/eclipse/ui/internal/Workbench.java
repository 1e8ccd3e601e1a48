package org.eclipse.ui.internal;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.views.IViewRegistry;

/**
 * Stand-in for the Eclipse workbench: one display, one window, its menu commands as the command and handler
 * services; outside links go to the system's browser.
 */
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
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (final RuntimeException e) {
                // as the workbench does: an error of one event is logged, the loop goes on
                org.knime.core.node.NodeLogger.getLogger(Workbench.class).error(e.getMessage(), e);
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
    public IWorkbenchWindow[] getWorkbenchWindows() {
        return new IWorkbenchWindow[]{window};
    }

    @Override
    public IViewRegistry getViewRegistry() {
        return () -> Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.views"))
            .filter(e -> "view".equals(e.getName())).map(e -> new IViewDescriptor() {
                @Override
                public String getId() {
                    return e.getAttribute("id");
                }

                @Override
                public String getLabel() {
                    return e.getAttribute("name");
                }
            }).toArray(IViewDescriptor[]::new);
    }

    @Override
    public Object getService(final Class<?> api) {
        if (api == ICommandService.class) {
            return (ICommandService)() -> window.commands().keySet();
        }
        if (api == IHandlerService.class) {
            return (IHandlerService)(id, event) -> {
                final Runnable command = window.commands().get(id);
                if (command == null) {
                    throw new IllegalArgumentException("No command " + id);
                }
                command.run();
                return null;
            };
        }
        return null;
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
