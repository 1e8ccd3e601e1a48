package org.knime.core.webui.node.port;

import org.knime.core.node.port.PortObject;

/** Stand-in for KNIME's PortViewFactory: a view of a port object. */
@FunctionalInterface
public interface PortViewFactory<T extends PortObject> {

    PortView createPortView(T portObject);
}
