/*
 * Loads the plugin's logo and link icons from the bundle once, as static fields, when the class is
 * first used. The Image fields come from KNIME's ImageRepository. The descriptors are created
 * straight from the bundle URL for JFace callers such as the preference page.
 */
package com.bratavan.knime.utils;

import com.bratavan.knime.Activator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.knime.workbench.core.util.ImageRepository;

@SuppressWarnings("restriction")
public final class Images {

    private Images() {}

    /**
     * 16px icon of the BrataVan logo
     */
    public static final Image BRATAVAN_IMAGE_16PX = ImageRepository.getImage(FileLocator.find(Activator.getDefault().getBundle(), new Path("logo/bratavan-16.png"), null));

    /**
     * 16px icon of the BrataVan logo
     */
    public static final ImageDescriptor BRATAVAN_IMAGE_DESCRIPTOR_16PX = ImageDescriptor.createFromURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("logo/bratavan-16.png"), null));

    /**
     * 24px icon of the BrataVan logo
     */
    public static final ImageDescriptor BRATAVAN_IMAGE_DESCRIPTOR_24PX = ImageDescriptor.createFromURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("logo/bratavan-24.png"), null));

    /**
     * 16px link icon
     */
    public static final Image LINK_IMAGE_16PX = ImageRepository
            .getImage(FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/link.png"), null));

}
