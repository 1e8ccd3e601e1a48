package org.knime.node.parameters.updates;

/** Stand-in for KNIME's ParameterReference: names a field whose value others read. */
public interface ParameterReference<T> {
}
