package org.knime.node;

import org.knime.core.node.NodeFactory;

/** Stand-in for KNIME's DefaultNodeFactory: a node factory made from a DefaultNode declaration. */
public abstract class DefaultNodeFactory extends NodeFactory<Object> {

    private final DefaultNode node;

    protected DefaultNodeFactory(final DefaultNode node) {
        this.node = node;
    }

    public DefaultNode getNode() {
        return node;
    }

    @Override
    public NodeType getType() {
        return node.getNodeType();
    }
}
