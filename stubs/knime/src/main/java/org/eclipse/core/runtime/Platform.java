package org.eclipse.core.runtime;

import org.knime.stub.Host;
import org.osgi.framework.Bundle;

/** Stand-in for Eclipse's Platform (org.eclipse.core.runtime): answered by the host stand-in. */
public final class Platform {

    private Platform() {}

    public static Bundle getBundle(final String symbolicName) {
        return Host.bundle(symbolicName);
    }

    public static IExtensionRegistry getExtensionRegistry() {
        return Host.registry();
    }
}
