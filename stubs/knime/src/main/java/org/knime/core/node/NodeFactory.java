package org.knime.core.node;

/** Stand-in for KNIME's NodeFactory: the called members. */
public abstract class NodeFactory<T> {

    /** The kinds of node; Missing stands for a node whose factory could not be loaded. */
    public enum NodeType {
        Source, Sink, Learner, Predictor, Manipulator, Visualizer, Other, Missing
    }

    public NodeType getType() {
        return NodeType.Other;
    }
}
