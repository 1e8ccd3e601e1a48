package org.eclipse.core.runtime.preferences;

/** Stand-in for Eclipse's IPreferencesService: a key's value as the scopes resolve it (instance, then default). */
public interface IPreferencesService {

    String getString(String qualifier, String key, String defaultValue, IScopeContext[] contexts);
}
