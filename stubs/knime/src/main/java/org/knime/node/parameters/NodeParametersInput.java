package org.knime.node.parameters;

import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's NodeParametersInput: what the dialog knows of the node's inputs. */
public interface NodeParametersInput {

    PortObjectSpec[] getInPortSpecs();
}
