/*
 * Registers this plug-in's explorer mount point once, the first time the bundle starts with a
 * given preference store. The constructor publishes the instance through a static field that
 * getDefault returns, and stop clears it. start calls the superclass first, so the preference
 * store is usable, then runs the one-time mount check. That check reads a boolean preference flag
 * and skips out if it is set. Otherwise it mounts a default entry unless any WebDavContentProvider
 * is already mounted, and it then sets the flag whatever the outcome.
 */
package com.bratavan.knime.explorer;

import com.bratavan.knime.explorer.utils.Logger;

import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointSettings;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointState;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountTable;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin implements IStartup {

    private final static Logger LOGGER = Logger.create(Activator.class);
    // The plug-in ID
    public static final String PLUGIN_ID = "com.bratavan.knime.explorer";
    /**
     * Preference key for the one-time flag, kept with its spelling as is; renaming it would make
     * existing installs read false and run the mount step again.
     */
    private static final String PREF_DID_RUN_ADD_MOUNT_POINT = "didRunAddMointPoint";
    private static final String DEFAULT_MOUNT_ID = "BrataVan";
    /**
     * Passed as the factory ID in the mount settings built below.
     */
    private static final String FACTORY_ID = PLUGIN_ID;

    private static Activator plugin;
    
    /**
     * The constructor
     */
    public Activator() {
        // Set in the constructor rather than in start, so getDefault returns this instance as soon
        // as it is created.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        addMountPointIfNotYetExists();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        // After stop, getDefault returns null until a new instance is constructed.
        plugin = null;
    }

    public void earlyStartup() {
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    private void addMountPointIfNotYetExists() {
        IPreferenceStore prefStore = getPreferenceStore();
        // IPreferenceStore.getBoolean yields false for a key never stored, so the first run
        // continues past this check.
        boolean didRunAddMountPoint = prefStore.getBoolean(PREF_DID_RUN_ADD_MOUNT_POINT);
        if (didRunAddMountPoint) {
            LOGGER.log("Mount point was already added before");
            return;
        }

        Map<String, AbstractContentProvider> mountedContent = ExplorerMountTable.getMountedContent();
        // Any mounted provider of this class counts, whatever its mount ID, so a user-created
        // mount under another name also prevents the default one.
        Optional<AbstractContentProvider> webDavMounts = mountedContent.values().stream()
                .filter(WebDavContentProvider.class::isInstance).findAny();

        if (webDavMounts.isPresent()) {
            LOGGER.log("BrataVan mount point already exists");
        } else {
            try {
                WorkbenchMountPointSettings settings = new WorkbenchMountPointSettings(
                        DEFAULT_MOUNT_ID,
                        DEFAULT_MOUNT_ID,
                        FACTORY_ID,
                        WorkbenchMountPointState.EMPTY_SETTINGS,
                        true
                );

                WorkbenchMountTable.mount(settings);
                WorkbenchMountTable.updateProviderSettings();
                LOGGER.log("Added BrataVan mount point");
            } catch (Exception e) {
                LOGGER.log("Error %s when trying to add BrataVan mount point", e);
            }
        }
        // Set after both branches, including when mounting threw, so a failed mount is not retried
        // on later starts and a removed mount is not re-added.
        prefStore.setValue(PREF_DID_RUN_ADD_MOUNT_POINT, true);
    }
}
