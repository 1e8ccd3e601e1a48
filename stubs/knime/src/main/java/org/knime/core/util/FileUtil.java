package org.knime.core.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;

import org.knime.stub.Host;

/** Stand-in for KNIME's FileUtil: the local file behind a file: or knime://LOCAL/ URL; null for others. */
public final class FileUtil {

    /** knime: URLs are resolved by getFileFromURL, not opened. */
    private static final URLStreamHandler KNIME_URLS = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(final URL url) throws IOException {
            throw new IOException("Resolve " + url + " to a file first");
        }
    };

    private FileUtil() {}

    /** A URL as it is, or a local path as a file: URL. */
    public static URL toURL(final String urlOrPath) throws MalformedURLException {
        if (!urlOrPath.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*")) {
            return Paths.get(urlOrPath).toUri().toURL();
        }
        return new URL(null, urlOrPath, urlOrPath.startsWith("knime:") ? KNIME_URLS : null);
    }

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
