package org.knime.core.node.workflow;

/** Stand-in for KNIME's NodeContainerState: where a node stands between idle and executed. */
public enum NodeContainerState {
    IDLE, CONFIGURED, EXECUTING, EXECUTED;

    public boolean isExecuted() {
        return this == EXECUTED;
    }

    public boolean isExecutionInProgress() {
        return this == EXECUTING;
    }

    public boolean isConfigured() {
        return this == CONFIGURED;
    }
}
