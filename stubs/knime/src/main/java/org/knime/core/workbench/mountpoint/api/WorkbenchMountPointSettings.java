package org.knime.core.workbench.mountpoint.api;

import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointState.WorkbenchMountPointStateSettings;

/** Stand-in for KNIME's WorkbenchMountPointSettings: one entry of the mount table. */
public record WorkbenchMountPointSettings(String mountID, String defaultMountID, String factoryID,
    WorkbenchMountPointStateSettings mountPointStateSettings, boolean isActive) {
}
