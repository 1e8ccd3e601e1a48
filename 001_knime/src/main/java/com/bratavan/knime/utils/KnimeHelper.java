/*
 * Checks whether p2 features are installed in the running application, and opens the install
 * wizard for features from an update site. Both paths go through the default ProvisioningUI
 * session. Installed features are looked up in the SELF profile. Features to install are queried
 * from the update site's metadata repository and handed, together with all the sites, to an
 * InstallOperation that the wizard runs.
 */
package com.bratavan.knime.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.knime.core.node.KNIMEConstants;

@SuppressWarnings("restriction")
public final class KnimeHelper {

    private KnimeHelper() {}

    public static String getKnimeVersion() {
        // Only MAJOR and MINOR joined with a dot, the same form as the path segment
        // BrataVanConnector uses.
        return KNIMEConstants.MAJOR + "."+ KNIMEConstants.MINOR;
    }
    
    public static boolean isFeaturesInstalled(final List<String> featureIds) {
        // True only when each id matches at least one unit in the running profile. An empty list
        // gives true, and a missing profile gives false for any non-empty list.
        return featureIds.stream().allMatch(
                featureId -> !collectLocalFeatures(featureId).isEmpty());
    }

    public static void openInstallDialog(final String updateSiteUrl, final List<String> featureIds,
            final List<String> dependencyUpdateSiteUrls) throws Exception {

        // A malformed URL throws URISyntaxException here, before any repository is contacted.
        final URI updateSiteURI = new URI(updateSiteUrl);
        final List<URI> allUpdateSiteURIs = new ArrayList<>();
        allUpdateSiteURIs.add(updateSiteURI);
        for (final String dependencyUpdateSiteUrl : dependencyUpdateSiteUrls) {
           allUpdateSiteURIs.add(new URI(dependencyUpdateSiteUrl));
        }

        final ProvisioningUI provisioningUI = ProvisioningUI.getDefaultUI();
        // Only the main site is searched for the requested features. The dependency sites go to
        // the operation, so the resolver can pull requirements from them.
        final Collection<IInstallableUnit> installableUnits =
                collectRemoteFeatures(updateSiteURI, featureIds);

        final InstallOperation installOperation = provisioningUI.getInstallOperation(installableUnits,
                allUpdateSiteURIs.toArray(new URI[allUpdateSiteURIs.size()]));

        final LoadMetadataRepositoryJob job = new LoadMetadataRepositoryJob(provisioningUI);
        // The job lets the wizard load repository metadata in the background.
        provisioningUI.openInstallWizard(installableUnits, installOperation, job);

    }

    private static Collection<IInstallableUnit> collectLocalFeatures(final String featureId) {

        final ProvisioningSession session = ProvisioningUI.getDefaultUI().getSession();
        final IProvisioningAgent agent = session.getProvisioningAgent();
        final IProfileRegistry profileRegistry =
                (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        // SELF names the profile of the running application. Without it, nothing counts as
        // installed.
        final IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);
        if (null == profile) {
            return Collections.emptySet();
        }

        final IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(featureId);
        return profile.query(query, null).toUnmodifiableSet();

    }

    private static Collection<IInstallableUnit> collectRemoteFeatures(final URI updateSiteUrl,
            final List<String> featureIds)
                    throws URISyntaxException, ProvisionException, OperationCanceledException {

        final ProvisioningSession session = ProvisioningUI.getDefaultUI().getSession();
        final IProvisioningAgent agent = session.getProvisioningAgent();
        final IMetadataRepositoryManager manager =
                (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        // Registering the site with the manager comes before loading it. loadRepository with a
        // null monitor blocks until the metadata is fetched.
        manager.addRepository(updateSiteUrl);
        final IMetadataRepository metadataRepo =
                manager.loadRepository(updateSiteUrl, null);
        // The compound query ORs one id query per feature (false means not AND), and
        // createLatestQuery keeps only the highest version of each id. Ids absent from the site
        // add nothing.
        final IQuery<IInstallableUnit> query = QueryUtil.createLatestQuery(QueryUtil.createCompoundQuery(
                featureIds.stream().map(QueryUtil::createIUQuery).collect(Collectors.toList()), false));
        return metadataRepo.query(query, null).toUnmodifiableSet();

    }

}
