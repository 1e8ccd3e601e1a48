package org.knime.core.node.workflow;

/** Stand-in for KNIME's WorkflowCreationHelper: how a new workflow project is made, with its context. */
public class WorkflowCreationHelper {

    private WorkflowContext context;

    public void setWorkflowContext(final WorkflowContext workflowContext) {
        context = workflowContext;
    }

    public WorkflowContext getWorkflowContext() {
        return context;
    }
}
