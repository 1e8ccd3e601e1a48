package org.knime.core.ui.node.workflow;

/** Stand-in for KNIME's NodeContainerUI: a node as the user interface sees it. */
public interface NodeContainerUI {
}
