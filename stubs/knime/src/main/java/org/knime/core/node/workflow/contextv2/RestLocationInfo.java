package org.knime.core.node.workflow.contextv2;

import java.net.URI;

import org.knime.core.util.auth.Authenticator;

/** Stand-in for KNIME's RestLocationInfo: where a workflow of a server's repository stands. */
public abstract class RestLocationInfo {

    private final URI repositoryAddress;

    private final String workflowPath;

    /**
     * KNIME's class has getters for the authenticator and default mount ID; this stub has none, so
     * both show only in toString.
     */
    private final Authenticator authenticator;

    private final String defaultMountId;

    RestLocationInfo(final URI repositoryAddress, final String workflowPath, final Authenticator authenticator,
        final String defaultMountId) {
        this.repositoryAddress = repositoryAddress;
        this.workflowPath = workflowPath;
        this.authenticator = authenticator;
        this.defaultMountId = defaultMountId;
    }

    public URI getRepositoryAddress() {
        return repositoryAddress;
    }

    public String getWorkflowPath() {
        return workflowPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + repositoryAddress + ", " + workflowPath + ", mount " + defaultMountId
            + ", " + authenticator + details() + "]";
    }

    /** What the subclass adds to toString. */
    abstract String details();
}
