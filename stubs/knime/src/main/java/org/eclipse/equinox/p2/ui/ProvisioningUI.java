package org.eclipse.equinox.p2.ui;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.knime.stub.Host;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for p2's ProvisioningUI. The running profile holds the host's bundles; an update site's units are
 * the unit elements of its content.xml; the install wizard is a plain dialog naming the units and sites, and
 * installs nothing.
 */
public class ProvisioningUI {

    private static final ProvisioningUI DEFAULT = new ProvisioningUI();

    private final ProvisioningSession session = new ProvisioningSession(name -> {
        if (IProfileRegistry.SERVICE_NAME.equals(name)) {
            // Every profile id gives the same profile of the host's bundles, unlike p2, where an
            // unknown id gives null.
            return (IProfileRegistry)id -> (IProfile)(query, monitor) -> () -> Host.bundles().stream()
                .map(b -> (IInstallableUnit)b::getSymbolicName).filter(query).collect(Collectors.toUnmodifiableSet());
        }
        if (IMetadataRepositoryManager.SERVICE_NAME.equals(name)) {
            return new IMetadataRepositoryManager() {
                // Records nothing, unlike p2, which adds the location to the manager's known
                // repositories.
                @Override
                public void addRepository(final URI location) {
                    // loaded on each use
                }

                /** The units of the site's content.xml (the unit elements' ids). */
                @Override
                public IMetadataRepository loadRepository(final URI location,
                    final org.eclipse.core.runtime.IProgressMonitor monitor) throws ProvisionException {
                    final Set<IInstallableUnit> units = new HashSet<>();
                    // Only a plain content.xml is read; p2 also reads compressed and composite
                    // repositories.
                    try (InputStream in = URI.create(location + "/content.xml").toURL().openStream()) {
                        final NodeList list =
                            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("unit");
                        for (int i = 0; i < list.getLength(); i++) {
                            final String id = ((Element)list.item(i)).getAttribute("id");
                            units.add(() -> id);
                        }
                    } catch (final Exception e) {
                        throw new ProvisionException(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.ui",
                            "No update site at " + location + ": " + e, e));
                    }
                    return (query, m) -> () -> units.stream().filter(query).collect(Collectors.toUnmodifiableSet());
                }
            };
        }
        return null;
    });

    public static ProvisioningUI getDefaultUI() {
        return DEFAULT;
    }

    public ProvisioningSession getSession() {
        return session;
    }

    public InstallOperation getInstallOperation(final Collection<IInstallableUnit> units, final URI[] sites) {
        return new InstallOperation(units, sites);
    }

    public int openInstallWizard(final Collection<IInstallableUnit> units, final InstallOperation operation,
        final LoadMetadataRepositoryJob job) {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Install",
            "Install " + units.stream().map(IInstallableUnit::getId).collect(Collectors.joining(", ")) + " from "
                + Arrays.toString(operation.getSites()));
        // Always returns 0 whatever the user does; p2 returns the install wizard dialog's own
        // return code.
        return 0;
    }
}
