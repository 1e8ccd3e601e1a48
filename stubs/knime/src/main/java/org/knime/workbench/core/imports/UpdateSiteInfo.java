package org.knime.workbench.core.imports;

/** Stand-in for KNIME's UpdateSiteInfo: where an extension is installed from. */
public interface UpdateSiteInfo {

    String getUrl();

    String getName();

    String getVersion();

    boolean isTrusted();
}
