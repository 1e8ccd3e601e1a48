/*
 * Stores one boolean switch under a configuration-scope Eclipse preference node. Reads default to
 * false, and a RuntimeException or LinkageError while reading also counts as off. Writes are
 * flushed at once, and a BackingStoreException is passed to the caller.
 */
package com.bratavan.knime.mcp;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The persisted on/off switch for this plugin.
 */
final class Preferences {

    private static final String NODE = "com.bratavan.knime.mcp.plugin";
    private static final String ENABLED = "enabled";

    private Preferences() {}

    static boolean enabled() {
        try {
            IEclipsePreferences node = ConfigurationScope.INSTANCE.getNode(NODE);
            return node.getBoolean(ENABLED, false);
        } catch (RuntimeException | LinkageError e) {
            // Preference storage unavailable.
            return false;
        }
    }

    static void setEnabled(boolean enabled) throws BackingStoreException {
        IEclipsePreferences node = ConfigurationScope.INSTANCE.getNode(NODE);
        node.putBoolean(ENABLED, enabled);
        // Flushing persists the value at once rather than waiting for the preference service to
        // save it.
        node.flush();
    }
}
