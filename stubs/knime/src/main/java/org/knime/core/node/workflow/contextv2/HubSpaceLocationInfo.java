package org.knime.core.node.workflow.contextv2;

import java.net.URI;

import org.knime.core.util.auth.Authenticator;

/** Stand-in for KNIME's HubSpaceLocationInfo: a workflow in a space of a Hub repository. */
public final class HubSpaceLocationInfo extends RestLocationInfo {

    /**
     * KNIME's class has getters for the space path and item IDs; this stub shows them only through
     * toString.
     */
    private final String spacePath;

    private final String spaceItemId;

    private final String workflowItemId;

    private final Integer itemVersion;

    HubSpaceLocationInfo(final URI repositoryAddress, final String workflowPath, final Authenticator authenticator,
        final String defaultMountId, final String spacePath, final String spaceItemId, final String workflowItemId,
        final Integer itemVersion) {
        super(repositoryAddress, workflowPath, authenticator, defaultMountId);
        this.spacePath = spacePath;
        this.spaceItemId = spaceItemId;
        this.workflowItemId = workflowItemId;
        this.itemVersion = itemVersion;
    }

    @Override
    String details() {
        return ", space " + spacePath + " (" + spaceItemId + "), item " + workflowItemId + ", version " + itemVersion;
    }
}
