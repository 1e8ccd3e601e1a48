package org.knime.core.node.workflow;

/** Stand-in for KNIME's WorkflowCreationHelper: how a new workflow project is made. */
public class WorkflowCreationHelper {
}
