package org.knime.core.node;

import java.util.UUID;

/** Stand-in for KNIME's constants: the version of the host stand-in and the running system. */
public final class KNIMEConstants {

    public static final int MAJOR = 5;

    public static final int MINOR = 4;

    public static final String VERSION = MAJOR + "." + MINOR + ".0";

    private static final String INSTANCE_ID = "01-" + UUID.randomUUID();

    private KNIMEConstants() {}

    /** os.ws.arch, as Eclipse names them. */
    public static String getOSVariant() {
        final String os = System.getProperty("os.name").toLowerCase();
        final String arch = System.getProperty("os.arch");
        return os.startsWith("linux") ? "linux.gtk." + ("amd64".equals(arch) ? "x86_64" : arch)
            : os.startsWith("mac") ? "macosx.cocoa." + arch : "win32.win32." + arch;
    }

    public static String getKNIMEInstanceID() {
        return INSTANCE_ID;
    }

    public static boolean isNightlyBuild() {
        return false;
    }
}
