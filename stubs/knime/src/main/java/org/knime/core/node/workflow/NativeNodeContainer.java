package org.knime.core.node.workflow;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.Node;

/** Stand-in for KNIME's NativeNodeContainer: a node container around a node made by a NodeFactory. */
public class NativeNodeContainer extends NodeContainer {

    private final Node node;

    private final String name;

    private final ReferencedFile directory;

    public NativeNodeContainer(final Node node, final String name, final ReferencedFile directory) {
        this.node = node;
        this.name = name;
        this.directory = directory;
    }

    public Node getNode() {
        return node;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ReferencedFile getNodeContainerDirectory() {
        return directory;
    }
}
