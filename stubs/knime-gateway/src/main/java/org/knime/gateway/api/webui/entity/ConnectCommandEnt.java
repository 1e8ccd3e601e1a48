package org.knime.gateway.api.webui.entity;

/** Stand-in for the gateway's command that connects an output port to an input port. */
public final class ConnectCommandEnt extends WorkflowCommandEnt {

    private String sourceNodeId;

    private Integer sourcePortIdx;

    private String destinationNodeId;

    private Integer destinationPortIdx;

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public Integer getSourcePortIdx() {
        return sourcePortIdx;
    }

    public String getDestinationNodeId() {
        return destinationNodeId;
    }

    public Integer getDestinationPortIdx() {
        return destinationPortIdx;
    }
}
