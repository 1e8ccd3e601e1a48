package org.eclipse.equinox.launcher;

import org.eclipse.ui.internal.Workbench;
import org.knime.stub.Host;

/**
 * Stand-in for the Eclipse launcher of the KNIME Analytics Platform: starts the host stand-in with every
 * bundle on the class path. With a display it opens the workbench window and runs until the window closes;
 * without one it runs headless until the process is stopped. Options: -data WORKSPACE,
 * -pluginCustomization FILE (lines bundle/key=value, preference defaults).
 */
public final class Main {

    private Main() {}

    public static void main(final String[] args) throws Exception {
        final String display = System.getenv("DISPLAY");
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stop));
        if (display == null || display.isEmpty()) {
            Host.start(args);
            Thread.currentThread().join();
        } else {
            System.setProperty("eclipse.application", "org.knime.product.KNIME_APPLICATION");
            final Workbench workbench = Workbench.create();
            Host.start(args);
            workbench.run();
            Host.stop();
            System.exit(0);
        }
    }
}
