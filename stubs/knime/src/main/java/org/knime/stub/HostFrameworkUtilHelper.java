package org.knime.stub;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/** Stand-in for the framework's answer to FrameworkUtil.getBundle: the bundle whose class-path root holds the class. */
public final class HostFrameworkUtilHelper implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(final Class<?> classFromBundle) {
        return Optional.ofNullable(Host.bundleOf(classFromBundle));
    }
}
