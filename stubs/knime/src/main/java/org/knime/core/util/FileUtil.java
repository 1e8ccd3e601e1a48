package org.knime.core.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.knime.stub.Host;

/** Stand-in for KNIME's FileUtil: the local file behind a file: or knime://LOCAL/ URL; null for others. */
public final class FileUtil {

    private FileUtil() {}

    public static File getFileFromURL(final URL url) {
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI());
            }
            if ("knime".equals(url.getProtocol()) && "LOCAL".equals(url.getHost())) {
                return Host.workspace().resolve(url.toURI().getPath().substring(1)).toFile();
            }
        } catch (final URISyntaxException e) {
            return null;
        }
        return null;
    }
}
