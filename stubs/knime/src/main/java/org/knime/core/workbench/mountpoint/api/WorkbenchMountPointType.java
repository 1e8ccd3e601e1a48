package org.knime.core.workbench.mountpoint.api;

/** Stand-in for KNIME's WorkbenchMountPointType: a kind of mount point, known by its type identifier. */
public final class WorkbenchMountPointType {

    private final String typeIdentifier;

    public WorkbenchMountPointType(final String typeIdentifier) {
        this.typeIdentifier = typeIdentifier;
    }

    public String getTypeIdentifier() {
        return typeIdentifier;
    }
}
