package org.knime.workbench.editor2;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.widgets.Control;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.extension.NodeFactoryProvider;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.stub.Host;
import org.knime.workbench.core.imports.EntityImport;
import org.knime.workbench.core.imports.ExtensionImport;
import org.knime.workbench.core.imports.NodeImport;
import org.knime.workbench.core.imports.RepoObjectImport;
import org.knime.workbench.core.imports.URIImporter;
import org.knime.workbench.core.imports.URIImporterFinder;
import org.knime.workbench.core.imports.UpdateSiteInfo;

/**
 * Stand-in for the workflow editor's drop of a link (a URI): the registered URIImporter that handles it makes a
 * node, extension or workflow import. A node is added to the open workflow, or, when it is not installed, its
 * extension is offered for install; an extension is offered for install (p2's install dialog); a workflow or
 * component is downloaded into the workspace and opened in the editor.
 */
public final class URIDropTarget {

    private URIDropTarget() {}

    /** Lets links be dropped on the control. */
    static void attach(final Control control) {
        final DropTarget target = new DropTarget(control, DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[]{URLTransfer.getInstance(), TextTransfer.getInstance()});
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(final DropTargetEvent event) {
                event.detail = DND.DROP_COPY;
            }

            @Override
            public void drop(final DropTargetEvent event) {
                // a dragged link may come as "URL\ntitle"
                final String uri = String.valueOf(event.data).trim().split("\\s")[0];
                try {
                    if (!importURI(URI.create(uri))) {
                        MessageDialog.openInformation(control.getShell(), "Import", "Nothing to import from " + uri);
                    }
                } catch (final Exception e) {
                    MessageDialog.openError(control.getShell(), "Import", String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /** Imports what the URI names; false when no importer handles it. */
    public static boolean importURI(final URI uri) throws Exception {
        final URIImporter importer = URIImporterFinder.getInstance().findURIImporter(uri).orElse(null);
        final Class<? extends EntityImport> kind =
            importer == null ? null : importer.getEntityImportClass(uri).orElse(null);
        if (kind == NodeImport.class) {
            final NodeImport node = importer.createNodeImport(uri).orElseThrow();
            final NodeFactory<?> factory =
                NodeFactoryProvider.getInstance().getNodeFactory(node.getCanonicalNodeFactory()).orElse(null);
            if (factory != null) {
                WorkflowEditor.getWorkflow().createAndAddNode(factory);
            } else {
                install(node.getFeatureSymbolicName(), node.getUpdateSiteInfo());
            }
        } else if (kind == ExtensionImport.class) {
            final ExtensionImport extension = importer.createExtensionImport(uri).orElseThrow();
            install(extension.getSymbolicName(), extension.getUpdateSiteInfo());
        } else if (kind == RepoObjectImport.class) {
            final RepoObjectImport object = importer.createRepoObjectImport(uri).orElseThrow();
            Path folder = null;
            try (InputStream in = object.getDataURI().toURL().openStream(); ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    final Path file = Host.workspace().resolve(entry.getName());
                    folder = folder == null ? Host.workspace().resolve(Path.of(entry.getName()).getName(0)) : folder;
                    Files.createDirectories(file.getParent());
                    if (!entry.isDirectory()) {
                        Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            WorkflowEditor.open(WorkflowManager.loadProject(folder.toFile()));
        } else {
            return false;
        }
        return true;
    }

    /** Opens p2's install dialog for the unit of the update site. */
    private static void install(final String unit, final UpdateSiteInfo site) throws Exception {
        final ProvisioningUI ui = ProvisioningUI.getDefaultUI();
        final URI location = new URI(site.getUrl());
        final Collection<IInstallableUnit> units = ((IMetadataRepositoryManager)ui.getSession().getProvisioningAgent()
            .getService(IMetadataRepositoryManager.SERVICE_NAME)).loadRepository(location, null)
                .query(QueryUtil.createIUQuery(unit), null).toUnmodifiableSet();
        if (units.isEmpty()) {
            throw new IllegalStateException(unit + " is not offered by " + site.getName() + " (" + location + ")");
        }
        ui.openInstallWizard(units, ui.getInstallOperation(units, new URI[]{location}), null);
    }
}
