package org.knime.gateway.impl.project;

import java.util.Optional;

import org.knime.core.node.workflow.WorkflowManager;

/** Stand-in for a project of KNIME's modern UI: a loaded workflow under an id, and the space item it came from. */
public final class Project {

    /** Where a project came from: a space provider, a space and an item of it. */
    public record Origin(String providerId, String spaceId, String itemId) {
    }

    private final String id;

    private final WorkflowManager workflow;

    private final Origin origin;

    Project(final String id, final WorkflowManager workflow, final Origin origin) {
        this.id = id;
        this.workflow = workflow;
        this.origin = origin;
    }

    public String getID() {
        return id;
    }

    public Optional<Origin> getOrigin() {
        return Optional.ofNullable(origin);
    }

    public Optional<WorkflowManager> getWorkflowManagerIfLoaded() {
        return Optional.of(workflow);
    }
}
