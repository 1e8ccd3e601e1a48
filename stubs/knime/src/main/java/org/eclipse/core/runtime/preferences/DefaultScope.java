package org.eclipse.core.runtime.preferences;

import org.knime.stub.Host;

/** Stand-in for Eclipse's DefaultScope: preferences the defaults (from -pluginCustomization). */
public final class DefaultScope implements IScopeContext {

    public static final IScopeContext INSTANCE = new DefaultScope();

    private DefaultScope() {}

    @Override
    public IEclipsePreferences getNode(final String qualifier) {
        return Host.preferences("Default", qualifier);
    }
}
