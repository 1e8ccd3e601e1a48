package org.knime.workbench.core.imports;

import java.net.URI;
import java.util.Optional;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.knime.core.node.NodeLogger;

/** Stand-in for KNIME's URIImporterFinder: the URI importers registered at org.knime.workbench.core.URIImporter. */
public final class URIImporterFinder {

    private static final URIImporterFinder INSTANCE = new URIImporterFinder();

    public static URIImporterFinder getInstance() {
        return INSTANCE;
    }

    /** The first registered importer that handles the URI. */
    public Optional<URIImporter> findURIImporter(final URI uri) {
        for (final IConfigurationElement element : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.knime.workbench.core.URIImporter")) {
            try {
                final URIImporter importer = (URIImporter)element.createExecutableExtension("URIImporter");
                if (importer.canHandle(uri)) {
                    return Optional.of(importer);
                }
            } catch (final CoreException e) {
                NodeLogger.getLogger(URIImporterFinder.class).error(e.getMessage(), e);
            }
        }
        return Optional.empty();
    }
}
