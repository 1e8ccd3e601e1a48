package org.knime.workbench.core.imports;

import java.net.URI;
import java.util.Optional;

/** Stand-in for KNIME's URIImporter: turns a dropped URI into an import. */
public interface URIImporter {

    boolean canHandle(URI uri);

    Optional<Class<? extends EntityImport>> getEntityImportClass(URI uri);

    Optional<NodeImport> createNodeImport(URI uri) throws ImportForbiddenException;

    Optional<ExtensionImport> createExtensionImport(URI uri) throws ImportForbiddenException;

    Optional<RepoObjectImport> createRepoObjectImport(URI uri) throws ImportForbiddenException;
}
