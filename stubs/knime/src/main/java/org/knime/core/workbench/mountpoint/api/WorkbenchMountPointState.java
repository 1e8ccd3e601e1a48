package org.knime.core.workbench.mountpoint.api;

/** Stand-in for KNIME's WorkbenchMountPointState: what a mounted mount point of a type holds. */
public interface WorkbenchMountPointState {

    /** Settings of a type that needs none. */
    WorkbenchMountPointStateSettings EMPTY_SETTINGS = new WorkbenchMountPointStateSettings();

    /** The type's own settings of a mount point (the stand-in's types have none). */
    final class WorkbenchMountPointStateSettings {
    }
}
