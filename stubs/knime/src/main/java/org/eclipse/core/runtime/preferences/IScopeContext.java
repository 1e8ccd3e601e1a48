package org.eclipse.core.runtime.preferences;

/** Stand-in for Eclipse's IScopeContext: a preference scope. */
public interface IScopeContext {

    IEclipsePreferences getNode(String qualifier);
}
