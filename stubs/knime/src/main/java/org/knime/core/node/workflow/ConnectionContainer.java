package org.knime.core.node.workflow;

/** Stand-in for KNIME's ConnectionContainer: a connection from a node's output port to another's input port. */
public record ConnectionContainer(NodeID source, int sourcePort, NodeID dest, int destPort) {

    public NodeID getSource() {
        return source;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public NodeID getDest() {
        return dest;
    }

    public int getDestPort() {
        return destPort;
    }
}
