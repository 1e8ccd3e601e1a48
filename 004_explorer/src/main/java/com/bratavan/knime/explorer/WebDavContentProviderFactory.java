/*
 * Registers the WebDAV mount point type with the KNIME explorer. It reports the mount type, the
 * display name "BrataVan" and the 16-pixel icon, and for each mount point it creates a
 * WebDavContentProvider that is bound to this factory. When Configuration.PROFILES is not active,
 * the explorer is told that extra input is needed. The panel it receives in that case has no
 * widgets and always answers validation with a fixed message.
 */
package com.bratavan.knime.explorer;

import com.bratavan.knime.Configuration;
import com.bratavan.knime.utils.Images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPoint;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointSettings;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointState;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPointType;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Factory creating a WebDAV content provider for the entry point 'BrataVan' in
 * the KNIME workbench.
 */
public class WebDavContentProviderFactory extends AbstractContentProviderFactory {

	@Override
	public WorkbenchMountPointType getMountPointType() {
		return WebDavWorkbenchMountPointState.TYPE;
	}

	@Override
	public String toString() {
		return "BrataVan";
	}

	@Override
	public AbstractContentProvider createContentProvider(final WorkbenchMountPoint mountPoint) {
		return new WebDavContentProvider(this, mountPoint);
	}

	@Override
	public boolean isAdditionalInformationNeeded() {
		// Extra input is requested only when profiles are inactive, and only then does the
		// explorer ask for the panel below.
		return !Configuration.PROFILES.isActive();
	}

	@Override
	public Image getImage() {
		return Images.BRATAVAN_IMAGE_16PX;
	}

	@Override
	public AdditionalInformationPanel createAdditionalInformationPanel(Composite parent,
			Text contentProviderIDInput) {
		return new AbstractContentProviderFactory.AdditionalInformationPanel(parent, contentProviderIDInput) {

			@Override
			public String validate() {
				// Always returns this text instead of null, whatever the input, because the panel
				// has nothing to check.
				return "BrataVan Space is disabled. Please contact your local administrator or the BrataVan team.";
			}

			@Override
			public void createPanel(WorkbenchMountPointSettings oldMountSettings) {
				// create nothing
			}

			@Override
			public WorkbenchMountPointState.WorkbenchMountPointStateSettings getStateSettings() {
				// The panel collects no input, so there are no settings it can build.
				throw new UnsupportedOperationException();
			}
		};
	}
}
