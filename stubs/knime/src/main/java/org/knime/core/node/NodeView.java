package org.knime.core.node;

/** Stand-in for KNIME's NodeView: the type of a classic node's views (the parts' nodes have none). */
public abstract class NodeView<T> {
}
