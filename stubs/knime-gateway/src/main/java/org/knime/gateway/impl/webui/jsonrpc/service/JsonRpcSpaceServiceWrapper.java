/*
 * Offers only listing, workflow creation and deletion, each passed unchanged to
 * DefaultSpaceService, whereas the KNIME gateway's space service also renames, moves and copies
 * items.
 */
package org.knime.gateway.impl.webui.jsonrpc.service;

import java.io.IOException;
import java.util.List;

import org.knime.gateway.api.webui.entity.SpaceItemEnt;
import org.knime.gateway.api.webui.entity.WorkflowGroupContentEnt;
import org.knime.gateway.impl.webui.service.DefaultSpaceService;

import com.googlecode.jsonrpc4j.JsonRpcMethod;
import com.googlecode.jsonrpc4j.JsonRpcParam;

/** Stand-in for the gateway's SpaceService as JSON-RPC: the local space. */
public final class JsonRpcSpaceServiceWrapper {

    private final DefaultSpaceService service = DefaultSpaceService.getInstance();

    @JsonRpcMethod("listWorkflowGroup")
    public WorkflowGroupContentEnt listWorkflowGroup(@JsonRpcParam("spaceId") final String spaceId,
        @JsonRpcParam("spaceProviderId") final String spaceProviderId, @JsonRpcParam("itemId") final String itemId) {
        return service.listWorkflowGroup(spaceId, spaceProviderId, itemId);
    }

    @JsonRpcMethod("createWorkflow")
    public SpaceItemEnt createWorkflow(@JsonRpcParam("spaceId") final String spaceId,
        @JsonRpcParam("spaceProviderId") final String spaceProviderId, @JsonRpcParam("itemId") final String itemId,
        @JsonRpcParam("itemName") final String itemName) throws IOException {
        return service.createWorkflow(spaceId, spaceProviderId, itemId, itemName);
    }

    @JsonRpcMethod("deleteItems")
    public void deleteItems(@JsonRpcParam("spaceId") final String spaceId,
        @JsonRpcParam("spaceProviderId") final String spaceProviderId,
        @JsonRpcParam("itemIds") final List<String> itemIds, @JsonRpcParam("softDelete") final Boolean softDelete)
        throws IOException {
        service.deleteItems(spaceId, spaceProviderId, itemIds, softDelete);
    }
}
