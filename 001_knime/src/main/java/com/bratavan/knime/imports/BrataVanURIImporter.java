package com.bratavan.knime.imports;

import com.bratavan.knime.model.ExtensionInfo;
import com.bratavan.knime.model.NodeInfo;
import com.bratavan.knime.model.WorkflowInfo;
import com.bratavan.knime.utils.BrataVanConnector;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Pattern;

import org.knime.workbench.core.imports.EntityImport;
import org.knime.workbench.core.imports.ExtensionImport;
import org.knime.workbench.core.imports.ImportForbiddenException;
import org.knime.workbench.core.imports.NodeImport;
import org.knime.workbench.core.imports.RepoObjectImport;
import org.knime.workbench.core.imports.URIImporter;
import org.knime.workbench.core.imports.UpdateSiteInfo;

@SuppressWarnings("restriction")
public class BrataVanURIImporter implements URIImporter {

    @Override
    public boolean canHandle(final URI uri) {
        // Any URI starting with the configured BrataVan base URL is claimed, even if no entity type
        // matches below.
        return uri.toString().startsWith(BrataVanConnector.getUrl());
    }

    @Override
    public Optional<Class<? extends EntityImport>> getEntityImportClass(final URI uri) {
        // Path segment decides the import kind; URIs under the base URL without one of these
        // prefixes yield empty.
        if (uri.toString().startsWith(BrataVanConnector.getUrl() + "/node/")) {
            return Optional.of(NodeImport.class);
        } else if (uri.toString().startsWith(BrataVanConnector.getUrl() + "/iu/")) {
            return Optional.of(ExtensionImport.class);
        } else if (uri.toString().startsWith(BrataVanConnector.getUrl() + "/workflow/")) {
            return Optional.of(RepoObjectImport.class);
        }
        return Optional.empty();
    }

    @Override
    public Optional<NodeImport> createNodeImport(final URI uri) throws ImportForbiddenException {
        // Strips everything up to the last "/node/", e.g. "<base>/node/a.b.C" gives "a.b.C", used
        // as the node factory id.
        final String brataVanId = uri.toString().replaceAll("^.*\\/node\\/", "");
        // Looked up eagerly, so the network call happens when the import is created, not when its
        // getters are called.
        final NodeInfo nodeInfo = BrataVanConnector.getNodeInfo(brataVanId);

        return Optional.of(new NodeImport() {

            @Override
            public String getCanonicalNodeFactory() {
                return brataVanId;
            }

            @Override
            public String getNodeName() {
                return nodeInfo.getName();
            }

            @Override
            public boolean isDynamicNode() {
                // Node imports from BrataVan are always reported as non-dynamic.
                return false;
            }

            @Override
            public String getFeatureName() {
                return nodeInfo.getFeatureName();
            }

            @Override
            public String getFeatureSymbolicName() {
                return nodeInfo.getFeatureBrataVanId();
            }

            @Override
            public UpdateSiteInfo getUpdateSiteInfo() {
                return new UpdateSiteInfoImpl(nodeInfo.getUpdateSiteUrl(), nodeInfo.getUpdateSiteName());
            }
        });
    }

    @Override
    public Optional<ExtensionImport> createExtensionImport(URI uri) throws ImportForbiddenException {
        // Everything after the last "/iu/" is taken as the extension's BrataVan id.
        final String brataVanId = uri.toString().replaceAll("^.*\\/iu\\/", "");
        final ExtensionInfo extensionInfo = BrataVanConnector.getExtensionInfo(brataVanId);

        return Optional.of(new ExtensionImport() {


            @Override
            public UpdateSiteInfo getUpdateSiteInfo() {
                return new UpdateSiteInfoImpl(extensionInfo.getUpdateSiteUrl(), extensionInfo.getUpdateSiteName());
            }

            @Override
            public String getSymbolicName() {
                return extensionInfo.getBrataVanId();
            }

            @Override
            public String getName() {
                return extensionInfo.getName();
            }
        });
    }

    @Override
    public Optional<RepoObjectImport> createRepoObjectImport(final URI uri) throws ImportForbiddenException {
        // Everything up to the last "workflow/" is removed, leaving the workflow id.
        final String brataVanId = uri.toString().replaceAll("^.*\\workflow\\/", "");
        final WorkflowInfo workflowInfo = BrataVanConnector.getWorkflowInfo(brataVanId);

        return Optional.of(new RepoObjectImport() {

            @Override
            public RepoObjectType getType() {
                if (workflowInfo.isComponent()) {
                    return RepoObjectType.WorkflowTemplate;
                } else {                
                    return RepoObjectType.Workflow;
                }
            }

            @Override
            public String getName() {
                return workflowInfo.getName();
            }

            @Override
            public URI getKnimeURI() {
                // Throws when no BrataVan username is configured, because the mount URI is built
                // from the user's own space.
                ensureBrataVanMount();

                final String user = BrataVanConnector.getUserOptional()
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "BrataVan username is missing; check BrataVan preferences."));
                return BrataVanURIImporter.createBrataVanURI(brataVanId, user);
            }

            @Override
            public URI getDataURI() {
                // The download URL from BrataVan is used as-is; a malformed value makes URI.create
                // throw.
                return URI.create(workflowInfo.getDownloadUrl());
            }

        });
    }

    private static final class UpdateSiteInfoImpl implements UpdateSiteInfo {

        private final String url;

        private final String name;

        public UpdateSiteInfoImpl(final String url, final String name) {
            this.url = url;
            this.name = name;
        }

        @Override
        public boolean isTrusted() {
            // Every update site reported by BrataVan is marked trusted, so installs skip the trust
            // prompt.
            return true;
        }

        @Override
        public String getVersion() {
            // No version is reported; consumers get null.
            return null;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getName() {
            return name;
        }

    }

    private static void ensureBrataVanMount() {
        // currently nothing to do
    }
    
    /**
     * Creates a {@link URI} to a mounted BrataVan item from a BrataVanID.
     * 
     * @param brataVanId KNIME Package ID or Workflow ID, as returned by the BrataVan API
     * @param userName  the configured BrataVan username
     * 
     * @return the knime:// URI of the item in the BrataVan mountpoint
     */
    static URI createBrataVanURI(final String brataVanId, final String userName) {
        if (brataVanId.startsWith("com.bratavan.space/" + userName)) {
            String uri = brataVanId;
            uri = uri.replaceAll("^" + Pattern.quote("com.bratavan.space") + "/", "");
            // Only a trailing ".kntp" is removed; the same text elsewhere in the id is kept.
            uri = uri.replaceAll(Pattern.quote(".kntp") + "$", "");
            uri = "knime://BrataVan/" + uri;
            return URI.create(uri);
            
        } else if (brataVanId.startsWith("com.bratavan.space")) {
            // Items in another user's space are rejected explicitly so the message differs from
            // unknown id formats.
            throw new UnsupportedOperationException("Importing from other users is currently not supported");
        }
        throw new UnsupportedOperationException("Import for " + brataVanId + " is currently not supported");
    }

}
