package org.knime.core.workbench.mountpoint.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.preference.IPreferenceStore;
import org.knime.core.node.NodeLogger;
import org.knime.stub.Host;

/**
 * Stand-in for KNIME's WorkbenchMountTable: the mount points of the workbench. Types come from the state
 * factories of the extension point org.knime.core.workbench.mountpoint; the table is kept in the workspace
 * (preference "mountpoints" of org.knime.workbench.explorer.view, one line a mount point:
 * mountID;defaultMountID;factoryID). Mounting alone does not store the table: updateProviderSettings does.
 */
public final class WorkbenchMountTable {

    private static final String NODE = "org.knime.workbench.explorer.view";

    private static final String KEY = "mountpoints";

    private static Map<String, WorkbenchMountPoint> mounted;

    private WorkbenchMountTable() {}

    /** The mount points by mount ID, in order; read from the workspace on first use. */
    public static synchronized Map<String, WorkbenchMountPoint> getMountedContent() {
        if (mounted == null) {
            mounted = new LinkedHashMap<>();
            for (final String line : store().getString(KEY).split("\n")) {
                final String[] f = line.split(";");
                try {
                    if (f.length == 3) {
                        mount(new WorkbenchMountPointSettings(f[0], f[1], f[2], WorkbenchMountPointState.EMPTY_SETTINGS,
                            true));
                    }
                } catch (final CoreException | RuntimeException e) {
                    NodeLogger.getLogger(WorkbenchMountTable.class).warn("Mount point " + f[0] + " left out", e);
                }
            }
        }
        return mounted;
    }

    public static synchronized WorkbenchMountPoint mount(final WorkbenchMountPointSettings settings)
        throws CoreException {
        if (getMountedContent().containsKey(settings.mountID())) {
            throw new IllegalArgumentException("Mount ID " + settings.mountID() + " is taken");
        }
        for (final IConfigurationElement element : Host.registry()
            .getConfigurationElementsFor("org.knime.core.workbench.mountpoint")) {
            final WorkbenchMountPointStateFactory<?> factory =
                (WorkbenchMountPointStateFactory<?>)element.createExecutableExtension("class");
            if (factory.getMountPointType().getTypeIdentifier().equals(settings.factoryID())) {
                final WorkbenchMountPoint mountPoint = new WorkbenchMountPoint(settings, factory.newInstance(settings));
                mounted.put(settings.mountID(), mountPoint);
                return mountPoint;
            }
        }
        throw new IllegalArgumentException("No mount point type " + settings.factoryID());
    }

    public static synchronized void unmount(final String mountID) {
        getMountedContent().remove(mountID);
    }

    /** Stores the mount table in the workspace. */
    public static synchronized void updateProviderSettings() {
        final List<String> lines = new ArrayList<>();
        getMountedContent().values().forEach(m -> lines.add(m.getMountID() + ";" + m.getSettings().defaultMountID()
            + ";" + m.getSettings().factoryID()));
        store().setValue(KEY, String.join("\n", lines));
    }

    /** Forgets the table read from the workspace, as the host stops. */
    public static synchronized void reset() {
        mounted = null;
    }

    private static IPreferenceStore store() {
        return Host.preferenceStore(NODE);
    }
}
