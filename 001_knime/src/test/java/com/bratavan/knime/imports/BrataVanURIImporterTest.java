/*
 * Starts the host with its BrataVan URL set to a local test server and asks the host's URI
 * importer finder for links, checking that only links to that server find an importer. Node,
 * extension and workflow links are expected to become imports that carry the data the server
 * serves for them. The importer also reports, by the link's path, which kind of import a link
 * gives. Each test gets a new server and host, stopped afterwards.
 */
package com.bratavan.knime.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.stub.Host;
import org.knime.workbench.core.imports.ExtensionImport;
import org.knime.workbench.core.imports.NodeImport;
import org.knime.workbench.core.imports.RepoObjectImport;
import org.knime.workbench.core.imports.URIImporter;
import org.knime.workbench.core.imports.URIImporterFinder;

import stubs.bratavan.BrataVanServer;

/** The URI import, found as the host finds URI importers. */
class BrataVanURIImporterTest {

    @TempDir
    Path dir;

    private BrataVanServer server;

    private String url;

    @BeforeEach
    void start() throws Exception {
        server = new BrataVanServer(0);
        url = server.url();
        final Path customization = dir.resolve("customization.ini");
        // The stored URL ends in "/" while the links below are built from url without it, so
        // matching a link to the site must not depend on that trailing slash.
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + url + "/\n");
        Host.start("-data", dir.resolve("ws").toString(), "-pluginCustomization", customization.toString());
    }

    @AfterEach
    void stop() {
        Host.stop();
        server.stop();
    }

    private URIImporter importer(final String link) {
        // orElseThrow fails the test with NoSuchElementException when no importer claims the link.
        return URIImporterFinder.getInstance().findURIImporter(URI.create(link)).orElseThrow();
    }

    @Test
    void nodeExtensionAndWorkflowLinksBecomeImportsWithTheSitesData() throws Exception {
        // A node link is /node/ followed by the node factory's class name; the name, feature and
        // update site expected below come from the server's data for that factory.
        final String node = url + "/node/ws.palladian.nodes.retrieval.HttpRetrieverNodeFactory";
        final NodeImport nodeImport = importer(node).createNodeImport(URI.create(node)).orElseThrow();
        assertEquals("ws.palladian.nodes.retrieval.HttpRetrieverNodeFactory", nodeImport.getCanonicalNodeFactory());
        assertEquals("HTTP Retriever", nodeImport.getNodeName());
        assertEquals("ws.palladian.feature", nodeImport.getFeatureSymbolicName());
        // The update site is expected at the same server address, under /update/palladian.
        assertEquals(url + "/update/palladian", nodeImport.getUpdateSiteInfo().getUrl());

        final String extension = url + "/iu/com.example.geo.feature";
        final ExtensionImport extensionImport = importer(extension).createExtensionImport(URI.create(extension)).orElseThrow();
        assertEquals("Geo Tools Feature", extensionImport.getName());
        assertEquals("com.example.geo.feature", extensionImport.getSymbolicName());
        assertEquals("Community Site", extensionImport.getUpdateSiteInfo().getName());

        // A .knwf under /workflow/ that the server describes as a component is expected to become
        // a WorkflowTemplate import.
        final String component = url + "/workflow/com.example.geo/components/Distance-Matrix.knwf";
        final RepoObjectImport object = importer(component).createRepoObjectImport(URI.create(component)).orElseThrow();
        assertEquals(RepoObjectImport.RepoObjectType.WorkflowTemplate, object.getType());
        assertEquals("Distance Matrix", object.getName());
        // The data URI is read as a zip; its first entry being a node's settings file inside the
        // component's folder shows that the download holds the component itself.
        try (ZipInputStream zip = new ZipInputStream(object.getDataURI().toURL().openStream())) {
            assertEquals("Distance Matrix/Geo Distance (#1)/settings.xml", zip.getNextEntry().getName());
        }
    }

    @Test
    void thePathDecidesTheKindAndLinksToOtherHostsAreNotHandled() {
        // Each path maps to the import class the importer should report, or to empty for a
        // category page, which the importer claims but gives no import for.
        final Map<String, Optional<?>> kinds = Map.of("/node/a.B", Optional.of(NodeImport.class), "/iu/a.feature",
            Optional.of(ExtensionImport.class), "/workflow/a/b.knwf", Optional.of(RepoObjectImport.class),
            "/category/community", Optional.empty());
        kinds.forEach((path, kind) -> assertEquals(kind, importer(url + path).getEntityImportClass(URI.create(url + path))));
        // A link of the same form on another host gets no importer at all.
        assertTrue(URIImporterFinder.getInstance().findURIImporter(URI.create("https://example.org/node/a.B")).isEmpty());
    }
}
