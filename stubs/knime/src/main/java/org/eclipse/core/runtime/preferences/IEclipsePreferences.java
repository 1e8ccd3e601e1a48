package org.eclipse.core.runtime.preferences;

import org.osgi.service.prefs.BackingStoreException;

/** Stand-in for Eclipse's IEclipsePreferences: a node of one scope for one qualifier, the called members. */
public interface IEclipsePreferences {

    String get(String key, String def);

    void put(String key, String value);

    boolean getBoolean(String key, boolean def);

    void putBoolean(String key, boolean value);

    void remove(String key);

    String[] keys() throws BackingStoreException;

    void flush() throws BackingStoreException;
}
