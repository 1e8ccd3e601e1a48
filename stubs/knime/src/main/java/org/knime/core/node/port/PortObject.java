package org.knime.core.node.port;

/** Stand-in for KNIME's PortObject: what a node hands on through an output port. */
public interface PortObject {

    PortObjectSpec getSpec();

    String getSummary();
}
