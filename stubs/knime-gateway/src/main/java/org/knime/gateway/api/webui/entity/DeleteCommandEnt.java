package org.knime.gateway.api.webui.entity;

import java.util.List;

/** Stand-in for the gateway's command that deletes nodes, connections and annotations. */
public final class DeleteCommandEnt extends WorkflowCommandEnt {

    private List<String> nodeIds = List.of();

    private List<String> connectionIds = List.of();

    private List<String> annotationIds = List.of();

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public List<String> getConnectionIds() {
        return connectionIds;
    }

    public List<String> getAnnotationIds() {
        return annotationIds;
    }
}
