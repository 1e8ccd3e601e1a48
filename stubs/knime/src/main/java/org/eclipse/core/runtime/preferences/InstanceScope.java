package org.eclipse.core.runtime.preferences;

import org.knime.stub.Host;

/** Stand-in for Eclipse's InstanceScope: preferences stored in the workspace, as the bundles' preference stores hold them. */
public final class InstanceScope implements IScopeContext {

    public static final IScopeContext INSTANCE = new InstanceScope();

    private InstanceScope() {}

    @Override
    public IEclipsePreferences getNode(final String qualifier) {
        return Host.preferences("Instance", qualifier);
    }
}
