/*
 * Runs only add-node, connect and delete commands and silently ignores other kinds; only adding
 * yields a result, the rest return null, and there is no undo or redo, unlike the KNIME gateway's
 * workflow service.
 */
package org.knime.gateway.impl.webui.jsonrpc.service;

import java.util.Map;

import org.knime.core.node.extension.NodeFactoryProvider;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.NodeUIInformation;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.gateway.api.webui.entity.AddNodeCommandEnt;
import org.knime.gateway.api.webui.entity.ConnectCommandEnt;
import org.knime.gateway.api.webui.entity.DeleteCommandEnt;
import org.knime.gateway.api.webui.entity.WorkflowCommandEnt;
import org.knime.gateway.impl.project.ProjectManager;

import com.googlecode.jsonrpc4j.JsonRpcMethod;
import com.googlecode.jsonrpc4j.JsonRpcParam;

/**
 * Stand-in for the gateway's WorkflowService as JSON-RPC: workflow commands on a project's workflow
 * ("root"), whose nodes are "root:N" and whose connections are "root:N_P" (destination node and port) or
 * "root:M:Q -> root:N:P".
 */
public final class JsonRpcWorkflowServiceWrapper {

    @JsonRpcMethod("executeWorkflowCommand")
    public Map<String, Object> executeWorkflowCommand(@JsonRpcParam("projectId") final String projectId,
        @JsonRpcParam("workflowId") final String workflowId,
        @JsonRpcParam("workflowCommand") final WorkflowCommandEnt workflowCommand) {
        final WorkflowManager wfm = workflow(projectId, workflowId);
        if (workflowCommand instanceof AddNodeCommandEnt add) {
            final NodeID id = wfm.createAndAddNode(NodeFactoryProvider.getInstance()
                .getNodeFactory(add.getNodeFactory().get("className"))
                .orElseThrow(() -> new IllegalArgumentException("No node factory " + add.getNodeFactory())));
            if (add.getPosition() != null) {
                ((NativeNodeContainer)wfm.getNodeContainer(id)).setUIInformation(NodeUIInformation.builder()
                    .setNodeLocation(add.getPosition().get("x"), add.getPosition().get("y"), -1, -1).build());
            }
            return Map.of("kind", "add_node_result", "newNodeId", "root:" + id.getIndex());
        } else if (workflowCommand instanceof ConnectCommandEnt c) {
            wfm.addConnection(node(wfm, c.getSourceNodeId()), c.getSourcePortIdx(), node(wfm, c.getDestinationNodeId()),
                c.getDestinationPortIdx());
        } else if (workflowCommand instanceof DeleteCommandEnt delete) {
            for (final String given : delete.getConnectionIds()) {
                // also as the workflow lists it: root:1:1 -> root:2:1
                final String id = given.replaceFirst("^.*->\\s*(root:\\d+):(\\d+)$", "$1_$2");
                final int cut = id.lastIndexOf('_');
                final NodeID dest = node(wfm, id.substring(0, Math.max(cut, 0)));
                wfm.removeConnection(wfm.getConnectionContainers().stream()
                    .filter(c -> c.getDest().equals(dest) && id.endsWith("_" + c.getDestPort())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No connection " + id)));
            }
            for (final String id : delete.getNodeIds()) {
                wfm.getNodeContainer(node(wfm, id));
                wfm.removeNode(node(wfm, id));
            }
        }
        return null;
    }

    /** A project's workflow; the stand-in's workflows hold no metanodes, so "root" is the only one. */
    static WorkflowManager workflow(final String projectId, final String workflowId) {
        final WorkflowManager wfm = ProjectManager.getInstance().getProject(projectId)
            .orElseThrow(() -> new IllegalArgumentException("No project " + projectId)).getWorkflowManagerIfLoaded()
            .get();
        if (!"root".equals(workflowId)) {
            throw new IllegalArgumentException("No workflow " + workflowId + " in " + projectId);
        }
        return wfm;
    }

    /** The engine's id of a node id such as root:3. */
    static NodeID node(final WorkflowManager wfm, final String nodeId) {
        if (!nodeId.matches("root:\\d+")) {
            throw new IllegalArgumentException("No node " + nodeId + "; node ids read root:N");
        }
        return wfm.getID().createChild(Integer.parseInt(nodeId.substring(5)));
    }
}
