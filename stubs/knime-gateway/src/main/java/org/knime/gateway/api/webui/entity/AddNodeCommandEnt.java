package org.knime.gateway.api.webui.entity;

import java.util.Map;

/** Stand-in for the gateway's command that adds a node: its factory ({className}) and position ({x, y}). */
public final class AddNodeCommandEnt extends WorkflowCommandEnt {

    private Map<String, String> nodeFactory;

    private Map<String, Integer> position;

    public Map<String, String> getNodeFactory() {
        return nodeFactory;
    }

    public Map<String, Integer> getPosition() {
        return position;
    }
}
