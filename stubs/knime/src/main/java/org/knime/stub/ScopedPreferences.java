package org.knime.stub;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Stand-in for Eclipse's preference nodes: a view of a bundle's preference store, either its stored values
 * (instance and configuration scope) or its defaults (default scope, from -pluginCustomization).
 */
final class ScopedPreferences implements IEclipsePreferences {

    private final PreferenceStore store;

    /** The keys with a default, for the default scope; null for a scope of stored values. */
    private final Set<String> defaults;

    ScopedPreferences(final PreferenceStore store, final Set<String> defaults) {
        this.store = store;
        this.defaults = defaults;
    }

    @Override
    public String get(final String key, final String def) {
        if (defaults != null) {
            return defaults.contains(key) ? store.getDefaultString(key) : def;
        }
        return store.isDefault(key) ? def : store.getString(key);
    }

    @Override
    public void put(final String key, final String value) {
        if (defaults != null) {
            store.setDefault(key, value);
        } else {
            store.setValue(key, value);
        }
    }

    @Override
    public boolean getBoolean(final String key, final boolean def) {
        final String value = get(key, null);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    @Override
    public void putBoolean(final String key, final boolean value) {
        put(key, String.valueOf(value));
    }

    @Override
    public void remove(final String key) {
        if (defaults == null) {
            store.setToDefault(key);
        }
    }

    @Override
    public String[] keys() {
        return defaults != null ? defaults.toArray(String[]::new)
            : Arrays.stream(store.preferenceNames()).filter(key -> !store.isDefault(key)).toArray(String[]::new);
    }

    @Override
    public void flush() throws BackingStoreException {
        try {
            store.save();
        } catch (final IOException e) {
            throw new BackingStoreException(e.getMessage());
        }
    }
}
