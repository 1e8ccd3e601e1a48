package org.knime.core.webui.node.dialog;

import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.node.DefaultNodeFactory;

/** Stand-in for KNIME's NodeDialogManager: a NodeParameters node has a web dialog. */
public final class NodeDialogManager {

    private NodeDialogManager() {}

    public static boolean hasNodeDialog(final NodeContainer container) {
        return container instanceof NativeNodeContainer node && node.getNode().getFactory() instanceof DefaultNodeFactory;
    }
}
