package org.knime.core.workbench.mountpoint.api;

/**
 * Stand-in for KNIME's WorkbenchMountPointStateFactory: registers a mount point type (extension point
 * org.knime.core.workbench.mountpoint, element stateFactory) and makes the state of its mount points.
 */
public interface WorkbenchMountPointStateFactory<S extends WorkbenchMountPointState> {

    WorkbenchMountPointType getMountPointType();

    S newInstance(WorkbenchMountPointSettings settings);
}
