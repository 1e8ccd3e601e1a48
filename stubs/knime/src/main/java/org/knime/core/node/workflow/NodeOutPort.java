package org.knime.core.node.workflow;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/** Stand-in for KNIME's NodeOutPort: an output of a node with its current spec and object. */
public final class NodeOutPort {

    private final NativeNodeContainer node;

    private final int index;

    NodeOutPort(final NativeNodeContainer node, final int index) {
        this.node = node;
        this.index = index;
    }

    public PortType getPortType() {
        return node.getOutputType(index);
    }

    public PortObjectSpec getPortObjectSpec() {
        return node.getOutputSpec(index);
    }

    public PortObject getPortObject() {
        return node.getOutputObject(index);
    }
}
