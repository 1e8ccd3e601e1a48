package org.knime.workbench.core.imports;

/** Stand-in for KNIME's ExtensionImport: an extension to install. */
public interface ExtensionImport extends EntityImport {

    String getSymbolicName();

    String getName();

    UpdateSiteInfo getUpdateSiteInfo();
}
