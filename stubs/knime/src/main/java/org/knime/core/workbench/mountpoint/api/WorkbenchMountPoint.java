package org.knime.core.workbench.mountpoint.api;

/** Stand-in for KNIME's WorkbenchMountPoint: a mounted entry of the mount table with its state. */
public final class WorkbenchMountPoint {

    private final WorkbenchMountPointSettings settings;

    private final WorkbenchMountPointState state;

    public WorkbenchMountPoint(final WorkbenchMountPointSettings settings, final WorkbenchMountPointState state) {
        this.settings = settings;
        this.state = state;
    }

    public String getMountID() {
        return settings.mountID();
    }

    public WorkbenchMountPointSettings getSettings() {
        return settings;
    }

    public WorkbenchMountPointState getState() {
        return state;
    }
}
