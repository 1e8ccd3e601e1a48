package org.knime.core.node.workflow;

import org.knime.core.internal.ReferencedFile;

/** Stand-in for KNIME's NodeContainer: a node in a workflow, with its id, state, message and ports. */
public abstract class NodeContainer {

    private final WorkflowManager parent;

    private final NodeID id;

    protected NodeContainer(final WorkflowManager parent, final NodeID id) {
        this.parent = parent;
        this.id = id;
    }

    public NodeID getID() {
        return id;
    }

    public WorkflowManager getParent() {
        return parent;
    }

    public abstract String getName();

    public String getNameWithID() {
        return getName() + " " + id;
    }

    public ReferencedFile getNodeContainerDirectory() {
        return null;
    }

    public abstract NodeContainerState getNodeContainerState();

    public abstract NodeMessage getNodeMessage();

    /** Input ports, the flow variable port 0 included. */
    public abstract int getNrInPorts();

    /** Output ports, the flow variable port 0 included. */
    public abstract int getNrOutPorts();
}
