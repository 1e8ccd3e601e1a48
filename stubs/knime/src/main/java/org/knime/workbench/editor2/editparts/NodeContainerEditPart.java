package org.knime.workbench.editor2.editparts;

import org.knime.core.ui.node.workflow.NodeContainerUI;

/** Stand-in for KNIME's NodeContainerEditPart: a node as the workflow editor's selection carries it. */
public class NodeContainerEditPart {

    private final NodeContainerUI nodeContainer;

    public NodeContainerEditPart(final NodeContainerUI nodeContainer) {
        this.nodeContainer = nodeContainer;
    }

    public NodeContainerUI getNodeContainer() {
        return nodeContainer;
    }
}
