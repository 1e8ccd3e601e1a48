package com.bratavan.knime;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Bundle activator for the plugin; earlyStartup is a no-op, so all startup work happens in start.
 */
public class Activator extends AbstractUIPlugin implements IStartup {

    public static final String PLUGIN_ID = "com.bratavan.knime.plugin";

    private static final String LAST_ACTIVATED_PREF_NAME = "lastBrataVanVersionActivated";

    // The shared instance
    private static Activator plugin;

    /**
     * The constructor
     */
    public Activator() {
        // The framework creates exactly one activator, so the constructor publishes it as the
        // shared instance.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext context) throws Exception {
        // Must run first so the preference store and bundle are usable by the steps below.
        super.start(context);

        // enforce reading of plugin configuration
        Configuration.updatePluginConfiguration();
        // reload the plugin configuration whenever the BrataVan URL changes
        Configuration.addPropertyChangeListener(event -> {
            // Only a change of the BrataVan URL triggers a reload; feature flags written by the
            // reload itself fire other keys and do not loop.
            if (Configuration.BRATAVAN_URL_CFG_KEY.equals(event.getProperty())) {
                Configuration.updatePluginConfiguration();
            }
        });

        // True only on the very first activation, so the view opens once per workspace rather than
        // on every start.
        if (shouldOpenBrataVanView()) {
            openBrataVanView();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(final BundleContext context) throws Exception {
        super.stop(context);
        // After stop, getDefault returns null; callers such as Feature.isActive check for that.
        plugin = null;
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns the version of this bundle, i.e., BrataVan plugin version.
     * 
     * @return the bundle version means plugin version
     */
    public static String getBundleVersion() {
        // Reads the manifest header directly; a missing header yields the literal "<unknown>"
        // instead of null.
        final String bundleVersion = Platform.getBundle(Activator.PLUGIN_ID).getHeaders().get("Bundle-Version");
        return bundleVersion != null ? bundleVersion : "<unknown>";
    }

    /**
     * Has a side effect: records the current version, so a second call in the same workspace
     * returns false.
     */
    private boolean shouldOpenBrataVanView() {
        final Version version = getDefault().getBundle().getVersion();
        final IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
        final String lastVersionActivated = preferenceStore.getString(LAST_ACTIVATED_PREF_NAME);
        // An empty string means the key was never stored; any stored version, even an older one,
        // suppresses the view.
        final boolean shouldOpenView = "".equals(lastVersionActivated);
        preferenceStore.setValue(LAST_ACTIVATED_PREF_NAME, version.toString());
        return shouldOpenView;
    }

    @Override
    public void earlyStartup() {
        // no early startup 
    }

    private void openBrataVanView() {
        // Runs the UI job synchronously with a dummy monitor instead of scheduling it.
        new OpenViewJob("Open BrataVan view").run(new NullProgressMonitor());
    }
    
}
