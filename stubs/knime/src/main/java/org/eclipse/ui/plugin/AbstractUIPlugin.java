package org.eclipse.ui.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.knime.stub.Host;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** Stand-in for Eclipse's AbstractUIPlugin: a bundle activator with the bundle's preference store. */
public abstract class AbstractUIPlugin implements BundleActivator {

    private Bundle bundle;

    @Override
    public void start(final BundleContext context) throws Exception {
        bundle = context.getBundle();
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // preferences are saved by the host
    }

    public final Bundle getBundle() {
        return bundle != null ? bundle : FrameworkUtil.getBundle(getClass());
    }

    public IPreferenceStore getPreferenceStore() {
        return Host.preferenceStore(getBundle().getSymbolicName());
    }
}
