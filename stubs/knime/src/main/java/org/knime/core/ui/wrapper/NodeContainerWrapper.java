package org.knime.core.ui.wrapper;

import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.ui.node.workflow.NodeContainerUI;

/** Stand-in for KNIME's NodeContainerWrapper: the user-interface view of a local node container. */
public class NodeContainerWrapper<W extends NodeContainer> implements NodeContainerUI {

    private final W wrapped;

    public NodeContainerWrapper(final W wrapped) {
        this.wrapped = wrapped;
    }

    public W unwrap() {
        return wrapped;
    }
}
