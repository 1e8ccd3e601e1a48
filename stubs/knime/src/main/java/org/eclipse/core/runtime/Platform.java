package org.eclipse.core.runtime;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.service.datalocation.Location;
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

    /** The workspace, as the instance location. */
    public static Location getInstanceLocation() {
        // Only getURL works on this Location, resolving to the host's workspace; any other method
        // throws UnsupportedOperationException, unlike Eclipse's Location, which answers them all.
        return (Location)Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[]{Location.class},
            (proxy, method, args) -> {
                if ("getURL".equals(method.getName())) {
                    return Host.workspace().toUri().toURL();
                }
                throw new UnsupportedOperationException("Location." + method.getName());
            });
    }

    /** Values resolved through the instance scope, then the default scope. */
    public static IPreferencesService getPreferencesService() {
        // The contexts argument is ignored and the configuration scope is never read, unlike
        // Eclipse, whose lookup order takes the contexts into account.
        return (qualifier, key, defaultValue, contexts) -> InstanceScope.INSTANCE.getNode(qualifier).get(key,
            DefaultScope.INSTANCE.getNode(qualifier).get(key, defaultValue));
    }
}
