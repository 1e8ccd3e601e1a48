package org.knime.core.node.workflow;

import org.knime.core.internal.ReferencedFile;

/** Stand-in for KNIME's NodeContainer: a node in a workflow. */
public abstract class NodeContainer {

    public abstract String getName();

    public abstract ReferencedFile getNodeContainerDirectory();
}
