package org.knime.node.parameters.updates;

/** Stand-in for KNIME's ButtonReference: names a button whose click others react to. */
public interface ButtonReference {
}
