package org.knime.core.webui.node.port;

import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's PortSpecViewFactory: a view of a port object spec. */
@FunctionalInterface
public interface PortSpecViewFactory<T extends PortObjectSpec> {

    PortView createPortView(T spec);
}
