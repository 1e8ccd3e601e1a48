package org.knime.core.node.workflow.contextv2;

import java.net.URI;

import org.knime.core.util.auth.Authenticator;

/** Stand-in for KNIME's builder of HubSpaceLocationInfo: the setters the parts call, then build. */
public final class HubSpaceLocationInfoBuilderFactory {

    private URI repositoryAddress;

    private String workflowPath;

    private Authenticator authenticator;

    private String defaultMountId;

    private String spacePath;

    private String spaceItemId;

    private String workflowItemId;

    private Integer itemVersion;

    private HubSpaceLocationInfoBuilderFactory() {}

    public static HubSpaceLocationInfoBuilderFactory create() {
        return new HubSpaceLocationInfoBuilderFactory();
    }

    public HubSpaceLocationInfoBuilderFactory withRepositoryAddress(final URI address) {
        repositoryAddress = address;
        return this;
    }

    public HubSpaceLocationInfoBuilderFactory withWorkflowPath(final String path) {
        workflowPath = path;
        return this;
    }

    public HubSpaceLocationInfoBuilderFactory withAuthenticator(final Authenticator value) {
        authenticator = value;
        return this;
    }

    public HubSpaceLocationInfoBuilderFactory withDefaultMountId(final String mountId) {
        defaultMountId = mountId;
        return this;
    }

    public HubSpaceLocationInfoBuilderFactory withSpace(final String path, final String itemId) {
        spacePath = path;
        spaceItemId = itemId;
        return this;
    }

    public HubSpaceLocationInfoBuilderFactory withWorkflowItemId(final String itemId) {
        workflowItemId = itemId;
        return this;
    }

    public HubSpaceLocationInfoBuilderFactory withItemVersion(final Integer version) {
        itemVersion = version;
        return this;
    }

    /**
     * Builds from whatever was set, with null for any setter not called. KNIME's staged builder
     * needs each required value before build can be reached.
     */
    public HubSpaceLocationInfo build() {
        return new HubSpaceLocationInfo(repositoryAddress, workflowPath, authenticator, defaultMountId, spacePath,
            spaceItemId, workflowItemId, itemVersion);
    }
}
