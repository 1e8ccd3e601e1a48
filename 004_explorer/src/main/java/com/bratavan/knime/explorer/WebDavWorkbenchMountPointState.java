package com.bratavan.knime.explorer;

import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointSettings;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointState;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointStateFactory;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointType;

/**
 * State of a BrataVan mount point. It holds nothing of its own: URL, user and password come from the BrataVan
 * preferences.
 */
public final class WebDavWorkbenchMountPointState implements WorkbenchMountPointState {

    /** The mount point type; its identifier is the factory ID the mount table entries carry. */
    public static final WorkbenchMountPointType TYPE = new WorkbenchMountPointType(Activator.PLUGIN_ID);

    /** Registered in plugin.xml; makes the state of each BrataVan mount point. */
    public static final class Factory implements WorkbenchMountPointStateFactory<WebDavWorkbenchMountPointState> {

        @Override
        public WorkbenchMountPointType getMountPointType() {
            return TYPE;
        }

        @Override
        public WebDavWorkbenchMountPointState newInstance(final WorkbenchMountPointSettings settings) {
            return new WebDavWorkbenchMountPointState();
        }
    }
}
