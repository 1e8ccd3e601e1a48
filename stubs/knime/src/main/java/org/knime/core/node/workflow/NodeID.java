package org.knime.core.node.workflow;

/** Stand-in for KNIME's NodeID: a node's place in the workflow tree, written "0:3:7". */
public final class NodeID {

    public static final NodeID ROOTID = new NodeID(null, 0);

    private final NodeID prefix;

    private final int index;

    public NodeID(final NodeID prefix, final int index) {
        this.prefix = prefix;
        this.index = index;
    }

    /** The id written as "0:3:7". */
    public static NodeID fromString(final String text) {
        NodeID id = null;
        for (final String index : text.trim().split(":")) {
            id = new NodeID(id, Integer.parseInt(index));
        }
        return id;
    }

    public NodeID createChild(final int childIndex) {
        return new NodeID(this, childIndex);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return prefix == null ? String.valueOf(index) : prefix + ":" + index;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof NodeID && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
