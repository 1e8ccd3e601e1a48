/*
 * Reports facts about the running KNIME installation: whether a workbench user interface exists or
 * is still starting, which bundles are present or active, the KNIME core version, bundles in
 * development and the workspace location. The UI checks combine PlatformUI with the
 * eclipse.application and eclipse.product system properties, treating a missing workbench class as
 * headless. Bundle lookups share a static context set through setContext and fall back to null,
 * false or "unknown" until it is set.
 */
package com.bratavan.knime.mcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** The running KNIME installation as observable from inside the application. */
final class Environment {

    /**
     * Application ids that count as a workbench run when eclipse.application is set.
     */
    private static final Set<String> WORKBENCH_APPLICATIONS =
        Set.of("org.knime.product.KNIME_APPLICATION", "org.eclipse.ui.ide.workbench");
    private static final String KNIME_PRODUCT = "org.knime.product.KNIME_PRODUCT";

    /**
     * Every bundle lookup first checks this for null, so the class can be used before setContext.
     */
    private static BundleContext context;

    private Environment() {
    }

    static void setContext(final BundleContext bundleContext) {
        context = bundleContext;
    }

    /**
     * Whether the SWT workbench is usable: true when it is running, otherwise decided by whether the
     * configured application or product is a workbench one.
     */
    static boolean hasUi() {
        try {
            if (PlatformUI.isWorkbenchRunning()) {
                return true;
            }
        } catch (final RuntimeException | LinkageError noWorkbench) {
            return false;
        }
        return isWorkbenchApplication(System.getProperties());
    }

    static boolean isWorkbenchApplication(final Properties properties) {
        final var application = properties.getProperty("eclipse.application", "");
        // A non-blank application decides alone: one not in the set yields false even when
        // eclipse.product is the KNIME product.
        if (!application.isBlank()) {
            return WORKBENCH_APPLICATIONS.contains(application);
        }
        return KNIME_PRODUCT.equals(properties.getProperty("eclipse.product"));
    }

    /**
     * Whether KNIME is in the middle of starting up: a workbench application is configured but the
     * workbench is not running yet. Headless runs never count.
     */
    static boolean isStarting() {
        try {
            // True only in the window where a workbench application is configured but PlatformUI
            // does not yet report the workbench running.
            return !PlatformUI.isWorkbenchRunning() && isWorkbenchApplication(System.getProperties());
        } catch (final RuntimeException | LinkageError noWorkbench) {
            return false;
        }
    }

    /** Throws while KNIME is still starting up. */
    static void requireStarted() {
        if (isStarting()) {
            throw new IllegalStateException(
                "KNIME is still starting; try again in a few seconds (knime_status says when it is ready).");
        }
    }

    static Bundle bundle(final String symbolicName) {
        if (context == null) {
            return null;
        }
        // Returns the first bundle with that symbolic name in getBundles order; with several
        // installed versions, the others are never considered.
        for (final Bundle bundle : context.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    static boolean isActive(final String symbolicName) {
        if (context == null) {
            return false;
        }
        for (final Bundle bundle : context.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                // Only the first matching bundle is checked, so an inactive earlier copy gives
                // false even if a later one is active.
                return bundle.getState() == Bundle.ACTIVE;
            }
        }
        return false;
    }

    static String knimeVersion() {
        if (context == null) {
            return "unknown";
        }
        for (final Bundle bundle : context.getBundles()) {
            // The installation version is taken to be the version of the org.knime.core bundle.
            if ("org.knime.core".equals(bundle.getSymbolicName())) {
                return bundle.getVersion().toString();
            }
        }
        return "unknown";
    }

    /**
     * Sorted entry names of the osgi.dev properties file, without those starting with "@". Empty when
     * osgi.dev is not a file URL or cannot be read; does not verify that the listed bundles are active.
     */
    static List<String> bundlesInDevelopment() {
        final var dev = System.getProperty("osgi.dev", "");
        final var result = new ArrayList<String>();
        // A value without the file: scheme, such as an empty or non-file setting, yields an empty
        // list without trying to read it.
        if (!dev.startsWith("file:")) {
            return result;
        }
        final var properties = new Properties();
        // IllegalArgumentException is caught too, since URI.create and toURL reject malformed
        // values instead of throwing IOException.
        try (InputStream in = URI.create(dev).toURL().openStream()) {
            properties.load(in);
        } catch (final IOException | IllegalArgumentException unreadable) {
            return result;
        }
        for (final var name : properties.stringPropertyNames()) {
            if (!name.startsWith("@")) {
                result.add(name);
            }
        }
        // Sorting with a null comparator uses the names' natural order.
        result.sort(null);
        return result;
    }

    static String workspace() {
        final var area = System.getProperty("osgi.instance.area", "");
        // Strips only the file: prefix, so "file:/ws/" becomes "/ws/"; any other value, including
        // empty, is returned unchanged.
        return area.startsWith("file:") ? area.substring("file:".length()) : area;
    }
}
