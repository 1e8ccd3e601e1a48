package org.knime.core.node;

/** Stand-in for KNIME's Node: the node of a native node container, made by its factory. */
public final class Node {

    private final NodeFactory<?> factory;

    public Node(final NodeFactory<?> factory) {
        this.factory = factory;
    }

    public NodeFactory<?> getFactory() {
        return factory;
    }
}
