package org.knime.core.node;

/** Stand-in for KNIME's ModelContentRO: model content to read from. */
public interface ModelContentRO extends NodeSettingsRO {
}
