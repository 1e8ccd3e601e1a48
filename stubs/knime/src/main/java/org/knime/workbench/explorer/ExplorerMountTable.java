package org.knime.workbench.explorer;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.knime.core.node.NodeLogger;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountPoint;
import org.knime.core.workbench.mountpoint.api.WorkbenchMountTable;
import org.knime.stub.Host;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.localworkspace.LocalWorkspaceContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Stand-in for KNIME's ExplorerMountTable: the content providers of the mounted mount points, LOCAL (the
 * workspace) first, then those of WorkbenchMountTable, made by the factories of the extension point
 * org.knime.workbench.explorer.contentprovider for their type.
 */
public final class ExplorerMountTable {

    private static final Map<String, AbstractContentProvider> PROVIDERS = new LinkedHashMap<>();

    private ExplorerMountTable() {}

    /** The content providers by mount ID, in the order of the mount table. */
    public static synchronized Map<String, AbstractContentProvider> getMountedContent() {
        final Map<String, WorkbenchMountPoint> mounted = WorkbenchMountTable.getMountedContent();
        PROVIDERS.keySet().removeIf(id -> {
            final boolean gone = !"LOCAL".equals(id) && !mounted.containsKey(id);
            if (gone) {
                PROVIDERS.get(id).dispose();
            }
            return gone;
        });
        PROVIDERS.computeIfAbsent("LOCAL", id -> new LocalWorkspaceContentProvider());
        for (final WorkbenchMountPoint mountPoint : mounted.values()) {
            if (!PROVIDERS.containsKey(mountPoint.getMountID())) {
                final AbstractContentProvider provider = create(mountPoint);
                if (provider != null) {
                    PROVIDERS.put(mountPoint.getMountID(), provider);
                }
            }
        }
        return new LinkedHashMap<>(PROVIDERS);
    }

    private static AbstractContentProvider create(final WorkbenchMountPoint mountPoint) {
        for (final IConfigurationElement element : Host.registry()
            .getConfigurationElementsFor("org.knime.workbench.explorer.contentprovider")) {
            try {
                final AbstractContentProviderFactory factory =
                    (AbstractContentProviderFactory)element.createExecutableExtension("ContentProviderFactory");
                if (factory.getMountPointType().getTypeIdentifier().equals(mountPoint.getSettings().factoryID())) {
                    return factory.createContentProvider(mountPoint);
                }
            } catch (final CoreException e) {
                NodeLogger.getLogger(ExplorerMountTable.class).error(e.getMessage(), e);
            }
        }
        return null;
    }

    /** Disposes the providers and forgets the mount table, as the host stops. */
    public static synchronized void reset() {
        PROVIDERS.values().forEach(AbstractContentProvider::dispose);
        PROVIDERS.clear();
        WorkbenchMountTable.reset();
    }

    public static ExplorerFileSystem getFileSystem() {
        return new ExplorerFileSystem();
    }

    /** Hands out the stores behind knime:// URIs (knime://MOUNTID/path). */
    public static final class ExplorerFileSystem {

        public AbstractExplorerFileStore getStore(final URI uri) {
            final AbstractContentProvider provider = getMountedContent().get(uri.getHost());
            if (provider == null) {
                throw new IllegalArgumentException("No mount point " + uri.getHost());
            }
            return provider.getFileStore(uri);
        }
    }
}
