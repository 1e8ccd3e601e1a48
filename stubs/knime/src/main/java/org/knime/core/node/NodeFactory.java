package org.knime.core.node;

/** Stand-in for KNIME's NodeFactory: the called members. A classic node makes its model and its Swing dialog. */
public abstract class NodeFactory<T> {

    /** The kinds of node; Missing stands for a node whose factory could not be loaded. */
    public enum NodeType {
        Source, Sink, Learner, Predictor, Manipulator, Visualizer, Other, Missing
    }

    public NodeType getType() {
        return NodeType.Other;
    }

    /** The classic node's model; a DefaultNodeFactory's node has none. */
    public T createNodeModel() {
        return null;
    }

    protected int getNrNodeViews() {
        return 0;
    }

    public NodeView<T> createNodeView(final int viewIndex, final T nodeModel) {
        return null;
    }

    protected boolean hasDialog() {
        return false;
    }

    protected NodeDialogPane createNodeDialogPane() {
        return null;
    }
}
