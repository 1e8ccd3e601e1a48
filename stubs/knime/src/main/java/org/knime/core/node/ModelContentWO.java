package org.knime.core.node;

/** Stand-in for KNIME's ModelContentWO: model content to write to. */
public interface ModelContentWO extends NodeSettingsWO {
}
