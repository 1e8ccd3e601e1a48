package org.knime.core.node.port;

/** Stand-in for KNIME's PortObjectSpec: what a port object will be like, known at configure time. */
public interface PortObjectSpec {
}
