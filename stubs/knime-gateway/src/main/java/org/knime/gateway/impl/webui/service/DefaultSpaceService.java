/*
 * Serves only the local space over Host.workspace() and ignores softDelete, unlike the KNIME
 * gateway's space service, which also reaches hub spaces through their providers; listings leave
 * out names starting with a dot and are sorted by name.
 */
package org.knime.gateway.impl.webui.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.gateway.api.webui.entity.SpaceItemEnt;
import org.knime.gateway.api.webui.entity.WorkflowGroupContentEnt;
import org.knime.stub.Host;

/**
 * Stand-in for KNIME's space service: the local space (provider "local", space "local") over the workspace
 * folder. An item's id is its path from the workspace, "root" the workspace itself; a folder holding
 * workflow.knime is a workflow, any other folder a workflow group, a file data.
 */
public final class DefaultSpaceService {

    private static final DefaultSpaceService INSTANCE = new DefaultSpaceService();

    private DefaultSpaceService() {}

    public static DefaultSpaceService getInstance() {
        return INSTANCE;
    }

    /** The file of an item of the local space. */
    public static File file(final String spaceId, final String spaceProviderId, final String itemId) {
        if (!"local".equals(spaceId) || !"local".equals(spaceProviderId)) {
            throw new IllegalArgumentException("No space " + spaceProviderId + "/" + spaceId + "; there is local/local");
        }
        final Path root = Host.workspace();
        final Path file = "root".equals(itemId) ? root : root.resolve(itemId).normalize();
        if (!file.startsWith(root) || !Files.exists(file)) {
            throw new IllegalArgumentException("No item " + itemId + " in the local space");
        }
        return file.toFile();
    }

    /** The id of a file of the local space. */
    public static String itemId(final File file) {
        final Path path = Host.workspace().relativize(file.toPath().toAbsolutePath().normalize());
        return path.toString().isEmpty() ? "root" : path.toString().replace(File.separatorChar, '/');
    }

    private static SpaceItemEnt item(final File file) {
        return new SpaceItemEnt(itemId(file), file.getName(), !file.isDirectory() ? SpaceItemEnt.TypeEnum.DATA
            : new File(file, "workflow.knime").isFile() ? SpaceItemEnt.TypeEnum.WORKFLOW
            : SpaceItemEnt.TypeEnum.WORKFLOWGROUP);
    }

    public WorkflowGroupContentEnt listWorkflowGroup(final String spaceId, final String spaceProviderId,
        final String itemId) {
        final File folder = file(spaceId, spaceProviderId, itemId);
        final File[] children = folder.listFiles(f -> !f.getName().startsWith("."));
        final List<SpaceItemEnt> items = new ArrayList<>();
        if (children != null) {
            Arrays.sort(children, Comparator.comparing(File::getName));
            Arrays.stream(children).map(DefaultSpaceService::item).forEach(items::add);
        }
        final List<SpaceItemEnt> path = new ArrayList<>();
        for (File f = folder; !"root".equals(itemId(f)); f = f.getParentFile()) {
            path.add(0, item(f));
        }
        return new WorkflowGroupContentEnt(path, items);
    }

    /** Creates an empty workflow in a workflow group. */
    public SpaceItemEnt createWorkflow(final String spaceId, final String spaceProviderId, final String itemId,
        final String itemName) throws IOException {
        final File dir = new File(file(spaceId, spaceProviderId, itemId), itemName);
        if (dir.exists()) {
            throw new IllegalArgumentException(itemName + " exists already in " + itemId);
        }
        final WorkflowCreationHelper helper = new WorkflowCreationHelper();
        helper.setWorkflowContext(new WorkflowContext.Factory(dir).createContext());
        final WorkflowManager workflow = WorkflowManager.ROOT.createAndAddProject(itemName, helper);
        try {
            workflow.save(dir, new ExecutionMonitor(), true);
        } finally {
            WorkflowManager.ROOT.removeProject(workflow.getID());
        }
        return item(dir);
    }

    /** Deletes items for good (the local space has no bin). */
    public void deleteItems(final String spaceId, final String spaceProviderId, final List<String> itemIds,
        final Boolean softDelete) throws IOException {
        for (final String itemId : itemIds) {
            final File file = file(spaceId, spaceProviderId, itemId);
            if ("root".equals(itemId)) {
                throw new IllegalArgumentException("The root of a space cannot be deleted");
            }
            try (Stream<Path> walk = Files.walk(file.toPath())) {
                for (final Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}
