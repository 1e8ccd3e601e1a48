package org.knime.workbench.core.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** Stand-in for KNIME's ImageRepository: images loaded once per URL; none without a display. */
public final class ImageRepository {

    private static final Map<URL, Image> IMAGES = new HashMap<>();

    private ImageRepository() {}

    public static synchronized Image getImage(final URL url) {
        if (url == null || Display.getCurrent() == null) {
            return null;
        }
        return IMAGES.computeIfAbsent(url, u -> ImageDescriptor.createFromURL(u).createImage());
    }
}
