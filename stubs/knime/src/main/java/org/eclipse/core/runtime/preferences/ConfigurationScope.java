package org.eclipse.core.runtime.preferences;

import org.knime.stub.Host;

/** Stand-in for Eclipse's ConfigurationScope: preferences stored for the installation. */
public final class ConfigurationScope implements IScopeContext {

    public static final IScopeContext INSTANCE = new ConfigurationScope();

    private ConfigurationScope() {}

    @Override
    public IEclipsePreferences getNode(final String qualifier) {
        return Host.preferences("Configuration", qualifier);
    }
}
