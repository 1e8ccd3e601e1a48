package org.knime.workbench.explorer.view;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPoint;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointSettings;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointState.WorkbenchMountPointStateSettings;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointType;

/**
 * Stand-in for KNIME's AbstractContentProviderFactory (extension point org.knime.workbench.explorer.contentprovider,
 * attribute ContentProviderFactory): makes the content provider of each mount point of its type.
 */
public abstract class AbstractContentProviderFactory {

    public abstract WorkbenchMountPointType getMountPointType();

    public abstract AbstractContentProvider createContentProvider(WorkbenchMountPoint mountPoint);

    public abstract boolean isAdditionalInformationNeeded();

    public abstract Image getImage();

    public abstract AdditionalInformationPanel createAdditionalInformationPanel(Composite parent,
        Text contentProviderIDInput);

    /** The part of the new-mount-point dialog where a type asks for its own settings. */
    public abstract static class AdditionalInformationPanel {

        protected AdditionalInformationPanel(final Composite parent, final Text contentProviderIDInput) {
        }

        public abstract String validate();

        public abstract void createPanel(WorkbenchMountPointSettings oldMountSettings);

        public abstract WorkbenchMountPointStateSettings getStateSettings();
    }
}
