package org.knime.ui.java.util;

/** Stand-in for the modern UI's PerspectiveUtil: whether the classic UI is the one shown (it is at start). */
public final class PerspectiveUtil {

    private static volatile boolean classic = true;

    private PerspectiveUtil() {}

    public static boolean isClassicPerspectiveActive() {
        return classic;
    }

    public static void setClassicPerspectiveActive(final boolean active) {
        classic = active;
    }
}
