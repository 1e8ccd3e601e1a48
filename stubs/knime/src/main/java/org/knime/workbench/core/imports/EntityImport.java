package org.knime.workbench.core.imports;

/** Stand-in for KNIME's EntityImport: something that a dropped URI imports. */
public interface EntityImport {
}
